/*
 * Shows the signed-in account and lets the user request email verification for it or move to the
 * account-change and password-change screens. On creation it opens a progress dialog and asks
 * mMyInfo for fresh data, keeping the verification button hidden. When the SYST0004 reply arrives,
 * the button is shown and styled from the email validation state. Pressing it sends SYST0009 with
 * the account as the email, and the server's message appears in a dialog whose OK closes the
 * screen.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;

public class SetupEmailActivity extends Base implements MyInfo.MyInfoListener {
	/**
	 * ALERT_ID_CLOSE only dismisses. ALERT_ID_CERT (0x3001) closes the screen on OK.
	 */
	private static final int ALERT_ID_CLOSE = 0x3000;
	private static final int ALERT_ID_CERT = ALERT_ID_CLOSE + 1;

	private TitleBar mTitlebar;
	private Button mCertBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup_email);

		setUpView();

		// The listener was registered in setUpView just above, so this request's outcome comes
		// back to onMyInfoNotify or onMyInfoError.
		showProgressDialog("");
		mMyInfo.request();
	}

	private void setUpView() {
		mMyInfo.setOnMyInfoListener(this);

		mTitlebar = (TitleBar) findViewById(R.id.title_bar);
		mTitlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		mTitlebar.setTitle(getString(R.string.setup_email_title), -1);
		mTitlebar.setOnTitleClickListener(mTitleClickListener);

		TextView accountView = (TextView) findViewById(R.id.setup_email_account_text);
		// Filled from whatever mMyInfo holds at this point; the request started in onCreate does
		// not update this text afterwards.
		accountView.setText(mMyInfo.getAccount());

		mCertBtn = (Button) findViewById(R.id.setup_email_cert_button);
		// INVISIBLE rather than GONE, so the button keeps its place in the layout while it waits
		// for the MyInfo reply.
		mCertBtn.setVisibility(View.INVISIBLE);
	}

	private void setCertButton() {
		final Button button = (Button) findViewById(R.id.setup_email_cert_button);
		final String email_validation = mMyInfo.getEmailValidation();
		String title;
		int background;

		// Only a validation value of exactly "0" gives a clickable request button. Any other
		// value, null included, shows the completed state, which cannot be clicked or focused.
		if ("0".equals(email_validation)) {
			title = getString(R.string.setup_email_button_request);
			background = R.drawable.common_image_button_light_purple_selector;
			button.setClickable(true);
			button.setFocusable(true);
		} else {
			title = getString(R.string.setup_email_button_completion);
			background = R.drawable.common_image_button_purple_dim;
			button.setClickable(false);
			button.setFocusable(false);
		}

		button.setBackgroundResource(background);
		button.setText(title);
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
		// Placeholder only. Managed dialogs are reused per id, so the real text is set in
		// onPrepareDialog each time the dialog is shown.
		builder.setMessage(" ");
		switch (id) {
		case ALERT_ID_CLOSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			break;
		case ALERT_ID_CERT:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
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
		String message = args.getString("MESSAGE");
		((CustomDialog) dialog).setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}

	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}

	//
	// -------------------------------------------------------------------
	// onButtonClick
	// -------------------------------------------------------------------
	//
	public void onButtonClick(View view) {
		final int id = view.getId();

		switch (id) {
		case R.id.setup_email_cert_button:
			onCert();
			break;
		case R.id.setup_email_account_change_btn:
			onAccountChange();
			break;
		case R.id.setup_email_pwd_change_btn:
			onPwdChange();
			break;
		default:
			break;
		}
	}

	private void onCert() {
		// The verification mail is requested for the account itself, which this screen treats as
		// the email address.
		String email = mMyInfo.getAccount();
		performSYST0009(email);
	}

	private void onAccountChange() {
		Intent intent = new Intent(this, SetupEmailChangeActivity.class);
		startActivity(intent);
	}

	private void onPwdChange() {
		Intent intent = new Intent(this, SetupPasswordActivity.class);
		startActivity(intent);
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

			// Only SYST0009 replies are handled here; the MyInfo reply arrives through
			// onMyInfoNotify instead.
			if (tr.CODE.equals("SYST0009")) {
				notifyListenedSYST0009(tr);
			}
		}
	}

	private void performSYST0009(String email) {
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0009");
		tr.put("email", email);
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0009(StandardJSONTransaction tr) {
		hideProgressDialog();
		// The dialog's OK finishes this activity once the server has answered.
		showDialog(ALERT_ID_CERT, tr.MESSAGE);
	}

	@Override
	public void onMyInfoError(ProcessorProperty property, TransactionException e) {
		hideProgressDialog();
		showErrorDialog(e);
	}

	@Override
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		hideProgressDialog();

		// The progress dialog is hidden for any MyInfo reply, but the button is revealed and set
		// up only for SYST0004.
		if (tr.CODE.equals("SYST0004")) {
			mCertBtn.setVisibility(View.VISIBLE);
			setCertButton();
		}
	}
}
