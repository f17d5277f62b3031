/*
 * Lets the user prove ownership of a phone number with a six-digit SMS code and then saves that
 * number to the profile through MyInfo. The country button holds the country's display name as its
 * text and its dialing code as its tag. onRequestCert generates the code and stores it with the
 * normalized country-plus-phone keyword, then sends both in a SYST0003 transaction whose reply is
 * shown by notifyListenedTransaction. The SMS receiver is live only between onResume and onPause.
 * A received code goes through onConfirm exactly like the OK button, and a successful update ends
 * in a dialog that finishes the activity.
 */
package net.welvabex.android.app.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.broadcast.SMSBroadcast;
import net.welvabex.android.app.intro.CountryNumberActivity;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.data.CountryNumber;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.StringUtil;

public class SetupPhoneNumberActivity extends Base implements MyInfo.MyInfoListener, SMSBroadcast.SmsListener {
	/**
	 * Request code used to start CountryNumberActivity and matched again in onActivityResult.
	 */
	private final static int INTENT_REQUEST_CODE_COUNTRYNUMBER = 0;	
	/**
	 * Dialog ids for onCreateDialog: the close alert only dismisses, while the phone-number-change
	 * alert finishes the activity on OK.
	 */
	private final static int ALERT_ID_CLOSE  				= 0x3000;
	private final static int ALERT_ID_PHONE_NUMBER_CHANGE	= 0x3002;

	/**
	 * Created lazily on the first onResume and reused on every later resume.
	 */
	private SMSBroadcast mSMSBroadcase;	
	/**
	 * Stays null until a code is requested, so onConfirm rejects any entry before then, because
	 * equals(null) is false.
	 */
	private String mCertNumber;
	/**
	 * Country-plus-phone keyword recorded when the code is sent, so changing the country or number
	 * afterwards makes confirmation fail.
	 */
	private String mCertPhoneKeyword;
	private Button mCountryBtn;
	private EditText mPhoneEdit;
	private EditText mCertEdit;
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener(){
		@Override
		public void onTitleClick(View view, int leftOrRight, int type) {
			if(leftOrRight == TitleBar.TITLE_BAR_LEFT) {
				SetupPhoneNumberActivity.this.finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_phonenumber);
		setUpView();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		registerSMSReceiver();	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterSMSReceiver();
	}
	
	private void setUpView() {
		mMyInfo.setOnMyInfoListener(this);
		
		TitleBar titlebar = (TitleBar)findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_phonenumber_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		
		mCountryBtn	= (Button)findViewById(R.id.find_phone_account_country_number_btn);
		mPhoneEdit	= (EditText)findViewById(R.id.find_phone_account_phone_edit);
		mCertEdit	= (EditText)findViewById(R.id.find_phone_account_certification_edit);
		
		// The device code serves both as the region for a Locale, whose country name is shown in
		// the device language, and as the key for looking up the dialing code.
		String language = CountryNumber.deviceCode(this);
		String country_number = CountryNumber.getCountryNumber(CountryNumber.deviceCode(this));
		String country_name = new Locale(getResources().getConfiguration().locale.getLanguage(), language).getDisplayCountry();
		setCountry(country_name, country_number);
	}
	private void setCountry(String country_name, String country_number) {
		mCountryBtn.setText(country_name);
		// The tag carries the dialing code that onCountry, onRequestCert and onConfirm read back.
		mCountryBtn.setTag(country_number);
	}
	

	private void registerSMSReceiver() {
		if(mSMSBroadcase == null) {
			mSMSBroadcase = new SMSBroadcast();
		}
		// Re-set on every registration so the reused receiver reports to this activity.
		mSMSBroadcase.setOnSmsListener(this);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Registered on each resume and unregistered in onPause, so SMS codes are caught only
        // while the screen is in the foreground.
        registerReceiver(mSMSBroadcase, intentFilter);
        

	}
	private void unregisterSMSReceiver() {
		unregisterReceiver(mSMSBroadcase);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled picks leave the current country; a picked one arrives as the extras full_name
		// and code.
		if(resultCode == Activity.RESULT_OK) {
			if(requestCode == INTENT_REQUEST_CODE_COUNTRYNUMBER) {
				String country_name	= data.getStringExtra("full_name");
				String countrycode 	= data.getStringExtra("code");
				setCountry(country_name, countrycode);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// Managed dialogs are created once per id, so this is only a placeholder; the real text is
		// set in onPrepareDialog on every show.
		builder.setMessage(" ");
		switch(id) {
		case ALERT_ID_CLOSE :
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
	        });
			break;
		case ALERT_ID_PHONE_NUMBER_CHANGE :
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int whichButton) {
	            	finish();
				}
	        });
			break;
		}
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The text comes from the bundle built by showDialog(int, String).
		String message	= args.getString("MESSAGE");
		
		final CustomDialog customDialog	= (CustomDialog)dialog;
		customDialog.setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}
	
	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}
	
	
	public void onButtonClick(View view) {
		int id = view.getId();
		switch(id) {
		case R.id.find_phone_account_country_number_btn :onCountry(); break;
		case R.id.find_phone_account_request_certification_btn :onRequestCert(); break;
		case R.id.find_phone_account_certification_ok_btn :onConfirm(); break;
		}
	}
	private void onCountry() {
		String country_name		= mCountryBtn.getText().toString();
		String country_number	= (String)mCountryBtn.getTag();
		
		Intent intent = new Intent(this, CountryNumberActivity.class);
		intent.putExtra("country_name", country_name);
		intent.putExtra("country_number", country_number);
		startActivityForResult(intent, INTENT_REQUEST_CODE_COUNTRYNUMBER);
	}
	private void onRequestCert() {
		String country_number	= (String)mCountryBtn.getTag();
		// An empty dialing code is refused before the phone field is even checked.
		if(country_number.length() <= 0) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.find_account_alert_phone_number));
		} 
		else {
			String phone_number = mPhoneEdit.getText().toString();
			if(phone_number.length() > 0) {
				// six-digit certification code, zero-padded
				Random rand = new SecureRandom();
				// nextInt() % 1000000 lies between -999999 and 999999, so abs never overflows and
				// gives 0 to 999999. For example, -4217 becomes "4217", and the loop pads it to
				// "004217".
				mCertNumber = Integer.toString(Math.abs(rand.nextInt() % 1000000));
				while(mCertNumber.length() < 6) {
					mCertNumber = "0"+mCertNumber;
				}
				country_number 	= StringUtil.convNumberString(country_number);
				phone_number 	= StringUtil.phoneNumberString(phone_number);
				// Saved for onConfirm, which rebuilds the keyword from the current fields and
				// requires it to match.
				mCertPhoneKeyword = country_number + phone_number;
				
				// The code travels only inside this message text, which the server is asked to
				// send to the number.
				String message 	= getString(R.string.find_account_cellphone_certification_contens) + " : " + mCertNumber;
				
				// The reply is handled by notifyListenedSYST0003, which hides this transaction's
				// progress dialog.
				performSYST0003(country_number, phone_number, message);
			} 
			else {
				showDialog(ALERT_ID_CLOSE, getString(R.string.find_account_phone_number_hint));
			}
		}
	}
	private void onConfirm() {
		String cert_number = mCertEdit.getText().toString();
		// Order of checks: empty input, wrong code, then changed number; only when all three pass
		// is anything sent.
		if(cert_number.length() <= 0) {
			String message = getString(R.string.find_account_alert_certification);
			showDialog(ALERT_ID_CLOSE, message);
		} 
		else if(!cert_number.equals(mCertNumber)) {
			String message = getString(R.string.find_account_alert_certification_not);
			showDialog(ALERT_ID_CLOSE, message);
		}
		else {
			String country = (String)mCountryBtn.getTag();
			country = StringUtil.convNumberString(country);
			String 	phone 	= mPhoneEdit.getText().toString();
			
			String phone_keyword = country + StringUtil.phoneNumberString(phone);
			// Blocks confirming a code that was sent to a different country or number than the one
			// now entered.
			if(!phone_keyword.equals(mCertPhoneKeyword)) {
				showDialog(ALERT_ID_CLOSE, getString(R.string.find_account_alert_certification_not));
				return;
			}
			showProgressDialog("");
			// The outcome returns through onMyInfoNotify (finish dialog) or onMyInfoError; both
			// hide this progress dialog.
			mMyInfo.update("phone_keyword", phone_keyword);
		}
	}
	@Override
	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		if(transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction)transaction;
			// Only the SYST0003 reply is handled here; other codes get only the base class
			// handling.
			if(tr.CODE.equals("SYST0003")) {
				notifyListenedSYST0003(tr);
			}
		}
	}
	
	private void performSYST0003(String countrynumber, String phonenumber, String message) {
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0003");
		tr.put("country_number", countrynumber);
		tr.put("phone_number", phonenumber);
		tr.put("message", message);
		performBLNoSecure(tr);
	}
	private void notifyListenedSYST0003(StandardJSONTransaction tr) {
		hideProgressDialog();
		// Shows the server's reply text; the generated code stays stored for a later onConfirm.
		showDialog(ALERT_ID_CLOSE, tr.MESSAGE);
	}
	
	@Override
	public void onMyInfoError(ProcessorProperty property, TransactionException e) {
		hideProgressDialog();
		showErrorDialog(e);
	}
	@Override
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		hideProgressDialog();
		// Uses the dialog id whose OK button finishes the activity once the phone keyword is
		// saved.
		showDialog(ALERT_ID_PHONE_NUMBER_CHANGE, tr.MESSAGE);
	}
	
	


	@Override
	public void onSms(String cert_number) {
		// Fills the field first, because onConfirm reads the code from mCertEdit rather than from
		// the argument.
		mCertEdit.setText(cert_number);
		onConfirm();
	}
}
