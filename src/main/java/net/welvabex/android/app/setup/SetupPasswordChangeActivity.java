/*
 * Completes a password change. The code to match comes from the "CERT_NUMBER" extra, or from saved
 * state after recreation, and the user can request a fresh one through SYST0026. onChangePwd
 * checks the entered code, the password rule and the confirmation, then sends the MD5 of the new
 * password through mMyInfo.update. On success the same hash is stored in mStatus, and the dialog's
 * OK calls finishNotMainAll.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.security.SecureRandom;
import java.util.Random;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.StringUtil;

public class SetupPasswordChangeActivity extends Base implements MyInfo.MyInfoListener {
	/**
	 * Dismiss-only dialog for validation errors and server messages.
	 */
	private static final int ALERT_ID_CLOSE = 0x3000;
	/**
	 * Dialog whose OK calls finishNotMainAll after a successful change.
	 */
	private static final int ALERT_RESPONSE = 0x3001;
	
	private String mCertNumber;
	
	private EditText mCertEdit;
	private EditText mNewEdit;
	private EditText mConfirmEdit;
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		public void onTitleClick(View view, int viewType, int type) {
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_password_change);
		
		initData();
		// Runs after initData so a saved code wins over the intent extra, keeping a code requested
		// on this screen across recreation.
		if (savedInstanceState != null && savedInstanceState.getString("CERT_NUMBER") != null)
			mCertNumber = savedInstanceState.getString("CERT_NUMBER");
		setUpView();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current code, whether it came from the intent or was generated here.
		outState.putString("CERT_NUMBER", mCertNumber);
	}
	
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mCertNumber = bundle.getString("CERT_NUMBER");
		}
	}
	
	private void setUpView() {
		mMyInfo.setOnMyInfoListener(this);
		
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_password_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		
		mCertEdit = (EditText) findViewById(R.id.setup_pwd_change_cert_edit);
		mNewEdit = (EditText) findViewById(R.id.setup_password_new_edit);
		mConfirmEdit = (EditText) findViewById(R.id.setup_password_confirm_edit);
	}
	
	protected Dialog onCreateDialog(int id) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(" ");

		switch (id) {
		case ALERT_ID_CLOSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			break;
			
		case ALERT_RESPONSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SetupPasswordChangeActivity.this.finishNotMainAll();
				}
			});
			break;
		}
		return builder.create();
	}
	
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		String message = args.getString("MESSAGE");
		((CustomDialog) dialog).setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}
	
	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}
	
	private void onRequestCert() {
		Random generator = new SecureRandom();
		// Same derivation as the previous screen; the new code replaces the received one, so the
		// older code no longer matches.
		mCertNumber = Integer.toString(Math.abs(generator.nextInt() % 1000000));
		
		while (mCertNumber.length() < 6) {
			mCertNumber = "0" + mCertNumber;
		}
		
		performSYST0026();
	}
	
	/**
	 * Checks run in order: code entered, code matches, password passes StringUtil.passwordCheck,
	 * confirmation equals it. The first failure shows a dialog and stops.
	 */
	private void onChangePwd() {
		String cert = mCertEdit.getText().toString();
		if (cert.length() <= 0) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.setup_pwd_cert_hint));
			return;
		}
		
		// Exact string comparison, so "4217" does not match "004217".
		if (cert.equals(mCertNumber) == false) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.setup_pwd_alert_cert_error));
			return;
		}
		
		String password = mNewEdit.getText().toString();
		String confirm;
		
		if (StringUtil.passwordCheck(password) == false) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.step04_alert_password));
			return;
		}
		
		confirm = mConfirmEdit.getText().toString();
		
		if (password.equals(confirm) == false) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.setup_password_allert_new_error));
			return;
		}
		
		showProgressDialog("");
		// Only the hash is sent; the outcome arrives in onMyInfoNotify or onMyInfoError.
		mMyInfo.update("password", StringUtil.makeMd5String(password));
	}
	
	public void onButtonClick(View view) {
		int id = view.getId();
		
		switch (id) {
		case R.id.setup_pwd_change_cert_btn:
			onRequestCert();
			break;
			
		case R.id.setup_password_new_button:
			onChangePwd();
			break;
		}
	}
	
	protected void notifyListenedTransaction(ProcessorProperty context, Transaction tx) {
		super.notifyListenedTransaction(context, tx);
		
		if (tx instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction) tx;
			
			if (tr.CODE.equals("SYST0026")) {
				notifyListenedSYST0026(tr);
			}
		}
	}
	
	private void performSYST0026() {
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0026");
		tr.put("account", mMyInfo.getAccount());
		tr.put("verification_code", mCertNumber);
		performBLNoSecure(tr);
	}
	
	private void notifyListenedSYST0026(StandardJSONTransaction tr) {
		hideProgressDialog();
		
		showDialog(ALERT_ID_CLOSE, tr.MESSAGE);
	}
	
	public void onMyInfoError(ProcessorProperty context, TransactionException ex) {
		hideProgressDialog();
		// Shows the server message carried by the failed transaction.
		StandardJSONTransaction tr = (StandardJSONTransaction) ex.getTransaction();
		showDialog(ALERT_ID_CLOSE, tr.MESSAGE);
	}

	public void onMyInfoNotify(StandardJSONTransaction tr) {
		hideProgressDialog();
		
		// Re-reads the field and hashes it the same way as the value sent in onChangePwd.
		mStatus.setPassword(StringUtil.makeMd5String(mNewEdit.getText().toString()));
		
		showDialog(ALERT_RESPONSE, tr.MESSAGE);
	}
}
