/*
 * Starts a password change for the current account. The button makes a six-digit code locally and
 * sends it with the account in SYST0026. The server's message appears in a dialog. Its OK button
 * opens SetupPasswordChangeActivity, passing the code as the "CERT_NUMBER" extra so the next
 * screen can compare user input against it.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Random;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.TitleBar;

public class SetupPasswordActivity extends Base {
	private static final int ALERT_ID_CERT = 0x3000;
	
	/**
	 * The last generated code, read by the dialog's OK listener when it opens the next screen.
	 */
	private String mCertNumber;
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		public void onTitleClick(View view, int viewType, int type) {
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_password);
		setUpView();
	}
	
	private void setUpView() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_password_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		
		TextView accountView = (TextView) findViewById(R.id.setup_pwd_account_text);
		accountView.setText(mMyInfo.getAccount());
	}
	
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// Placeholder text; onCreateDialog runs once per id, so the real message is set in
		// onPrepareDialog on each show.
		builder.setMessage(" ");

		switch (id) {
		case ALERT_ID_CERT:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(SetupPasswordActivity.this, SetupPasswordChangeActivity.class);
					intent.putExtra("CERT_NUMBER", mCertNumber);
					startActivity(intent);
				}
			});
			break;
		}
		return builder.create();
	}
	
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The args bundle comes from showDialog(int, String), which stores the text under
		// "MESSAGE".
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
		// nextInt can be negative, so the remainder lies in -999999..999999 and abs brings it to
		// 0..999999; e.g. -4217 gives "4217".
		mCertNumber = Integer.toString(Math.abs(generator.nextInt() % 1000000));
		
		// Left-pads with zeros to six digits, e.g. "4217" becomes "004217".
		while (mCertNumber.length() < 6) {
			mCertNumber = "0" + mCertNumber;
		}
		
		performSYST0026();
	}
	
	public void onButtonClick(View view) {
		int id = view.getId();
		
		switch (id) {
		case R.id.setup_pwd_cert_button:
			onRequestCert();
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
		
		// The dialog shows the server's message, and its OK opens the change screen whatever that
		// message says.
		showDialog(ALERT_ID_CERT, tr.MESSAGE);
	}
}
