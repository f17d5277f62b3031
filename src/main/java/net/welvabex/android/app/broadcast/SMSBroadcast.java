package net.welvabex.android.app.broadcast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Reads the 6-digit certification number from a received SMS and hands it to the listener.
 * Registered by the screens that wait for the code, for "android.provider.Telephony.SMS_RECEIVED".
 */
public class SMSBroadcast extends BroadcastReceiver {

	public interface SmsListener {
		void onSms(String certNumber);
	}

	private static final Pattern CERT_NUMBER = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

	private SmsListener mListener;

	public void setOnSmsListener(SmsListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || mListener == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages) {
			if (message != null) {
				body.append(message.getMessageBody());
			}
		}
		Matcher matcher = CERT_NUMBER.matcher(body);
		if (matcher.find()) {
			mListener.onSms(matcher.group());
		}
	}
}
