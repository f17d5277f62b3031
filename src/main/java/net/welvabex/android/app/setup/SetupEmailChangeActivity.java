/*
 * Changes the account email in several steps. The new address must be in valid email form and
 * typed identically twice. SYST0012 then checks it for duplication, and a free address is written
 * through mMyInfo.update while the progress dialog stays up. A SYST0005 result from mMyInfo shows
 * a notice whose OK sends SYST0009 for the account mMyInfo then reports. The reply to that opens a
 * final dialog that calls finishNotMainAll.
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

public class SetupEmailChangeActivity extends Base implements MyInfo.MyInfoListener {
	/**
	 * ALERT_ID_CLOSE only dismisses. ALERT_ID_CHANGE_RESPONSE (0x3001) chains into the
	 * verification request, and ALERT_ID_CHANGE_RESPONSE1 (0x3002) ends the flow.
	 */
	private static final int ALERT_ID_CLOSE = 0x3000;
	private static final int ALERT_ID_CHANGE_RESPONSE = ALERT_ID_CLOSE + 1;
	private static final int ALERT_ID_CHANGE_RESPONSE1 = ALERT_ID_CLOSE + 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup_email_change);

		setUpView();
	}

	private void setUpView() {
		// Needed so that mMyInfo.update in notifyListenedSYST0012 reports back to this activity.
		mMyInfo.setOnMyInfoListener(this);

		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_email_button_change), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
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
		// Placeholder text. Managed dialogs are built once per id, and the real message is applied
		// in onPrepareDialog.
		builder.setMessage(" ");
		switch (id) {
		case ALERT_ID_CLOSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			break;

		case ALERT_ID_CHANGE_RESPONSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Reads the account from mMyInfo at click time, which comes after the update
					// has been answered with SYST0005.
					performSYST0009(mMyInfo.getAccount());
				}
			});
			break;
		case ALERT_ID_CHANGE_RESPONSE1:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finishNotMainAll();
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

	private void onChangeRequest() {
		EditText inputView0 = (EditText) findViewById(R.id.setup_email_change_edit0);
		String input0 = inputView0.getText().toString();
		if (StringUtil.isEmail(input0) == false) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.step04_alert_account_error));
		} else {
			EditText inputView1 = (EditText) findViewById(R.id.setup_email_change_edit1);
			String input1 = inputView1.getText().toString();

			if (input0.equals(input1) == false) {
				showDialog(ALERT_ID_CLOSE, getString(R.string.setup_email_change_alert_01));
			} else {
				// The progress dialog opens in performSYST0012 and is not closed until the address
				// turns out to be taken or mMyInfo answers.
				performSYST0012(input0);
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
		case R.id.setup_email_change_button:
			onChangeRequest();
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

			if (tr.CODE.equals("SYST0009")) {
				notifyListenedSYST0009(tr);
			} else if (tr.CODE.equals("SYST0012")) {
				notifyListenedSYST0012(tr);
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

		// Last step: the server's message is shown, and its OK leaves through finishNotMainAll.
		showDialog(ALERT_ID_CHANGE_RESPONSE1, tr.MESSAGE);
	}

	private void performSYST0012(String account) {
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0012");
		tr.put("account", account);
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0012(StandardJSONTransaction tr) {
		// A duplication value of "0" means the address is free.
		final boolean isCheck = tr.getString("duplication").equals("0") ? true : false;

		if (isCheck) {
			// The address is read again from the first field rather than passed on from
			// onChangeRequest, so it reflects the field's current text.
			String account = ((EditText) findViewById(R.id.setup_email_change_edit0)).getText().toString();
			mMyInfo.update("account", account);
		} else {
			hideProgressDialog();
			// A taken address shows a local string here, not the server's message.
			showDialog(ALERT_ID_CLOSE, getString(R.string.step04_alert_duplication_error));
		}
	}

	@Override
	public void onMyInfoError(ProcessorProperty property, TransactionException e) {
		hideProgressDialog();
		showErrorDialog(e);
	}

	@Override
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		hideProgressDialog();

		// Progress is hidden for any MyInfo reply, but the flow only continues for SYST0005.
		if (tr.CODE.equals("SYST0005")) {
			showDialog(ALERT_ID_CHANGE_RESPONSE, getString(R.string.setup_email_change_alert_response));
		}
	}
}
