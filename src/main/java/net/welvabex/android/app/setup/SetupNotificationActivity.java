/*
 * Shows a paged list of notices and a reward panel with two buttons. onCreate requests the first
 * page through SYST0010 with an empty next key. Scrolling to the last row requests the next page
 * while the server still returns a key and no page request is pending. Each response is appended
 * to mNotice and passed to the adapter. A reward button opens an external view; the result sets
 * mActivityResult, and onResume sends REWD0000. Its response refreshes MyInfo, whose callback
 * re-reads the reward flags into the buttons.
 */
package net.welvabex.android.app.setup;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.setup.etc.SetupNotificationAdapter;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupNotificationActivity extends Base implements MyInfo.MyInfoListener {
	private static final String REWARD_FACEBOOK = "FACEBOOK_LIKE";
	private static final String REWARD_REVIEW = "STORE_REVIEW";
	/**
	 * Page size, sent as a string in the "count" parameter of every SYST0010 request.
	 */
	private static final String REQUEST_COUNT = "10";
	
	/**
	 * Key returned by the last SYST0010 response. It is empty before the first response and
	 * whenever the server returns no key, and the scroll listener only asks for more while it is
	 * non-empty.
	 */
	private String mNextKey = "";
	/**
	 * Blocks duplicate page requests while one is in flight; set in onScroll and cleared at the
	 * end of notifyListenedSYST0010.
	 */
	private boolean mNextOn = false;
	
	/**
	 * The stored notice date as it was on entry, kept in a static field so it outlives this
	 * activity instance.
	 */
	public static String sPrevNoticeDate = "";
	
	private ListView mListView;
	private SetupNotificationAdapter mAdapter;

	/**
	 * Holds JSONObject notices, each given a boolean "expand" key when it is added.
	 */
	public Vector<Object> mNotice = new Vector<Object>();
	
	private String mType = "";
	/**
	 * Set by onActivityResult and cleared by onPause, so onResume sees true only right after
	 * returning from a reward launch.
	 */
	private boolean mActivityResult = false;
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		public void onTitleClick(View view, int viewType, int type) {
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}
	};
	
	private SetupNotificationAdapter.OnHeaderClickListener mHeaderListener = new SetupNotificationAdapter.OnHeaderClickListener() {
		public void onHeaderClick(View view, int position) {
			SetupNotificationActivity.this.setCheck(position);			
		}
	};
	
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The last row is visible when first index plus visible count reaches the total, e.g.
			// 5 + 5 == 10.
			if ((firstVisibleItem + visibleItemCount == totalItemCount) && (mNextKey.length() > 0) && (mNextOn == false)) { 
				mNextOn = true;
				SetupNotificationActivity.this.performSYST0010(REQUEST_COUNT, mNextKey);
			}
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Captured before the first SYST0010 response replaces the stored date with the newest
		// notice's date.
		SetupNotificationActivity.sPrevNoticeDate = mStatus.getNoticeDate();
		
		setContentView(R.layout.activity_setup_notification);
		setUpView();
		
		// Hidden in notifyListenedSYST0010 only while mNextKey is still empty, that is for this
		// first page alone.
		showProgressDialog("");
		performSYST0010(REQUEST_COUNT, mNextKey);
	}
	
	
	public void onResume() {
		super.onResume();
		// onActivityResult runs before onResume on return, so each reward launch sends REWD0000
		// with the saved mType.
		if (mActivityResult == true) {
			performREWD0000(mType);
		}
	}
	
	public void onPause() {
		super.onPause();
		mActivityResult = false;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mActivityResult = true;
	}
	
	private void setUpView() {
		mMyInfo.setOnMyInfoListener(this);
		
		mNotice.removeAllElements();
		
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_notification_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);
		
		mAdapter = new SetupNotificationAdapter(this);
		
		mListView = (ListView) findViewById(R.id.notification_list);
		mListView.setAdapter(mAdapter);
		// A fully transparent selector, so tapped rows show no highlight.
		mListView.setSelector(new ColorDrawable(0));
		mListView.setOnScrollListener(mScrollListener);
		mAdapter.setOnHeaderClickListener(mHeaderListener);
		
		setReward();
	}
	
	private void setReward() {
		String facebook = mMyInfo.getFacebookLikeFlags();
		String review = mMyInfo.getStoreReviewFlags();
		
		Button facebookBtn = (Button) findViewById(R.id.notification_facebook_btn);
		Button reviewBtn = (Button) findViewById(R.id.notification_review_btn);
		
		View layout = findViewById(R.id.notification_reward_layout);
		
		// With both flags "1" the whole panel is hidden; otherwise any value other than "0", null
		// included, disables that button.
		if ("1".equals(facebook) && "1".equals(review)) {
			layout.setVisibility(View.GONE);
			return;
		}
		
		if ("0".equals(facebook)) {
			facebookBtn.setEnabled(true);
			facebookBtn.setTextColor(Color.WHITE);
		} else {
			facebookBtn.setEnabled(false);
			facebookBtn.setTextColor(Color.DKGRAY);
		}
		
		if ("0".equals(review)) {
			reviewBtn.setEnabled(true);
			reviewBtn.setTextColor(Color.WHITE);
		} else {
			reviewBtn.setEnabled(false);
			reviewBtn.setTextColor(Color.DKGRAY);
		}
	}
	
	private void onFacebook() {
		// Cleared before launch so that only this launch's result sets it again.
		mActivityResult = false;
		mType = REWARD_FACEBOOK;
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage"));
		// The request code is not checked in onActivityResult, so any result sets the flag.
		startActivityForResult(intent, 2);
	}
	
	private void onReview() {
		mActivityResult = false;
		mType = REWARD_REVIEW;
		
		String download_url = mStatus.getDownloadUrl();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(download_url));
		startActivityForResult(intent, 2);	
	}
	
	/**
	 * Dispatches by view id; ids other than the two reward buttons are ignored.
	 */
	public void onButtonClick(View view) {
		int id = view.getId();
		
		switch (id) {
		case R.id.notification_facebook_btn: 
			onFacebook();
			break;
			
		case R.id.notification_review_btn:
			onReview();
			break;
		}
	}
	
	/**
	 * Keeps at most one row expanded: the tapped row is toggled and every other row is collapsed.
	 * With rows 0 to 2 and row 1 open, tapping 2 opens 2 and closes 1; tapping 1 again closes all.
	 */
	private void setCheck(int position) {
		try {
			JSONObject object = (JSONObject) mNotice.elementAt(position);
			
			boolean expand;
			// getBoolean throws JSONException if the key is missing; notifyListenedSYST0010 adds
			// it to every notice.
			if (object.getBoolean("expand") == true) {
				expand = false;
			} else {
				expand = true;
			}
			
			JSONUtil.putSafe(object, "expand", expand);
			
			mNotice.set(position, object);
			
			// 이전 expand 상태 변경
			int count = mNotice.size();
			for (int i = 0; i < count; i++) {
				if (position != i) {
					object = (JSONObject) mNotice.elementAt(i);
					JSONUtil.putSafe(object, "expand", false);
					mNotice.set(i, object);
				}
			}
			
			mAdapter.setList(mNotice);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	protected void notifyListenedTransaction(ProcessorProperty context, Transaction tx) {
		super.notifyListenedTransaction(context, tx);

		if (tx instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction) tx;

			if (tr.CODE.equals("SYST0010")) {
				notifyListenedSYST0010(tr);
				
			} else if (tr.CODE.equals("REWD0000")) {
				notifyListenedREWD0000(tr);
			}
		}
	}

	private void performSYST0010(String count, String nextkey) {
		StandardJSONTransaction tr = new StandardJSONTransaction("SYST0010");
		tr.put("count", count);
		tr.put("nextkey", nextkey);
		performBLNoSecure(tr);
	}

	private void notifyListenedSYST0010(StandardJSONTransaction tr) {
		// An empty key means this response answers the first request, the only one shown with a
		// progress dialog.
		if (mNextKey.length() <= 0) {
			hideProgressDialog();
		}
		
		try {
			// Replaced by the response's key; an empty key stops further paging.
			mNextKey = tr.getString("nextkey");
			JSONArray notice_list = tr.getArray("notice_list");
			if (notice_list != null) {
				int count = notice_list.length();
				for (int i = 0; i < count; i++) {
					JSONObject object = (JSONObject) notice_list.get(i);
					// Each new notice starts collapsed; setCheck reads this key.
					object.put("expand", false);
					mNotice.add(object);
				}
			}
			
			// Element 0 is still the first notice of the first page, so every page response stores
			// the same date.
			if (mNotice.size() > 0) {
				JSONObject object = (JSONObject) mNotice.get(0);
				String notice_date = JSONUtil.getSafeString(object, "date");
				mStatus.setNoticeDate(notice_date);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Reset even after a JSONException so the next scroll can request again.
		mNextOn = false;
		mAdapter.setList(mNotice);
	}
	
	private void performREWD0000(String reward_type) {
		// Hidden by onMyInfoNotify or onMyInfoError once the MyInfo refresh that follows this
		// request ends.
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("REWD0000");
		tr.put("reward_type", reward_type);
		performBLNoSecure(tr);
	}

	private void notifyListenedREWD0000(StandardJSONTransaction tr) {
		// Refreshes MyInfo so onMyInfoNotify can re-read the reward flags through setReward.
		mMyInfo.request();
	}
	
	public void onMyInfoError(ProcessorProperty context, TransactionException ex) {
		hideProgressDialog();
	}

	public void onMyInfoNotify(StandardJSONTransaction tr) {
		hideProgressDialog();
		setReward();
	}
}
