/*
 * Starts ACRA crash reporting when the application process is created, configured by the
 * annotation to send reports by mail after asking the user in a dialog.
 */
package org.lorrerel.android.saymytexts;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Dialog mode shows the listed title, text, comment prompt and confirmation toast strings, with a
 * platform info icon.
 */
@ReportsCrashes(formKey = "",
        mailTo="crash-reports@mail.example",
        mode = ReportingInteractionMode.DIALOG,
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast)
public class SayMyTextsApplication extends Application {
	
	private static final String TAG = "SayMyTextsApplication";

    @Override
    public void onCreate() {
       	// The following line triggers the initialization of ACRA
        ACRA.init(this);
        // ACRA is initialized before the base class's onCreate runs.
        super.onCreate();
    }

}
