/*
 * Reads incoming text messages aloud through the text-to-speech engine, but only while reading is
 * enabled in the default shared preferences and a wired headset is on or at least one bluetooth
 * device is tracked. Start intents either add or remove a bluetooth device or carry a message,
 * which becomes a sentence naming the sender's contact and is spoken at once or queued until the
 * engine is ready and the phone is idle. Both the engine's init callback and the call-state
 * listener go through setCanSpeak, which drains the queue. While devices are tracked, speech waits
 * for a bluetooth SCO link, which is opened first and closed when the utterance with the bluetooth
 * id finishes.
 */
package org.lorrerel.android.saymytexts;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SayMyTextService extends Service implements TextToSpeech.OnInitListener{
	
	private static final String TAG = "SayMyTextService";
	
	public static final String INTENT_EXTRA_SMS_BODY = "smsBody";
	public static final String INTENT_EXTRA_SMS_SENDER = "smsSender";
	public static final String INTENT_EXTRA_BT_DEVICE = "btDevice";
	public static final String INTENT_EXTRA_ADD_BT_DEVICE = "addBtDevice";
	
	protected static final String BT_UTTERANCE_ID = "btUtteranceId";
	protected static final String OTHER_UTTERANCE_ID = "otherUtteranceId";

	protected TextToSpeech textToSpeech;
	protected AudioManager audioManager;
	/**
	 * Null means the engine is not ready or failed to start; true means ready with no call; false
	 * means ready but a call is ringing or active.
	 */
	protected Boolean canSpeak = null;
	/**
	 * Messages held while canSpeak is not true, spoken in one batch by setCanSpeak.
	 */
	protected List<String> awaitingTexts = new ArrayList<String>();
	/**
	 * A non-empty map sends all speech through the bluetooth SCO path instead of straight to the
	 * engine.
	 */
	protected Map<BluetoothDevice, Integer> bluetoothDevices = new HashMap<BluetoothDevice, Integer>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Engine start-up is asynchronous; onInit runs later, so texts arriving before then are
		// queued.
		textToSpeech = new TextToSpeech(this, this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registered here and removed in onDestroy with LISTEN_NONE.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	   
    @Override
	public void onDestroy() {
		super.onDestroy();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		textToSpeech.shutdown();
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String readingEnabledKey = getString(R.string.preference_enable_reading_key);
        // Defaults to true when the preference has never been set.
        boolean readingEnabled = sharedPref.getBoolean(readingEnabledKey, true);
		
		// A null intent, as a sticky service gets when it is recreated, leaves the result from
		// super unchanged.
		if (intent != null){
			BluetoothDevice device = intent.getParcelableExtra(INTENT_EXTRA_BT_DEVICE);
			// Device intents only update the map and never produce speech, even if they also carry
			// a message body.
			if (device != null){
				boolean addBtDevice = intent.getBooleanExtra(INTENT_EXTRA_ADD_BT_DEVICE, false);
				if (addBtDevice){
					// Keyed by device, so adding the same device twice overwrites its entry rather
					// than duplicating it.
					bluetoothDevices.put(device, device.getBluetoothClass().getDeviceClass());
				}
				else {
					bluetoothDevices.remove(device);
				}
			}
			else if (readingEnabled && (audioManager.isWiredHeadsetOn() || !bluetoothDevices.isEmpty())){
				// Reached only with reading enabled and an audio output present; otherwise the
				// message is dropped, not queued.
				String sms = intent.getStringExtra(INTENT_EXTRA_SMS_BODY);
				String sender = intent.getStringExtra(INTENT_EXTRA_SMS_SENDER);
				// Falls back to the raw number when no contact matches.
				sender = getContactDisplayNameByNumber(sender);
				// The sender is the first format argument of the string resource and the body the
				// second.
				String text = getString(R.string.sms_received, sender, sms);
				if (canSpeak != null && canSpeak){
					requestReading(text);
				}
				else {
					awaitingTexts.add(text);
				}
			}
			// Asks the system to recreate the service if it is killed, which is why a null intent
			// must be tolerated.
			result = START_STICKY;
		}
		return result;
	}


	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS){
			
			// Set before setCanSpeak drains the queue, so queued utterances already report their
			// end.
			textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
	            @Override
	            public void onDone(String utteranceId) {
	            	if(BT_UTTERANCE_ID.equals(utteranceId)){
	            		// Only the bluetooth-id utterance closes the SCO link and restores normal
	            		// audio mode, undoing requestReadingOverBt.
	            		audioManager.stopBluetoothSco();
	            		audioManager.setMode(AudioManager.MODE_NORMAL);
	                }
	            }

	            @Override
	            public void onError(String utteranceId) {
	                Log.e(TAG, "Error speaking: " + utteranceId);
	            }

	            @Override
	            public void onStart(String utteranceId) {}
	        });
			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// If a call is under way at start-up, texts stay queued until the listener sees the
			// idle state.
			setCanSpeak(tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);
		}
		else {
			// Null keeps texts queued and makes the call-state listener ignore changes.
			setCanSpeak(null);
			// the failed engine is released and a new one tried; one that fails while it is made
			// (no engine installed) calls back before it is set, and is not retried endlessly
			if (textToSpeech != null){
				textToSpeech.shutdown();
				textToSpeech = null;
				textToSpeech = new TextToSpeech(this, this);
			}
		}
	}
	
	/**
	 * Every change to true with a non-empty queue speaks the queue; false or null only records the
	 * state.
	 */
	protected void setCanSpeak(Boolean canSpeak){
		this.canSpeak = canSpeak;
		// with nothing to read, no bluetooth link is opened that no utterance would close
		if (canSpeak != null && canSpeak && !awaitingTexts.isEmpty()){
			// copy, as reading over bluetooth happens later, after the list is cleared
			requestReading(new ArrayList<String>(awaitingTexts));
			awaitingTexts.clear();
		}
	}
	
	protected void requestReading(String text){
		requestReading(Collections.singletonList(text));
	}
	
	protected void requestReading(final List<String> texts){
		
		// The route depends only on tracked bluetooth devices; with just a wired headset, text is
		// spoken directly.
		if (bluetoothDevices.isEmpty()){
			readText(texts, false);
		}
		else {
			requestReadingOverBt(texts);
		}
	}
	
	/**
	 * The receiver is registered before SCO is started so the connected broadcast is not missed;
	 * it ignores other states and unregisters itself on the first connected one, so each batch has
	 * its own receiver.
	 */
	protected void requestReadingOverBt(final List<String> texts){
		registerReceiver(new BroadcastReceiver() {
			 
		    public void onReceive(Context context, Intent intent) {
		        int state = intent.getExtras().getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
		        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
		        	context.unregisterReceiver(this);
		        	readText(texts, true);
		        }
		    }
		}, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
		 
		// Restored to MODE_NORMAL by the utterance listener when the bluetooth utterance ends.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.startBluetoothSco();
	}
	
	/**
	 * Every speak call uses QUEUE_ADD, so texts play in list order after anything already queued;
	 * the one params map is changed between calls, and each call uses its values at that moment.
	 */
	protected void readText(List<String> texts, boolean btConnected){
		
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
        // Only the btConnected case gets the id the utterance listener watches for.
        String utteranceId = btConnected ? BT_UTTERANCE_ID : OTHER_UTTERANCE_ID;
        // only the last utterance gets the bluetooth id, as its end closes the bluetooth link
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, OTHER_UTTERANCE_ID);
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String heisendroidModeEnabledKey = getString(R.string.preference_enable_heisendroid_mode_key);
        boolean heisendroidModeEnabled = sharedPref.getBoolean(heisendroidModeEnabledKey, true);
        
        for (int i = 0; i < texts.size(); i++){
            String text = texts.get(i);
            // Example with two texts and the mode off: the first text is spoken with
            // OTHER_UTTERANCE_ID and the second with utteranceId; with the mode on, the id
            // switches only before the closing phrase of the second text, so the last sound closes
            // the link.
            boolean last = i == texts.size() - 1;
            if (heisendroidModeEnabled) {
            	// Language, rate and pitch apply to the speak calls that follow until changed
            	// again.
            	textToSpeech.setLanguage(Locale.US);
            	textToSpeech.setSpeechRate(0.3f);
            	textToSpeech.setPitch(0.1f);
            	textToSpeech.speak("Say my text.", TextToSpeech.QUEUE_ADD, params);
            }
            // The normal voice is restored before each message body.
            textToSpeech.setLanguage(Locale.getDefault());
        	textToSpeech.setSpeechRate(1.0f);
        	textToSpeech.setPitch(1.0f);
        	if (last && !heisendroidModeEnabled) {
        		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        	}
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params);
            if (heisendroidModeEnabled) {
            	textToSpeech.setLanguage(Locale.US);
            	textToSpeech.setSpeechRate(0.3f);
            	textToSpeech.setPitch(0.1f);
            	if (last) {
            		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            	}
            	textToSpeech.speak("You're goddamn right.", TextToSpeech.QUEUE_ADD, params);
            }
        }
	}

	protected String getContactDisplayNameByNumber(String number) {
		// The number is encoded so it can form one path segment of the lookup URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String name = number;

		ContentResolver contentResolver = getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] {
				BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME },
				null, null, null);
		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {
				// Only the first matching contact's name is used.
				contactLookup.moveToNext();
				name = contactLookup
						.getString(contactLookup
								.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} finally {
			// Runs in finally, so the cursor is closed even if reading the name throws.
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		return name;
	}
	
	   // Create a listener
    protected final PhoneStateListener callStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // While the engine is not ready, call changes are ignored, so an idle call state
            // cannot mark speech as ready before onInit.
            if (canSpeak != null){
            	setCanSpeak(state == TelephonyManager.CALL_STATE_IDLE);
            }
        }
    };

}
