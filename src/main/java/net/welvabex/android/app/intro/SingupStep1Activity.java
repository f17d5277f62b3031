/*
 * First signup step: the user picks a country and phone number, then a six-digit code is generated
 * and sent to the server in SYST0003 as part of the SMS text. After the reply, the alert's OK
 * saves phone and country through SingupStep4Activity.setSendInfo and starts SingupStep2Activity
 * with the code. onResume clears the saved signup values each time this screen comes forward.
 */
package net.welvabex.android.app.intro;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Locale;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.StepView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.data.CountryNumber;
import net.welvabex.android.util.StringUtil;

public class SingupStep1Activity extends Base {
	
	/**
	 * Ids 0 and 1 share an OK button that only dismisses; id 2 moves on to step 2.
	 */
	private static final int ALERT_ID_CLOSE = 0x01;
	private static final int ALERT_ID_COUNTRY_NUMBER_ERROR = 0x00;
	private static final int ALERT_ID_RESPONSE = 0x02;
	
	private static final int INTENT_REQUEST_CODE_COUNTRYNUMBER = 0x00;
	
	private Button mCountryBtn;
	private EditText mPhoneEdit;
	
	private String mCertNumber;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_singupstep01);
		setUpView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including a return from later steps, so all five saved signup
		// values start empty again.
		SingupStep4Activity.setSendInfo(this, "send_phone_number", "");
		SingupStep4Activity.setSendInfo(this, "send_country_number", "");
		SingupStep4Activity.setSendInfo(this, "send_terms_id", "");
		SingupStep4Activity.setSendInfo(this, "send_personal_id", "");
		SingupStep4Activity.setSendInfo(this, "send_verification_result", "");
	}
	
	private void setUpView() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, 
				getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.step01_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		
		StepView view = (StepView) findViewById(R.id.stap_state_view);
		// Marks the first position in the step indicator.
		view.setStep(0);
		
		mCountryBtn = (Button) findViewById(R.id.step01_country_number_btn);
		mPhoneEdit = (EditText) findViewById(R.id.step01_phone_edit);
		
		String version = getVersionName();
		String authUrl = getString(R.string.toontalk_copyright);
		String copyRight = authUrl + version;
		
		TextView text = (TextView) findViewById(R.id.copyright_text);
		text.setText(copyRight);
		
		 // CountryNumber
		String code = CountryNumber.deviceCode(this);
		// The default calling number comes from the device code; its name is shown in the UI
		// language through Locale.getDisplayCountry.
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
	
	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(" ");
		
		switch(id) {
		
		case ALERT_ID_COUNTRY_NUMBER_ERROR:
		case ALERT_ID_CLOSE:
			// Country and length alerts only dismiss, so the user can correct the input.
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			});
			break;
		
		case ALERT_ID_RESPONSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// Values are read when OK is pressed, so edits made after the request are what
					// get saved. They are stored raw, not converted.
					SingupStep4Activity.setSendInfo(SingupStep1Activity.this, "send_phone_number", mPhoneEdit.getText().toString());
					SingupStep4Activity.setSendInfo(SingupStep1Activity.this, "send_country_number", (String) mCountryBtn.getTag());
					String cert_number = mCertNumber;
					
					Intent intent = new Intent(SingupStep1Activity.this, SingupStep2Activity.class);
					// Step 2 receives the code only through this extra.
					intent.putExtra("cert_number", cert_number);
					startActivity(intent);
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
	
	public void onButtonClick(View v) {
		int id = v.getId();
		
		switch (id) {
		
		case R.id.step01_country_number_btn:
			onCountry();
			break;
			
		case R.id.step01_request_certification_btn:
			onRequestCert();
			break;
		}
	}
	
	private void onCountry() {
		String country_name = mCountryBtn.getText().toString();
		String country_number = (String) mCountryBtn.getTag();
		Intent intent = new Intent(this, CountryNumberActivity.class);
		intent.putExtra("country_name", country_name);
		intent.putExtra("country_number", country_number);
		// The literal 0 equals INTENT_REQUEST_CODE_COUNTRYNUMBER, so the picker's result is
		// handled in onActivityResult.
		startActivityForResult(intent, 0);
	}
	
	private void onRequestCert() {
		String country_number = (String) mCountryBtn.getTag();
		// An empty country tag stops the request here with an alert.
		if (country_number.length() <= 0) {
			// 국가번호를 선택해주세요.
			showDialog(ALERT_ID_COUNTRY_NUMBER_ERROR, getString(R.string.find_account_alert_phone_number));
			return;
			
		} else {
			
			String phone_number = mPhoneEdit.getText().toString();
			if(phone_number.length() > 0) {
				
				// The raw typed text is measured: at most 12 characters when the converted country
				// number is "82", otherwise at most 20.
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
				// for example, 4321 becomes "4321", padded below to "004321".
				mCertNumber = Integer.toString(Math.abs(random.nextInt() % 1000000));
				
				while(mCertNumber.length() < 6){
					mCertNumber = "0"+mCertNumber;
				}
				
				// Conversion applies only to this request; the fields keep the raw values that the
				// OK handler saves.
				country_number = StringUtil.convNumberString(country_number);
				phone_number = StringUtil.phoneNumberString(phone_number);
				
				// The code reaches the phone inside this message, and the activity keeps its copy
				// in mCertNumber.
				String message = getString(R.string.find_account_cellphone_certification_contens)+ " : " + mCertNumber;
				performSYST0003(country_number, phone_number, message);
				
			} else {
				// 전화번호를 입력해 주세요.
				showDialog(ALERT_ID_CLOSE, getString(R.string.find_account_phone_number_hint));
				return;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker leaves the current country unchanged.
		if (resultCode == Activity.RESULT_OK) {
			
			switch (requestCode) {
			case INTENT_REQUEST_CODE_COUNTRYNUMBER: {
				String name = data.getStringExtra("full_name");
				String code = data.getStringExtra("code");
				setCountry(name, code);
				break;
			}
			
			default:
				break;
			}
		}
	}
	
	@Override
	protected void notifyListenedTransaction(ProcessorProperty act, Transaction tr) {
		super.notifyListenedTransaction(act, tr);
		
		if (tr instanceof StandardJSONTransaction) {
			StandardJSONTransaction jt = (StandardJSONTransaction) tr;
			
			// Only SYST0003 replies are handled here.
			if (jt.CODE.equals("SYST0003")) {
				notifyListenedSYST0003(jt);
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
		// The server's MESSAGE is shown in the response alert, whose OK moves to step 2 whatever
		// the reply said.
		showDialog(ALERT_ID_RESPONSE, tr.MESSAGE);
	}
}
