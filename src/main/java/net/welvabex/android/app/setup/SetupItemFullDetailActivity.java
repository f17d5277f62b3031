/*
 * Shows one item's name, description and first-resource preview from a JSON object passed in the
 * "data" extra, and lets the user send a SYST0023 request for that item. onCreate parses the extra
 * into mRespons and mDatas before setUpView reads them, so init must run first. A selector click
 * sends SYST0023, and notifyListenedTransaction routes the reply here, which saves the server
 * message and starts a MyInfo refresh. Only when that refresh reports back is the progress dialog
 * hidden and the saved message shown. Confirming that message returns RESULT_OK to the caller and
 * closes the screen.
 */
package net.welvabex.android.app.setup;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.ElementBgView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.GraphicsUtil;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupItemFullDetailActivity extends Base implements MyInfo.MyInfoListener {

	private final static int ALERT_ID_CLOSE = 12288;

	private final static int ALERT_ID_RESPONSE = 12289;

	/**
	 * Holds each object of the "resource_list" array in order; only element 0 is read, both for
	 * the preview key and for the request's resource id.
	 */
	private Vector<Object> mDatas = new Vector<Object>();

	/**
	 * The item object parsed from the "data" extra; name, description and item_id are read from
	 * it.
	 */
	private JSONObject mRespons;

	private boolean mSelectedable;

	/**
	 * Server message from the SYST0023 reply, kept here because it is shown only after the later
	 * MyInfo refresh completes.
	 */
	private String mMessage = "";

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
		setContentView(R.layout.activity_setup_item_full_detail);
		init();
		setUpView();
	}

	private void init() {
		mMyInfo.setOnMyInfoListener(this);
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// setUpView and onButtonClick both read this object, so the extra must be present
				// and hold valid JSON.
				mRespons = new JSONObject(bundle.getString("data"));
			}

			// On a parse failure the catch below only logs, which leaves mDatas empty;
			// elementAt(0) in setUpView needs at least one entry.
			JSONArray resource_list = mRespons.getJSONArray("resource_list");
			int sz_resource_list = resource_list.length();

			for (int i = 0; i < sz_resource_list; i++) {
				JSONObject resource = resource_list.getJSONObject(i);
				mDatas.addElement(resource);
			}

			mSelectedable = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setUpView() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE,
				getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_item_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		TextView name = (TextView) findViewById(R.id.setup_item_detail_name_text);
		TextView subname = (TextView) findViewById(R.id.setup_item_detail_sub_name_text);
		ElementBgView element = (ElementBgView) findViewById(R.id.setup_item_full_detail_element);
		element.getElementView().flags = 3;
		Button selector = (Button) findViewById(R.id.setup_item_full_detail_selector);

		String item_name = JSONUtil.getSafeString(mRespons, "name");
		String item_sub_name = JSONUtil.getSafeString(mRespons, "description");
		String resource_id = JSONUtil.getSafeString(
				(JSONObject) mDatas.elementAt(0), "resource_id");
		String resource_url = JSONUtil.getSafeString(
				(JSONObject) mDatas.elementAt(0), "download_url");

		name.setText(item_name);
		// Turns each backslash-n pair of characters in the description into a real line break, so
		// text sent with escaped breaks displays on several lines.
		subname.setText(StringUtil.replace(item_sub_name, "\\n", "\n"));
		element.setKey(resource_id, resource_url);
		if (mSelectedable) {
			selector.setVisibility(View.VISIBLE);
		} else {
			selector.setVisibility(View.GONE);
		}

		// Applies the current orientation once at startup; later rotations arrive through
		// onConfigurationChanged.
		boolean isportrait = (GraphicsUtil.getDisplayOrientation(this) == Configuration.ORIENTATION_PORTRAIT);
		resize(isportrait);
	}

	private void resize(boolean isportrait) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.setup_item_detail_name_layout);
		RelativeLayout element_layout = (RelativeLayout) findViewById(R.id.setup_item_full_detail_element_layout);
		LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) element_layout
				.getLayoutParams();
		// Portrait gives the preview a fixed strip 180dip tall and keeps the name block visible;
		// landscape lets the preview fill the screen and hides the name block.
		if (isportrait) {
			lp.width = LinearLayout.LayoutParams.FILL_PARENT;
			lp.height = GraphicsUtil.makeDipToPixel(this, 180);
			layout.setVisibility(View.VISIBLE);
		} else {
			lp.width = LinearLayout.LayoutParams.FILL_PARENT;
			lp.height = LinearLayout.LayoutParams.FILL_PARENT;
			layout.setVisibility(View.GONE);
		}
		element_layout.setLayoutParams(lp);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// A placeholder message; the real text is set in onPrepareDialog each time, because the
		// dialog built here is reused whenever its id is shown again.
		builder.setMessage(" ");

		switch (id) {
		case ALERT_ID_CLOSE:
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			break;
		case ALERT_ID_RESPONSE:
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Hands the launching intent back with RESULT_OK so the caller learns
							// the request went through, then closes this screen.
							Intent intent = getIntent();
							setResult(RESULT_OK, intent);
							finish();
						}
					});
			break;
		}
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Reads the text stored by showDialog(int, String); dialogs for these ids are expected to
		// be shown through that helper with a bundle.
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
		int id = v.getId();

		switch (id) {
		case R.id.setup_item_full_detail_selector:
			String ItemId = JSONUtil.getSafeString(mRespons, "item_id");
			String resource_id = JSONUtil.getSafeString(
					(JSONObject) mDatas.elementAt(0), "resource_id");
			// Sends the item's id together with the first resource's id.
			performSYST0023(ItemId, resource_id);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		switch (newConfig.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			resize(true);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			resize(false);
			break;
		// Any other orientation value falls back to the portrait layout.
		default:
			resize(true);
			break;
		}

	}

	@Override
	protected void notifyListenedTransaction(ProcessorProperty property,
			Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		if (!(transaction instanceof StandardJSONTransaction)) {
			return;
		}

		StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
		// Only SYST0023 replies are handled here; other transactions stop once the base class has
		// processed them.
		if (tr.CODE.equals("SYST0023")) {
			notifyListenedSYST0023(tr);
		}
	}

	private void performSYST0023(String item_id, String resource_id) {
		// The progress dialog stays up through both the SYST0023 reply and the MyInfo refresh that
		// follows; onMyInfoNotify or onMyInfoError hides it.
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0023");
		tr.put("item_id", item_id);
		tr.put("resource_id", resource_id);
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0023(StandardJSONTransaction tr) {
		mMessage = tr.MESSAGE;
		// The result dialog waits for this refresh to report back.
		mMyInfo.request();
	}

	public void onMyInfoError(ProcessorProperty property, TransactionException e) {
		hideProgressDialog();
		showErrorDialog(e);
	}

	/**
	 * Shows the message saved from the SYST0023 reply, now that the refresh has finished.
	 */
	public void onMyInfoNotify(StandardJSONTransaction tr) {
		hideProgressDialog();
		showDialog(ALERT_ID_RESPONSE, mMessage);

	}

}
