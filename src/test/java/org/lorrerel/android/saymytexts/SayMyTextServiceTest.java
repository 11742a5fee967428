/*
 * Drives SayMyTextService with the broadcasts the system would send and checks what its engine
 * speaks. broadcast hands every service intent that results to onStartCommand, and spoken reads
 * the utterances that the Robolectric shadow of the service's current TextToSpeech records. The
 * engine stays uninitialized until engineReady fires its init listener with SUCCESS, which lets
 * tests check that texts are held until then. setUp turns a wired headset on, so a text is read by
 * default unless a test removes that route.
 */
package org.lorrerel.android.saymytexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SayMyTextServiceTest {

	private static final String SENDER = "+31641600986";
	// SMS-DELIVER PDU from +31641600986 saying "How are you?"
	private static final byte[] PDU = new BigInteger("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07", 16).toByteArray();
	// the same text as two parts of one long text, "How are " and "you?", in UCS-2
	private static final byte[] PART_1 = new BigInteger("07911326040000F0440B911346610089F6000820806291731408160500030102010048006F007700200061007200650020", 16).toByteArray();
	private static final byte[] PART_2 = new BigInteger("07911326040000F0440B911346610089F60008208062917314080E0500030102020079006F0075003F", 16).toByteArray();

	private Application application;
	private SayMyTextService service;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(SayMyTextService.class).create().get();
		// Without this route nothing is read, as followsPreferencesAndHeadset shows when it turns
		// the headset off.
		service.audioManager.setWiredHeadsetOn(true);
	}

	@Test
	public void readsTextAloudWithSendersContactNameElseNumber() {
		engineReady();
		receiveSms();
		// With default preferences each text gives three utterances: an opening line, the
		// formatted sender and body, and a closing line. No contacts provider is registered yet,
		// so the raw number stands in for a name.
		assertEquals(Arrays.asList("Say my text.", text(SENDER), "You're goddamn right."), spoken());

		// From here the lookup for SENDER finds a name through the Contacts stub.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		receiveSms(PART_1, PART_2);
		// Six utterances, not nine, shows that the two parts were read as one text; index 4 is the
		// middle utterance of the second group (3 + 1).
		assertEquals(6, spoken().size());
		assertEquals(text("Jesse Pinkman"), spoken().get(4));
	}

	@Test
	public void holdsTextsUntilEngineIsReadyAndCallIsOver() {
		receiveSms();
		// The engine has not reported init yet, so the text must wait.
		assertTrue(spoken().isEmpty());
		TextToSpeech failed = service.textToSpeech;
		shadowOf(failed).getOnInitListener().onInit(TextToSpeech.ERROR);
		assertTrue(shadowOf(failed).isShutdown());
		// engineReady and spoken read service.textToSpeech afresh, so after the failed init they
		// act on whatever engine the service now holds, and the held text is read then.
		engineReady();
		assertEquals(3, spoken().size());

		setCallState(TelephonyManager.CALL_STATE_RINGING);
		receiveSms();
		// A ringing phone holds the new text back.
		assertEquals(3, spoken().size());
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Going idle alone releases the held text: the count goes from 3 to 6 with no new
		// broadcast.
		assertEquals(6, spoken().size());
	}

	@Test
	public void followsPreferencesAndHeadset() {
		engineReady();
		setPreference(R.string.preference_enable_reading_key, false);
		receiveSms();
		// With reading disabled nothing is spoken, although the engine is ready and the headset is
		// on.
		assertTrue(spoken().isEmpty());

		setPreference(R.string.preference_enable_reading_key, true);
		service.audioManager.setWiredHeadsetOn(false);
		receiveSms();
		// Reading is enabled, but with no headset and no Bluetooth device there is no route, so
		// nothing is spoken.
		assertTrue(spoken().isEmpty());

		service.audioManager.setWiredHeadsetOn(true);
		setPreference(R.string.preference_enable_heisendroid_mode_key, false);
		receiveSms();
		// With this mode off only the formatted text is spoken: one utterance instead of three.
		assertEquals(Arrays.asList(text(SENDER)), spoken());
	}

	@Test
	public void readsTextOverBluetoothWhileDeviceIsConnected() {
		service.audioManager.setWiredHeadsetOn(false);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// The device is given a hands-free class, built through ReflectionHelpers from the int
		// constant.
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE)));
		// Goes through BluetoothReceiver with the add flag set to true.
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		engineReady();
		// nothing to read yet: no link is opened
		assertEquals(AudioManager.MODE_NORMAL, service.audioManager.getMode());
		receiveSms();
		// A text switches the audio mode to in-call, but the engine still waits for the SCO link
		// before it speaks.
		assertEquals(AudioManager.MODE_IN_CALL, service.audioManager.getMode());
		assertTrue(spoken().isEmpty());

		// Reporting the SCO link as connected is what releases the held text.
		application.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		// the link stays until the engine is done with the last utterance
		while (!ShadowLooper.shadowMainLooper().isIdle()) {
			assertEquals(AudioManager.MODE_IN_CALL, service.audioManager.getMode());
			// Stepping one task at a time lets the mode be checked between every step; it must
			// stay in-call until the queue drains.
			ShadowLooper.runMainLooperOneTask();
		}
		assertEquals(AudioManager.MODE_NORMAL, service.audioManager.getMode());
		assertEquals(3, spoken().size());
		assertEquals(SayMyTextService.BT_UTTERANCE_ID, ShadowTextToSpeech.getLastParams().getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
		// The last utterance carries the Bluetooth utterance id and plays on the voice-call
		// stream.
		assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));

		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		receiveSms();
		// After the disconnect there is neither a headset nor a device, so the new text is not
		// read and the count stays at 3.
		assertEquals(3, spoken().size());
	}

	private void receiveSms() {
		receiveSms(PDU);
	}

	/**
	 * The PDUs go into an Object[] under "pdus", with "format" set to "3gpp", which is the form
	 * getMessagesFromIntent reads.
	 */
	private void receiveSms(Object... pdus) {
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", pdus);
		sms.putExtra("format", "3gpp");
		broadcast(sms);
	}

	// sends as the system would, then plays Android's part: hands each intent that the app started the service with to it
	private void broadcast(Intent broadcast) {
		application.sendBroadcast(broadcast);
		// Delivers the broadcast to the receivers first, so that the service starts they request
		// are recorded before the loop below.
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			assertEquals(SayMyTextService.class.getName(), intent.getComponent().getClassName());
			// The flags (0) and start id (1) are fixed values.
			service.onStartCommand(intent, 0, 1);
		}
	}

	private void engineReady() {
		shadowOf(service.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	private void setCallState(int state) {
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		// Runs the looper so the service reacts to the new call state before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private void setPreference(int key, boolean value) {
		// commit writes at once, so the next text already sees the new value.
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean(application.getString(key), value).commit();
	}

	private List<String> spoken() {
		// Lists every utterance the current engine has spoken since the service was created.
		return shadowOf(service.textToSpeech).getSpokenTextList();
	}

	private String text(String sender) {
		// Builds the expected utterance from the same string resource, with the sender and the
		// PDU's body.
		return application.getString(R.string.sms_received, sender, "How are you?");
	}

	/**
	 * Stub contacts provider that answers every query with the given projection. It returns the
	 * one row (1, "Jesse Pinkman") only when the URI's last path segment equals SENDER, and an
	 * empty cursor otherwise.
	 */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (SENDER.equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] {1, "Jesse Pinkman"});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
