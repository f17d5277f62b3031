/*
 * Offers logout behind a confirmation dialog, plus a button that opens the withdrawal screen.
 * Confirming sends a SYST0014 request. When notifyListenedTransaction routes its reply here, the
 * local login state is wiped, the login screen opens and finishAll is called. The dialog is built
 * once with a placeholder message and gets its text in onPrepareDialog from the bundle passed by
 * showDialog(int, String).
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.intro.LoginActivity;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.TalkInfo;

public class SetupLogoutActivity extends Base {

	private final static int ALERT_ID_LOGOUT = 12288;

	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {

		@Override
		public void onTitleClick(View v, int viewType, int type) {
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_logout);
		setUpView();
	}

	private void setUpView() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE,
				getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_logout_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// Placeholder only; onPrepareDialog sets the message from the "MESSAGE" argument each time
		// the dialog is shown.
		builder.setMessage(" ");

		switch (id) {
		case ALERT_ID_LOGOUT:
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Only the OK button sends the request; the cancel listener does
							// nothing itself.
							performSYST0014();
						}
					});
			builder.setNegativeButton(getString(R.string.alert_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			break;
		}
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		String message = args.getString("MESSAGE");
		CustomDialog alert = (CustomDialog) dialog;
		alert.setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}

	private void showDialog(int alert_id, String message) {
		Bundle args = new Bundle();
		args.putString("MESSAGE", message);
		showDialog(alert_id, args);
	}

	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.logout_logout_btn:
			onLogout();
			break;
		case R.id.logout_withdrawal_btn:
			onWithdrawal();
			break;
		}
	}

	private void onLogout() {
		showDialog(ALERT_ID_LOGOUT, getString(R.string.logout_caution_message));
	}

	private void onWithdrawal() {
		Intent intent = new Intent(SetupLogoutActivity.this,
				SetupWithdrawalActivity.class);
		startActivity(intent);
	}

	@Override
	protected void notifyListenedTransaction(ProcessorProperty property,
			Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		if (!(transaction instanceof StandardJSONTransaction)) {
			return;
		}

		StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
		// Only SYST0014 replies are handled here; other transactions stop once the base class has
		// processed them.
		if (tr.CODE.equals("SYST0014")) {
			notifyListenedSYST0014(tr);
		}
	}

	private void performSYST0014() {
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0014");
		// The progress dialog stays up until notifyListenedSYST0014 hides it.
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0014(StandardJSONTransaction tr) {
		// Clears the session, auto-login, saved password and lock number, so no saved login or
		// screen lock remains after logout.
		TalkInfo.hide(this);
		hideProgressDialog();
		mMyInfo.reset();
		setSession("");
		mStatus.setAutoLogin(false);
		mStatus.setPassword("");
		mStatus.setLockNumber("");

		// The login screen is started before finishAll closes the other screens.
		Intent intent = new Intent(SetupLogoutActivity.this, LoginActivity.class);
		startActivity(intent);

		finishAll();
	}
}
