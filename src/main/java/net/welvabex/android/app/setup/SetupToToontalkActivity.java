/*
 * Sends a user inquiry report to the server. On creation it requests the inquiry category list
 * (SYST0021 with INQUIRY_TYPE) and stores the entries in the static sDatas, with the first entry
 * as the default category. The category button opens SetupToToontalkCategoryActivity, which reads
 * sDatas and returns the chosen position. Sending checks the contents and the agreement box, then
 * posts SYST0013 with the category code, device text and contents. The server message comes back
 * in a dialog whose OK closes the screen.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.IKCheckView;
import net.welvabex.android.app.widget.TitleBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupToToontalkActivity extends Base {

	/**
	 * Dialog ids: OK on ALERT_ID_CLOSE only dismisses the dialog, while OK on
	 * ALERT_ID_REQUEST_REPORT also finishes this activity.
	 */
	private static final int ALERT_ID_CLOSE = 0x3000;
	private static final int ALERT_ID_REQUEST_REPORT = 0x3001;

	/**
	 * Static so SetupToToontalkCategoryActivity can list the same entries; the index it returns is
	 * a position in this vector. Each SYST0021 response empties and refills it.
	 */
	public static Vector<Object> sDatas = new Vector<Object>();

	/**
	 * Its tag holds the selected category code, which performSYST0013 sends as "type".
	 */
	private Button mCategory;
	private EditText mContentsView;
	private IKCheckView mCheckView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_to_toontalk);
		// The views are set up before the request so that mCategory exists when the SYST0021
		// response calls setCategory.
		setUpView();
		performSYST0021();
	}

	private void setUpView() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_to_toontalk_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);

		TextView textView = (TextView) findViewById(R.id.to_toontalk_account_text);
		textView.setText(mMyInfo.getAccount());

		mCategory = (Button) findViewById(R.id.to_toontalk_category_button);

		mContentsView = (EditText) findViewById(R.id.to_toontalk_contents_edit);

		// These three texts are read back in performSYST0013 as device_os and device_type, so what
		// is shown here is exactly what gets sent, e.g. "Android OS " followed by the release
		// string.
		TextView osText = (TextView) findViewById(R.id.to_toontalk_os_text);
		osText.setText("Android OS " + Build.VERSION.RELEASE);
		
		TextView versionText = (TextView) findViewById(R.id.to_toontalk_version_text);
		versionText.setText("ToonTalk " + getVersionName());
		
		TextView phoneText = (TextView) findViewById(R.id.to_toontalk_phone_text);
		phoneText.setText(android.os.Build.MODEL);

		mCheckView = (IKCheckView) findViewById(R.id.to_toontalk_agree_check);
		mCheckView.setClickEnable(true);
	}

	/**
	 * Shows the entry's name on the button and keeps its code in the tag, so the label and the
	 * submitted code always come from the same entry.
	 */
	private void setCategory(final JSONObject object) {
		String code = JSONUtil.getSafeString(object, "code");
		String name = JSONUtil.getSafeString(object, "name");
		mCategory.setText(name);
		mCategory.setTag(code);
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
		// Placeholder only; onPrepareDialog replaces it with the real text each time the dialog is
		// shown.
		builder.setMessage(" ");
		switch (id) {
		case ALERT_ID_CLOSE:

			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});
			break;
		case ALERT_ID_REQUEST_REPORT:

			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			break;

		default:
			break;
		}
		return builder.create();
	}

	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// args comes from showDialog(int, String), which packs the message under "MESSAGE"; this
		// is how one cached dialog per id can show different texts.
		String message = args.getString("MESSAGE");
		((CustomDialog) dialog).setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}

	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}

	protected void onActivityResult(int reqestCode, int resultCode, Intent intent) {
		super.onActivityResult(reqestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			// Request code 0 comes only from onCategory; "index" is a position in sDatas.
			if (reqestCode == 0) {
				int index = intent.getExtras().getInt("index");
				JSONObject object = (JSONObject) sDatas.elementAt(index);
				setCategory(object);
			}
		}
	}

	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.to_toontalk_category_button:
			onCategory();
			break;
		case R.id.to_toontalk_cancel_btn:
			finish();
			break;
		case R.id.to_toontalk_send_btn:
			onSend();
			break;
		}
	}

	private void onCategory() {
		Intent intent = new Intent(this, SetupToToontalkCategoryActivity.class);
		startActivityForResult(intent, 0);
	}

	private void onSend() {
		String contents = mContentsView.getText().toString();
		// Empty contents are checked first, then the agreement box: with no text and the box
		// unchecked, only the contents alert appears. The request is sent only when both checks
		// pass.
		if (contents.length() <= 0) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.setup_to_toontalk_alert_contents_not));
		} else if (!mCheckView.isCheck()) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.setup_to_toontalk_alert_agree_not));
		} else {
			performSYST0013();
		}
	}

	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		// Responses are routed by their CODE; other codes are left to the base class.
		if (transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
			if (tr.CODE.equals("SYST0021")) {
				notifyListenedSYST0021(tr);
			} else if (tr.CODE.equals("SYST0013")) {
				notifyListenedSYST0013(tr);
			}
		}
	}

	private void performSYST0021() {
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0021");
		tr.put("common_code_id", "INQUIRY_TYPE");
		performBLNoSecure(tr);
	}

	/**
	 * Rebuilds sDatas from code_list in server order and preselects its first entry as the
	 * category.
	 */
	private void notifyListenedSYST0021(StandardJSONTransaction tr) {
		try {
			sDatas.removeAllElements();
			JSONArray code_list = tr.getArray("code_list");
			int count = code_list.length();
			for (int i = 0; i < count; i++) {
				JSONObject object = code_list.getJSONObject(i);
				sDatas.addElement(object);
			}
			setCategory((JSONObject) sDatas.get(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void performSYST0013() {
		// The progress dialog stays up until notifyListenedSYST0013 hides it.
		showProgressDialog("");
		String type = (String) mCategory.getTag();
		String device_type = ((TextView) findViewById(R.id.to_toontalk_phone_text)).getText().toString();
		String device_os = ((TextView) findViewById(R.id.to_toontalk_os_text)).getText().toString();
		String contents = mContentsView.getText().toString();

		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0013");
		tr.put("type", type);
		tr.put("device_type", device_type);
		tr.put("device_os", device_os);
		tr.put("contents", contents);

		performBLNoSecure(tr);
	}

	/**
	 * Shows the server's MESSAGE; the dialog's OK button finishes this activity.
	 */
	private void notifyListenedSYST0013(StandardJSONTransaction tr) {
		hideProgressDialog();
		showDialog(ALERT_ID_REQUEST_REPORT, tr.MESSAGE);
	}
}
