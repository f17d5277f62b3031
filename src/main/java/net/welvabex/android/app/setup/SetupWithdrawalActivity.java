/*
 * Runs account withdrawal. It loads withdrawal reasons (SYST0021 with SEC_RSN_CD) into mDatas and
 * shows them as radio buttons. The confirm button needs a checked reason, then sends SYST0015 with
 * the stored password and the reason code. The server's reply is shown in a dialog whose OK sends
 * SYST0014. That response clears the local login state, opens LoginActivity and closes every
 * activity.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.intro.LoginActivity;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.TalkInfo;
import net.welvabex.android.util.GraphicsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupWithdrawalActivity extends Base {
	/**
	 * ALERT_REASON_NOT only dismisses; OK on ALERT_RESPONSE_OK starts the SYST0014 request,
	 * whatever message SYST0015 returned.
	 */
	private static final int ALERT_REASON_NOT = 0x4000;
	private static final int ALERT_RESPONSE_OK = 0x4001;

	private RadioGroup mGroup;

	/**
	 * Per-instance list, unlike the static list on the inquiry screen; the radio buttons are built
	 * from it in the same order.
	 */
	public Vector<Object> mDatas = new Vector<Object>();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_withdrawal);
		setUpView();
		performSYST0021();
	}

	private void setUpView() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_withdrawal_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);

		mGroup = (RadioGroup) findViewById(R.id.withdrawal_reason_group);
	}

	/**
	 * Adds each reason as a radio button followed by a full-width divider 1 dp high, converted to
	 * pixels for this screen.
	 */
	private void setRadioGroup() {
		int count = mDatas.size();
		for (int i = 0; i < count; i++) {
			JSONObject object = (JSONObject) mDatas.elementAt(i);
			RadioButton view = createRadioButton(object);
			View line = createLine();
			mGroup.addView(view);
			mGroup.addView(line, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT, GraphicsUtil.makeDipToPixel(this, 1)));
		}
	}

	/**
	 * The tag keeps the reason code, which onButtonClick sends as "reason"; the text shows the
	 * name.
	 */
	private RadioButton createRadioButton(final JSONObject object) {
		RadioButton button = new RadioButton(this);
		String code = JSONUtil.getSafeString(object, "code");
		String name = JSONUtil.getSafeString(object, "name");
		button.setText(name);
		button.setTag(code);
		button.setTextColor(Color.BLACK);
		button.setButtonDrawable(R.drawable.common_image_radio_checkbox_selector);
		return button;
	}

	private View createLine() {
		View view = new View(this);
		view.setBackgroundResource(R.drawable.drawable_defalut_line);
		return view;
	}

	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View v, int viewType, int type) {
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}
	};

	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// Placeholder; onPrepareDialog sets the real message before each show.
		builder.setMessage(" ");
		switch (id) {
		case ALERT_REASON_NOT:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			break;
		case ALERT_RESPONSE_OK:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					performSYST0014();
				}
			});
		}
		return builder.create();
	}

	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// The Bundle comes from showDialog(int, String) below.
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
		// With nothing checked, getCheckedRadioButtonId returns -1 and no view is found, so button
		// is null and the reason alert appears instead of a request.
		RadioButton button = (RadioButton) findViewById(mGroup.getCheckedRadioButtonId());
		if (button == null) {
			showDialog(ALERT_REASON_NOT, getString(R.string.setup_withdrawal_alert_reason));
		} else {
			String reason = button.getTag().toString();
			// The stored password is resent with the withdrawal request.
			String password = mStatus.getPassword();
			performSYST0015(password, reason);
		}

	}

	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		// Responses are routed by CODE to the handler for each of the three requests.
		if (transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
			if (tr.CODE.equals("SYST0015")) {
				notifyListenedSYST0015(tr);
			} else if (tr.CODE.equals("SYST0021")) {
				notifyListenedSYST0021(tr);
			} else if (tr.CODE.equals("SYST0014")) {
				notifyListenedSYST0014(tr);
			}
		}
	}

	private void performSYST0021() {
		// The progress dialog blocks input until the reason list arrives.
		showProgressDialog("");// 되는것 없이 막는다.

		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0021");
		tr.put("common_code_id", "SEC_RSN_CD");
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0021(StandardJSONTransaction tr) {
		// Hidden before parsing, so a JSONException still leaves the screen usable, though then
		// with no reasons.
		hideProgressDialog();
		try {
			mDatas.removeAllElements();
			JSONArray code_list = tr.getArray("code_list");
			int count = code_list.length();
			for (int i = 0; i < count; i++) {
				JSONObject object = code_list.getJSONObject(i);
				mDatas.addElement(object);
			}
			setRadioGroup();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void performSYST0015(String password, String reason) {
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0015");
		tr.put("password", password);
		tr.put("reason", reason);
		performBLNoSecure(tr);
	}

	/**
	 * Only shows the server's message; the second step, SYST0014, waits for the user's OK.
	 */
	private void notifyListenedSYST0015(StandardJSONTransaction tr) {
		showDialog(ALERT_RESPONSE_OK, tr.MESSAGE);
	}

	private void performSYST0014() {
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0014");
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0014(StandardJSONTransaction tr) {
		// Clears the user info, session, auto-login flag, stored password and lock number before
		// going to login, so no saved credentials remain for a later automatic sign-in.
		TalkInfo.hide(this);
		hideProgressDialog();
		mMyInfo.reset();
		setSession("");
		mStatus.setAutoLogin(false);
		mStatus.setPassword("");
		mStatus.setLockNumber("");
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		// Closes every activity so the back button cannot return to screens for the removed
		// account.
		finishAll();
	}
}
