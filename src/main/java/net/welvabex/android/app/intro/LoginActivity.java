/*
 * Login screen whose "LOGIN_TYPE" extra chooses one of two layouts and what happens once the
 * profile loads. Login checks that both fields are filled, then sends SYST0020 with the account
 * and the MD5 of the password. On success it hands the account and type to PhoneVerifyActivity
 * through its static fields and opens that screen. Other buttons open the find-account,
 * find-password, sign-up and create-account screens. When MyInfo reports the profile, the "before"
 * type opens the notice or main screen, and the "after" type syncs friends and then closes the
 * screens.
 */
package net.welvabex.android.app.intro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.NoticeActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.app.setup.SetupCreateAccountActivity;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.PopupNotice;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.network.SyncFriends;
import net.welvabex.android.util.StringUtil;

public class LoginActivity extends Base implements MyInfo.MyInfoListener, SyncFriends.SyncListener {

	/**
	 * Values of the "LOGIN_TYPE" extra; they choose the visible layout and the action in
	 * onMyInfoNotify, and are copied to PhoneVerifyActivity.sType.
	 */
	public static final int LOGIN_TYPE_BEFORE = 0;
	public static final int LOGIN_TYPE_AFTER  = 1;

	/**
	 * Dialog ids; onCreateDialog gives the account, password, password-length and response-error
	 * ids an OK button that only closes the dialog.
	 */
	private static final int   ALERT_ID_ACCOUNT_ERROR = 0;
	private static final int ALERT_ID_PASSWORD_ERROR = 1;
	private static final int ALERT_ID_PASSWORD_LENGTH_ERROR = 2;
	private static final int ALERT_ID_RESPONSE = 3;
	private static final int ALERT_ID_RESPONSE_ERROR = 4;
	
	private EditText mAccountEdit;
	private EditText mPasswordEdit;

	/**
	 * Stays LOGIN_TYPE_BEFORE when the intent has no extras; with extras but no "LOGIN_TYPE" key,
	 * getInt returns 0, which is also LOGIN_TYPE_BEFORE.
	 */
	private int mType = LOGIN_TYPE_BEFORE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initData();
		setUpView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the account handed over by a previous successful SYST0020, so PhoneVerifyActivity
		// only sees a value set by the latest login.
		PhoneVerifyActivity.sAccount = null;		
	}
	
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mType = bundle.getInt("LOGIN_TYPE");
		}
	}
	
	private void setUpView() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.start_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		mAccountEdit = (EditText) findViewById(R.id.login_id_edit);
		mPasswordEdit = (EditText) findViewById(R.id.login_pw_edit);

		String version = getVersionName();
		String copyRight = new StringBuilder(getString(R.string.toontalk_copyright)).append(version).toString();
		TextView view = (TextView) findViewById(R.id.copyright_text);
		view.setText(copyRight);

		setType();
	}

	/**
	 * LOGIN_TYPE_BEFORE shows the type0 layout; any other value, not only LOGIN_TYPE_AFTER, shows
	 * type1.
	 */
	private void setType() {
		LinearLayout type0 = (LinearLayout) findViewById(R.id.login_type0_layout);
		LinearLayout type1 = (LinearLayout) findViewById(R.id.login_type1_layout);
		
		if (mType == LOGIN_TYPE_BEFORE) {
			type0.setVisibility(View.VISIBLE);
			type1.setVisibility(View.GONE);
			
		} else {
			type0.setVisibility(View.GONE);
			type1.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// A placeholder; onPrepareDialog sets the real text each time, since dialogs are cached
		// per id.
		builder.setMessage(" ");
		switch (id) {
		case ALERT_ID_ACCOUNT_ERROR:
		case ALERT_ID_PASSWORD_ERROR:
		case ALERT_ID_PASSWORD_LENGTH_ERROR:
		case ALERT_ID_RESPONSE_ERROR:
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
				// Left empty, so the button only closes the dialog and the user stays on the form.
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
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
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View view, int viewType, int type) {
			switch (viewType) {
			case TitleBar.TITLE_BAR_LEFT:
				finish();
				break;
			}
		}
	};

	/**
	 * Dispatches by view id; ids not listed here are ignored.
	 */
	public void onButtonClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.login_login_btn:
			onLogin();
			break;
		case R.id.login_find_pw_btn:
			onFindPassword();
			break;
		case R.id.login_find_account_btn:
			onFindAccount();
			break;
		case R.id.login_member_join_btn:
			onMemberJoin();
			break;
			
		case R.id.login_create_account_btn:
			onCreateAccount();
			break;
		}
	}

	private void onLogin() {
		String account = mAccountEdit.getText().toString();
		String password = mPasswordEdit.getText().toString();

		// The account is checked first, so when both fields are empty only the account alert
		// shows; input is not trimmed, so spaces count as filled.
		if (account.length() <= 0) {
			String message = getString(R.string.login_alert_account);
			showDialog(ALERT_ID_ACCOUNT_ERROR, message);
		} else if (password.length() <= 0) {
			String message = getString(R.string.login_alert_password);
			showDialog(ALERT_ID_PASSWORD_ERROR, message);
		} else {
			performSYST0020();
		}
	}

	private void onMemberJoin() {
		Intent intent = new Intent(this, SingupStep1Activity.class);
		startActivity(intent);
	}

	private void onFindAccount() {
		Intent intent = new Intent(this, FindAccountActivity.class);
		startActivity(intent);
	}

	private void onFindPassword() {
		Intent intent = new Intent(this, FindPasswordActivity.class);
		startActivity(intent);
	}

	private void onCreateAccount() {
		Intent intent = new Intent(this, SetupCreateAccountActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		if (transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
			if (tr.CODE.equals("SYST0020")) {
				notifyListenedSYST0020(tr);
			}
		}
	}	
	
	private void performSYST0020() {
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0020");
		String account = mAccountEdit.getText().toString();
		// The password is sent only as the MD5 string from StringUtil, never as raw text.
		String password = StringUtil.makeMd5String(mPasswordEdit.getText().toString());

		tr.put("account", account);
		tr.put("password", password);
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0020(StandardJSONTransaction tr) {
		hideProgressDialog();
		// Account and type go through static fields rather than intent extras; onResume clears
		// sAccount again.
		PhoneVerifyActivity.sAccount = mAccountEdit.getText().toString();
		PhoneVerifyActivity.sType = mType;
		Intent intent = new Intent(this, PhoneVerifyActivity.class);
		// This screen is not finished, so pressing back from verification returns here.
		startActivity(intent);

	}

	@Override
	public void onMyInfoError(ProcessorProperty property, TransactionException e) {
		hideProgressDialog();
		showErrorDialog(e);
	}

	@Override
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		// The "before" type hides progress, opens the notice or main screen and finishes the
		// non-main screens; the "after" type starts a friend sync and keeps progress shown until
		// endSyncFriends or faile.
		if (mType == LOGIN_TYPE_BEFORE) {
			hideProgressDialog();
			Intent intent = new Intent();
			if (PopupNotice.sNoticeList.size() != 0) {
				intent = new Intent(this, NoticeActivity.class);
			} else {
				intent = new Intent(this, ToontalkMain.class);
			}
			startActivity(intent);
			finishNotMainAll();
		} else if (mType == LOGIN_TYPE_AFTER) {
			SyncFriends sync = SyncFriends.getInstance(this);
			sync.setSyncListener(this);
			sync.sync();
		}		
	}

	@Override
	public void faile(SyncFriends syncFriends) {
		hideProgressDialog();
	}

	@Override
	public void endQueryFriends(SyncFriends syncFriends) { }

	@Override
	public void endSyncFriends(SyncFriends syncFriends) {
		hideProgressDialog();
		finishNotMainAll();
	}
}
