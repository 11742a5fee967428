/*
 * Checks ACRA crash reporting from start to finish. Handling an exception must show the crash
 * toast and start CrashReportDialog. Pressing that dialog's positive button must start an
 * ACTION_SEND email to the report address and show the confirmation toast. nextStartedActivity
 * waits for each started activity, because it does not appear at once.
 */
package org.lorrerel.android.saymytexts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.acra.ACRA;
import org.acra.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SayMyTextsApplicationTest {

	@Test
	public void crashIsReportedByEmailFromTheDialog() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Starts a report, which ends with the dialog activity being started.
		ACRA.getErrorReporter().handleException(new RuntimeException("test crash"));
		Intent dialogIntent = nextStartedActivity(application);
		assertEquals(application.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
		assertEquals(CrashReportDialog.class.getName(), dialogIntent.getComponent().getClassName());

		// setup runs the activity through its lifecycle so that its alert dialog is shown.
		Robolectric.buildActivity(CrashReportDialog.class, dialogIntent).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(application.getString(R.string.crash_dialog_title), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent email = nextStartedActivity(application);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The first recipient must be the configured report address.
		assertEquals("crash-reports@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(application.getString(R.string.crash_dialog_ok_toast), ShadowToast.getTextOfLatestToast());
	}

	// ACRA works in its own threads and waits for its toast by the clock
	private static Intent nextStartedActivity(Application application) throws InterruptedException {
		Intent intent = null;
		// Polls at most 50 times, sleeping 100 ms and advancing the looper one simulated second
		// each time. That gives up to about 5 s of real time before it returns null, and the
		// caller then fails.
		for (int i = 0; i < 50 && intent == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			intent = shadowOf(application).getNextStartedActivity();
		}
		return intent;
	}
}
