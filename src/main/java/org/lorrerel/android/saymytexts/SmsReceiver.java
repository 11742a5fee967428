package org.lorrerel.android.saymytexts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)){
			Intent serviceIntent = new Intent(context, SayMyTextService.class);
			serviceIntent.putExtra(SayMyTextService.INTENT_EXTRA_SMS_BODY, message.getMessageBody());
			serviceIntent.putExtra(SayMyTextService.INTENT_EXTRA_SMS_SENDER, message.getOriginatingAddress());
			context.startService(serviceIntent);
		}
	}

}
