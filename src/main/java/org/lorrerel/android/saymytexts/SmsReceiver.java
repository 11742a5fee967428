/*
 * Joins the parts of a received text into one body and passes it, with the sender's address, to
 * SayMyTextService as a start intent.
 */
package org.lorrerel.android.saymytexts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// one broadcast holds the parts of one text
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// Parts are appended in array order with no separator, so "How are " and "you?" become
		// "How are you?".
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages){
			body.append(message.getMessageBody());
		}
		Intent serviceIntent = new Intent(context, SayMyTextService.class);
		serviceIntent.putExtra(SayMyTextService.INTENT_EXTRA_SMS_BODY, body.toString());
		// The sender is read from the first part only.
		serviceIntent.putExtra(SayMyTextService.INTENT_EXTRA_SMS_SENDER, messages[0].getOriginatingAddress());
		context.startService(serviceIntent);
	}

}
