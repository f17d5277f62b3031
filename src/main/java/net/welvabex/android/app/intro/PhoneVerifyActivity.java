/*
 * Verifies a phone number by SMS and then logs the device in. onRequestCert makes a six-digit code
 * and sends it in a SYST0003 request as part of the SMS text, keeping the code, country and phone
 * for later. The code is typed by hand or filled in by the SMS receiver through onSms, and
 * onConfirm checks it locally before sending SYST0025. A SYST0025 result of "1" opens
 * VerifyActivity, whose OK result leads to SYST0001; any other result goes straight to SYST0001.
 * The SYST0001 reply stores session and password and asks MyInfo for data, whose notify callback
 * chooses the next screen by sType.
 */
package net.welvabex.android.app.intro;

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

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Chatting;
import net.welvabex.android.app.NoticeActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.app.broadcast.SMSBroadcast;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.PopupNotice;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.data.CountryNumber;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.network.TTElement;
import net.welvabex.android.util.StringUtil;

public class PhoneVerifyActivity extends Base implements MyInfo.MyInfoListener, SMSBroadcast.SmsListener {
	
	/**
	 * Tells onActivityResult which child activity returned: the country picker or VerifyActivity.
	 */
	private static final int INTENT_REQUEST_CODE_COUNTRYNUMBER = 0x00;
	private static final int INTENT_REQUEST_CODE_VERIFY = 0x01;
	
	/**
	 * Dialog ids for onCreateDialog: CLOSE only dismisses, while PHONE_NUMBER_CHANGE finishes this
	 * activity on OK.
	 */
	private static final int ALERT_ID_CLOSE = 12288;
	private static final int ALERT_ID_PHONE_NUMBER_CHANGE = 12290;
	
	/**
	 * Static so it can be set before the activity starts; sAccount is sent as "account" in
	 * SYST0025.
	 */
	public static String sAccount;
	public static String sPhoneNumber;
	public static String sCountyNumber;
	/**
	 * sType steers login: 1 clears the session before SYST0001 and ends with finishNotMainAll, 0
	 * opens the notice or main screen and calls finishAll, and any other value does neither.
	 */
	public static int sType;
	
	private Button mCountryBtn;
	private EditText mCertEdit;
	private EditText mPhoneEdit;
	
	/**
	 * Code, country tag and raw phone captured when the SMS request goes out, so later steps use
	 * what the code was sent to even if the fields are edited afterwards.
	 */
	private String mCertNumber;
	private String mCertCountryNumber;
	private String mCertPhoneNumber;
	
	private SMSBroadcast mSMSBroadcase;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);
		setUpView();
	}
	@Override
	public void onResume() {
		// The receiver lives only between onResume and onPause, so an SMS that arrives while the
		// screen is hidden is not filled in.
		super.onResume();
		registerSMSReceiver();
	}
	@Override
	public void onPause() {
		super.onPause();
		unregisterSMSReceiver();
	}
	
	private void setUpView() {
		
		// MyInfo callbacks come back here; onMyInfoNotify finishes the login that SYST0001 starts.
		mMyInfo.setOnMyInfoListener(this);
		
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, 
				getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_phonenumber_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		
		mCountryBtn = (Button) findViewById(R.id.find_phone_account_country_number_btn);
		mCertEdit = (EditText) findViewById(R.id.find_phone_account_certification_edit);
		mPhoneEdit = (EditText) findViewById(R.id.find_phone_account_phone_edit);
		
		 // CountryNumber
		String code = CountryNumber.deviceCode(this);
		// The default country comes from the device code: its calling number goes into the button
		// tag, and its name is shown in the UI language through Locale.getDisplayCountry.
		String number = CountryNumber.getCountryNumber(CountryNumber.deviceCode(this));
		String name = new Locale(this.getResources().getConfiguration().locale.getLanguage(), code).getDisplayCountry();
		setCountry(name, number);
	}
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View v, int pos, int type) {
			switch (pos) {
			case TitleBar.TITLE_BAR_LEFT:
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Requests read the tag; the text is only displayed and handed back to the picker.
	 */
	private void setCountry(String name, String number) {
		mCountryBtn.setText(name);
		mCountryBtn.setTag(number);
	}
	
	private void registerSMSReceiver() {
		// The same receiver object is reused across resumes, and the listener is set again each
		// time.
		if(mSMSBroadcase == null) {
			mSMSBroadcase = new SMSBroadcast();
		}
		mSMSBroadcase.setOnSmsListener(this);
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Matched by unregisterSMSReceiver in onPause, so each resume registers exactly once.
		registerReceiver(mSMSBroadcase, mIntentFilter);	
	}
	
	private void unregisterSMSReceiver() {
		unregisterReceiver(mSMSBroadcase);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored: the country stays as it was, and the login flow does not
		// continue.
		if (resultCode == Activity.RESULT_OK) {
			
			switch (requestCode) {
			
			case INTENT_REQUEST_CODE_COUNTRYNUMBER: {
				
				// The picker returns "full_name" and "code", which become the button text and tag.
				String name = data.getStringExtra("full_name");
				String code = data.getStringExtra("code");
				setCountry(name, code);
				break;
			}
			
			case INTENT_REQUEST_CODE_VERIFY: {
				// VerifyActivity succeeding resumes login the same way a SYST0025 result other
				// than "1" does.
				performSYST0001();
				break;
			}
			
			default:
				break;
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are built once per id and then reused, so the real message is set on
		// every show in onPrepareDialog.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(" ");
		
		switch(id) {
		
		case ALERT_ID_CLOSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			});
			break;
			
		case ALERT_ID_PHONE_NUMBER_CHANGE:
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
		// Reads the "MESSAGE" entry put into the bundle by showDialog(int, String).
		String message = args.getString("MESSAGE");
		((CustomDialog) dialog).setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}
	
	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}
	
	private void onVerify() {
		// Closes the progress dialog opened for SYST0025 before leaving this screen.
		hideProgressDialog();
		Intent intent = new Intent(this, VerifyActivity.class);
		// The mode is passed through a static field on VerifyActivity, not an Intent extra, so it
		// must be set before the start call.
		VerifyActivity.mType = VerifyActivity.VERIFY_TYPE_PHONEVERIFY;
		startActivityForResult(intent, INTENT_REQUEST_CODE_VERIFY);
	}
	
	private void onLogin() {
		performSYST0001();
	}
	
	private void onCountry() {
		String country_name = mCountryBtn.getText().toString();
		String country_number = (String) mCountryBtn.getTag();
		Intent intent = new Intent(this, CountryNumberActivity.class);
		intent.putExtra("country_name", country_name);
		intent.putExtra("country_number", country_number);
		startActivityForResult(intent, INTENT_REQUEST_CODE_COUNTRYNUMBER);
	}
	
	private void onRequestCert() {
		String country_number = (String) mCountryBtn.getTag();
		// An empty country tag stops the request here with an alert.
		if (country_number.length() <= 0) {
			// 국가번호를 선택해주세요.
			showDialog(ALERT_ID_CLOSE, getString(R.string.find_account_alert_phone_number));
			return;
			
		} else {
			
			String phone_number = mPhoneEdit.getText().toString();
			if(phone_number.length() > 0) {
				
				// The raw typed text is measured before phoneNumberString: at most 12 characters
				// when the converted country number is "82", otherwise at most 20.
				if("82".equals(StringUtil.convNumberString(country_number))) {
					if(phone_number.length() > 12) {
						showDialog(ALERT_ID_CLOSE, getString(R.string.phone_number_length_over));
						return;
					}
				} else {
					if(phone_number.length() > 20) {
						showDialog(ALERT_ID_CLOSE, getString(R.string.phone_number_length_over));
						return;
					}
				}
				
				SecureRandom random = new SecureRandom();
				// nextInt() % 1000000 lies between -999999 and 999999, and abs gives 0 to 999999;
				// for example, -1234567 becomes -234567 and then 234567.
				mCertNumber = Integer.toString(Math.abs(random.nextInt() % 1000000));
				
				// Left-pads to six digits, so 4321 becomes "004321".
				while(mCertNumber.length() < 6){
					mCertNumber = "0"+mCertNumber;
				}
				
				// Stored before conversion; SYST0025 and SYST0001 convert them again when they
				// build their phone_number.
				mCertCountryNumber = country_number;
				mCertPhoneNumber = phone_number;
				
				country_number = StringUtil.convNumberString(country_number);
				phone_number = StringUtil.phoneNumberString(phone_number);
				
				// The code reaches the phone inside this message, and the activity keeps its own
				// copy for onConfirm.
				String message = getString(R.string.find_account_cellphone_certification_contens)+ " : " + mCertNumber;
				performSYST0003(country_number, phone_number, message);
				
			} else {
				// 전화번호를 입력해 주세요.
				showDialog(ALERT_ID_CLOSE, getString(R.string.find_account_phone_number_hint));
				return;
			}
		}
	}
	
	private void onConfirm() {
		String cert_number = mCertEdit.getText().toString();
		// Empty input only raises an alert; no request is sent.
		if(cert_number.length() <= 0) {
			// 인증번호를 입력해주세요.
			String message = getString(R.string.find_account_alert_certification);
			showDialog(ALERT_ID_CLOSE, message);
			return ;
		}
		// Exact string match against the latest generated code. Before any request mCertNumber is
		// null, so no input matches; each new request replaces the code.
		if (!(cert_number.equals(mCertNumber))) {
			// 인증번호가 일치하지 않습니다.
			String message = getString(R.string.find_account_alert_certification_not);
			showDialog(ALERT_ID_CLOSE, message);
			return ;
		}
		performSYST0025();
	}
	
	public void onButtonClick(View v) {
		switch(v.getId()) {
		case R.id.find_phone_account_country_number_btn:
			onCountry();
			break;
		case R.id.find_phone_account_request_certification_btn:
			onRequestCert();
			break;
		case R.id.find_phone_account_certification_ok_btn:
			onConfirm();
			break;
		}
	}
	
	@Override
	protected void notifyListenedTransaction(ProcessorProperty act, Transaction tr) {
		super.notifyListenedTransaction(act, tr);
		
		// Only JSON transactions are routed, by their CODE; other codes fall through after the
		// base handling.
		if (tr instanceof StandardJSONTransaction) {
			StandardJSONTransaction jt = (StandardJSONTransaction) tr;
			
			if (jt.CODE.equals("SYST0001")) {
				notifyListenedSYST0001(jt);
				
			} else if (jt.CODE.equals("SYST0003")) {
				notifyListenedSYST0003(jt);
				
			} else if (jt.CODE.equals("SYST0025")) {
				notifyListenedSYST0025(jt);
			}
		}
	}
	
	private void performSYST0003(String country_number, String phone_number, String message) {
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0003");
		tr.put("country_number", country_number);
		tr.put("phone_number", phone_number);
		tr.put("message", message);
		performBLNoSecure(tr);
	}
	
	private void notifyListenedSYST0003(StandardJSONTransaction tr) {
		hideProgressDialog();
		// Shows the server's MESSAGE without checking the outcome; the dialog only closes.
		showDialog(ALERT_ID_CLOSE, tr.MESSAGE);
	}
	
	private void performSYST0025() {
		showProgressDialog("");

		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0025");
		
		String country_number = mCertCountryNumber;
		String phone_number = mCertPhoneNumber;
		
		tr.put("account", sAccount);
		tr.put("device_id", getDeviceId_2());
		// Sent as the converted country number followed by the converted phone, the same form
		// SYST0001 uses.
		tr.put("phone_number", StringUtil.convNumberString(country_number)+StringUtil.phoneNumberString(phone_number));
		performBLNoSecure(tr);
	}
	
	private void notifyListenedSYST0025(StandardJSONTransaction tr) {
		// A "result" of "1" leads to VerifyActivity; any other value, including a missing one,
		// goes to onLogin.
		String result = tr.getString("result");
		String user_id = tr.getString("user_id");
		
		// The user id is stored in MyInfo and as the status user key before makeRootPath, so the
		// root path is built for this user.
		mMyInfo.setUserId(user_id);
		
		mStatus.setRegion(tr.REGION);

		mStatus.setUserKey(user_id);
		mStatus.makeRootPath();
		
		/*
		 * 서비스 버전, 단말국가 코드 Set
		 */
		TTElement.setParam(this, tr.getString("user_id"), "SGA1", tr.getString("session_id"), getVersionName(), getLocale());
		
		if ("1".equals(result)) {
			onVerify();
		} else {
			onLogin();
		}
	}
	
	private void performSYST0001() {
		
		// When sType is 1, the session is cleared before a new one is requested.
		if(sType == 1) {
			setSession("");
		}
		
		// Uses the values saved at SMS request time when present; otherwise it falls back to the
		// current button tag and edit text.
		String country_number = mCertCountryNumber != null ? mCertCountryNumber : (String) mCountryBtn.getTag();
		String phone_number = mCertPhoneNumber != null ? mCertPhoneNumber : mPhoneEdit.getText().toString();
		
		showProgressDialog("");

		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0001");
		
		String device_id		= getDeviceId_2();
		String device_token		= getDeviceToken();
		String device_type		= getDeviceType();
		String device_os		= getDeviceOS();
		
		tr.put("device_id", device_id);
		tr.put("device_token", device_token);
		tr.put("device_type", device_type);
		tr.put("device_os", device_os);
		tr.put("phone_number", StringUtil.convNumberString(country_number)+StringUtil.phoneNumberString(phone_number));
		performBLNoSecure(tr);
	}
	
	private void notifyListenedSYST0001(StandardJSONTransaction tr) {
		// Stops Chatting before the new session and password from this reply are stored.
		Chatting.terminate();
		setSession(tr.getString("session_id"));
		mStatus.setPassword(tr.getString("password"));
		// Sync time is reset to 0 and auto login is turned on for the new session.
		mStatus.setSyncTime(0L);
		mStatus.setAutoLogin(true);
		
		// The reply arrives in onMyInfoNotify, or in onMyInfoError on failure.
		mMyInfo.request();
	}
	
	@Override
	public void onMyInfoError(ProcessorProperty act, TransactionException e) {
		// Closes the progress dialog left open since SYST0001 and shows the error instead.
		hideProgressDialog();
		showErrorDialog(e);
	}
	@Override
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		// The tutorial step runs first for every sType before navigation.
		beginningTutorial();
		
		Intent intent;
		
		if(sType == 0) {
			
			// A non-empty notice list sends the user to NoticeActivity instead of the main screen.
			if (PopupNotice.sNoticeList.size() != 0) {
				intent = new Intent(this, NoticeActivity.class);
			} else {
				intent = new Intent(this, ToontalkMain.class);
			}
			startActivity(intent);
			
			finishAll();
			
		} else if(sType == 1) {
			finishNotMainAll();
		}
	}
	@Override
	public void onSms(String cert_number) {
		// A received code is filled in and confirmed at once, passing through the same checks as
		// manual entry.
		mCertEdit.setText(cert_number);
		onConfirm();
	}
}
