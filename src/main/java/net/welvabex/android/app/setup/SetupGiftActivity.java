/*
 * Lists received gift mail in pages of twenty and lets the user open each item. The first MAIL0000
 * request goes out with an empty next key. Each reply appends its items to mDatas, attaches an
 * ElementBgView built from the sender fields to each item, and stores the key for the following
 * page. Scrolling to the bottom asks for another page while a key remains, with mNextOn blocking a
 * second request until the reply lands. Returning OK from the detail screen sets that item's
 * accept_flags to "0".
 */
package net.welvabex.android.app.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.setup.etc.SetupGiftAdapter;
import net.welvabex.android.app.widget.ElementBgView;
import net.welvabex.android.app.widget.TitleBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupGiftActivity extends Base {
	/**
	 * Page size, sent as a string in every MAIL0000 request.
	 */
	private static final String REQUEST_COUNT = "20";

	private ListView mListView;
	private SetupGiftAdapter mAdapter;

	// nextkey변수
	private String mNextKey = "";
	// next동작여부 변수
	private boolean mNextOn = false;
	// mail list 담을 변수
	private Vector<Object> mDatas = new Vector<Object>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup_gift);

		setUpView();

		// 처음 로딩시 nextkey가 없는 값으로 호출에 대한 리스트 요청
		showProgressDialog("");
		// mNextKey is still empty here, which is how notifyListenedMAIL0000 knows this is the
		// first load and hides the progress dialog.
		performMAIL0000(REQUEST_COUNT, mNextKey);
	}

	private void setUpView() {
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.setup_gift_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);

		mAdapter = new SetupGiftAdapter(this);

		mListView = (ListView) findViewById(R.id.setup_gift_listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
		mListView.setOnScrollListener(mScrollListener);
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

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes mDatas directly, the same list that is given to the adapter.
			JSONObject object = (JSONObject) mDatas.elementAt(position);

			final Intent intent = new Intent(SetupGiftActivity.this, SetupGiftDetailActivity.class);
			intent.putExtra("data", object.toString());
			// The position goes out with the data so the detail screen can hand it back in its
			// result.
			intent.putExtra("position", position);
			startActivityForResult(intent, 0);

		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Request code 0 is the detail screen. On RESULT_OK, the returned position picks the
			// item whose accept_flags is set to "0", and then the adapter is given the list again.
			case 0: {
				Bundle extras = data.getExtras();
				int position = extras.getInt("position");

				JSONObject object = (JSONObject) mDatas.elementAt(position);
				JSONUtil.putSafe(object, "accept_flags", "0");

				mDatas.setElementAt(object, position);
				mAdapter.setList(mDatas);
			}
				break;
			}
		}
	}

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// 리스트를 끝까지 스크롤하였는지 체크
			if ((firstVisibleItem + visibleItemCount == totalItemCount)) {
				// REQUEST_COUNT개수 이후 데이터를 요청하기 위한 nextkey가 있는지 체크
				if (mNextKey.length() > 0) {
					// This runs only when the last row is visible; for example, first row 14 with
					// 6 visible out of 20 gives 14 + 6 = 20. mNextOn is set before the request and
					// cleared when the reply is handled, so the many onScroll calls at the bottom
					// send only one request per page.
					if (mNextOn == false) {
						mNextOn = true;
						performMAIL0000(REQUEST_COUNT, mNextKey);
					}
				}
			}
		}
	};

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

			if (tr.CODE.equals("MAIL0000")) {
				notifyListenedMAIL0000(tr);
			}

		}
	}

	/**
	 * 받은 메세지 목록 요청
	 * 
	 * @param count
	 *            : 요청 개수
	 * @param nextkey
	 */
	private void performMAIL0000(String count, String nextkey) {
		// An empty nextkey asks for the first page; otherwise it carries the key from the previous
		// reply.
		StandardJSONTransaction tr = new StandardJSONTransaction("MAIL0000");
		tr.put("count", count);
		tr.put("nextkey", nextkey);
		performBLNoSecure(tr);
	}

	private void notifyListenedMAIL0000(StandardJSONTransaction tr) {
		// Checked before mNextKey is overwritten. Only the first load showed a progress dialog, so
		// only its reply hides it.
		if (mNextKey.length() <= 0) {
			hideProgressDialog();
		}

		try {
			// The key the server returns decides whether scrolling to the end can load more; an
			// empty key stops paging.
			mNextKey = tr.getString("nextkey");
			JSONArray mail_list = tr.getArray("mail_list");
			// A reply with no mail_list is treated as an empty page.
			if (mail_list == null) {
				mail_list = new JSONArray();
			}
			int count = mail_list.length();
			JSONObject object = null;
			String key = null;
			String url = null;
			for (int i = 0; i < count; i++) {
				object = mail_list.getJSONObject(i);

				key = JSONUtil.getSafeString(object, "sender_expression_id");
				url = JSONUtil.getSafeString(object, "sender_expression_url");
				ElementBgView view = new ElementBgView(this);
				view.setKey(key, url);

				// The view is stored inside the item's JSON so that the adapter can take it from
				// there.
				JSONUtil.putSafe(object, "view", view);
				mDatas.addElement(object);
			}

		} catch (JSONException e) {
			// Items appended before the exception stay in mDatas, and the list is still refreshed
			// below.
			e.printStackTrace();
		}
		// next동작 여부를 해지
		mNextOn = false;

		// The whole accumulated list is passed each time, not just the new page.
		mAdapter.setList(mDatas);

		// The empty-state view replaces the list only when no page so far has returned any item.
		if (mDatas.size() == 0) {
			findViewById(R.id.setup_gift_list_nolist).setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			findViewById(R.id.setup_gift_list_nolist).setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

}
