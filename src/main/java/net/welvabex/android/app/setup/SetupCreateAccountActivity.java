/*
 * Creates an account from an email address and a password typed twice, through a chain of server
 * calls. A button click checks the inputs, then SYST0012 asks whether the account is already
 * taken. A free account leads to SYST0024, which sends the account with the MD5 string of the
 * password. Its reply message is held in alertMessage while the hashed password goes into mStatus
 * and mMyInfo is refreshed. Only the MyInfo result closes the progress dialog and shows that
 * message, and confirming it calls finishNotMainAll.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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

public class SetupCreateAccountActivity extends Base implements MyInfo.MyInfoListener {
	/**
	 * Managed dialog ids for showDialog. ALERT_ID_CREATE is 0x3001 and is the only one whose OK
	 * button does more than dismiss.
	 */
	private static final int ALERT_ID_CLOSE = 0x3000;
	private static final int ALERT_ID_CREATE = ALERT_ID_CLOSE + 1;

	private EditText mAccoundEdit;
	private EditText mPwdEdit00;
	private EditText mPwdEdit01;

	/**
	 * Message from the SYST0024 reply, kept here because it is shown only later, once
	 * onMyInfoNotify fires.
	 */
	String alertMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup_create_account);

		setUpView();
	}

	private void setUpView() {
		// Registered first so that the mMyInfo.request() issued after account creation reports
		// back to onMyInfoNotify or onMyInfoError here.
		mMyInfo.setOnMyInfoListener(this);

		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_activity_title_account), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);

		mAccoundEdit = (EditText) findViewById(R.id.setup_create_account_edit);
		mPwdEdit00 = (EditText) findViewById(R.id.setup_create_pwd00_edit);
		mPwdEdit01 = (EditText) findViewById(R.id.setup_create_pwd01_edit);
	}

	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View view, int viewType, int type) {
			switch (viewType) {
			case TitleBar.TITLE_BAR_LEFT:
				finish();
				return;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// Android builds a managed dialog once per id and reuses it, so a placeholder is set here
		// and the real text is applied in onPrepareDialog on every show.
		builder.setMessage(" ");
		switch (id) {
		case ALERT_ID_CLOSE: {
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
		}
			break;

		case ALERT_ID_CREATE: {
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Reached only after account creation and the MyInfo refresh have both
					// answered successfully.
					finishNotMainAll();
				}
			});
		}
			break;
		}
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The args Bundle comes from showDialog(int, String), which always puts the text under
		// MESSAGE.
		String message = args.getString("MESSAGE");
		((CustomDialog) dialog).setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Wraps the message in a Bundle so that the Activity's showDialog(int, Bundle) passes it on to
	 * onPrepareDialog.
	 */
	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}

	private void onCreateAccount() {
		String accound = mAccoundEdit.getText().toString();
		// The account must be in email form before the passwords are even read; a failure shows
		// the account error and sends nothing.
		if (StringUtil.isEmail(accound) == false) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.step04_alert_account_error));
		} else {
			String pwd00 = mPwdEdit00.getText().toString();
			String pwd01 = mPwdEdit01.getText().toString();

			// Both entries must pass passwordCheck and be equal. For example, two valid but
			// different passwords fall to the re-enter alert and no request is made.
			if (StringUtil.passwordCheck(pwd00) && StringUtil.passwordCheck(pwd01) && pwd00.equals(pwd01)) {
				performSYST0012();
			} else {
				showDialog(ALERT_ID_CLOSE, getString(R.string.step04_alert_repassword));
			}
		}
	}

	//
	// -------------------------------------------------------------------
	// onButtonClick
	// -------------------------------------------------------------------
	//
	public void onButtonClick(View view) {
		final int id = view.getId();

		switch (id) {
		case R.id.setup_create_account_btn:
			onCreateAccount();
			break;
		default:
			break;
		}
	}

	//
	// -------------------------------------------------------------------
	// Transaction
	// -------------------------------------------------------------------
	//
	@Override
	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		if (transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction) transaction;

			// Replies are routed by transaction code; codes other than these two are left to the
			// superclass.
			if (tr.CODE.equals("SYST0012")) {
				notifyListenedSYST0012(tr);
			} else if (tr.CODE.equals("SYST0024")) {
				notifyListenedSYST0024(tr);
			}
		}
	}

	private void performSYST0012() {
		// The progress dialog opened here stays up through SYST0012, SYST0024 and the MyInfo
		// refresh. It is hidden only on a taken account or in the MyInfo callbacks.
		showProgressDialog("");

		// Sends only the account, to ask whether it is already registered.
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0012");
		tr.put("account", mAccoundEdit.getText().toString());
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0012(StandardJSONTransaction tr) {
		// A duplication value of "0" means the account is free; any other value shows the server's
		// message and ends the chain.
		final boolean isCheck = tr.getString("duplication").equals("0") ? true : false;

		if (isCheck == false) {
			hideProgressDialog();
			showDialog(ALERT_ID_CLOSE, tr.MESSAGE);
			return;
		}
		performSYST0024();
	}

	private void performSYST0024() {
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0024");
		String accound = mAccoundEdit.getText().toString();
		// The password is sent as its MD5 string, not as typed.
		String pwd00 = StringUtil.makeMd5String(mPwdEdit00.getText().toString());

		tr.put("account", accound);
		tr.put("password", pwd00);
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0024(StandardJSONTransaction tr) {
		alertMessage = tr.MESSAGE;
		// The hash is recomputed from the field, so it matches what was sent only if the field was
		// not edited in between.
		mStatus.setPassword(StringUtil.makeMd5String(mPwdEdit00.getText().toString()));
		// Refreshes the user info; its result, not the SYST0024 reply, drives the final dialog.
		mMyInfo.request();
	}

	@Override
	public void onMyInfoError(ProcessorProperty property, TransactionException e) {
		hideProgressDialog();
		showErrorDialog(e);
	}

	@Override
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		hideProgressDialog();
		// Any MyInfo notification here shows the stored SYST0024 message, without checking the
		// reply code.
		showDialog(ALERT_ID_CREATE, alertMessage);
	}
}
