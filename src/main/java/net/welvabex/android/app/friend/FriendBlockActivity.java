/*
 * Shows the user's blocked friends and lets each one be unblocked. On creation it sends FRND0000
 * with the BLOCK flag. The reply handler rebuilds mFriendBlockDatas from the returned JSON
 * entries, attaches an ElementView to each, sorts them by name and hands them to the adapter.
 * Tapping clear on a row stores that entry's user_id in mClearFriendId and sends FRND0007 with
 * action CLEAR. Its reply handler finds the entry by that id, inserts it into the SyncFriends
 * store, drops it from the list and updates the empty-list view. Both replies come back through
 * notifyListenedTransaction, which routes them by transaction code.
 */
package net.welvabex.android.app.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.friend.etc.FriendBlockAdapter;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.network.SyncFriends;
import net.welvabex.android.util.SortUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendBlockActivity extends Base {

	private ListView mListView;
	/**
	 * Holds the JSONObject rows shown in the list. The adapter's row index is used directly as an
	 * index into this vector, so both must keep the same order.
	 */
	private Vector<Object> mFriendBlockDatas = new Vector<Object>();

	private FriendBlockAdapter mAdapter;

	private SyncFriends mSync;

	/**
	 * Kept from sending FRND0007 until its reply, because the reply handler finds the row by this
	 * id rather than by position.
	 */
	private String mClearFriendId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSync = SyncFriends.getInstance(this);
		setContentView(R.layout.activity_friend_block);

		setUpView();
		// The request goes out after setUpView, so mAdapter already exists when the reply handler
		// calls setList.
		performFRND0000();
	}

	private void setUpView() {

		// 타이틀바 세팅
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		titlebar.setTitle(getString(R.string.friend_block_title), -1);
		titlebar.setOnTitleClickListener(mTitleClickListener);

		mListView = (ListView) findViewById(R.id.friend_block_list);
		mAdapter = new FriendBlockAdapter(this);
		mListView.setAdapter(mAdapter);

		mAdapter.setOnBlockClearListener(mClearListener);
	}


	//--------------------------------------------------------------------------------------------//
	// 타이틀바 클릭 리스너
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {

		@Override
		public void onTitleClick(View v, int leftOrRight, int type) {
			if (leftOrRight == TitleBar.TITLE_BAR_LEFT) {
				finish();
			}
		}
	};

	private FriendBlockAdapter.OnBlockClearListener mClearListener = new FriendBlockAdapter.OnBlockClearListener() {

		@Override
		public void onBlockClear(int index) {
			try {
				// The tapped row position is used as the vector index, which relies on the adapter
				// holding the list in the same order.
				JSONObject jobj = (JSONObject) mFriendBlockDatas.elementAt(index);

				// getString throws JSONException when user_id is missing, and then no request is
				// sent.
				mClearFriendId = jobj.getString("user_id");
				performFRND0007(mClearFriendId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	//--------------------------------------------------------------------------------------------//
	/* 전문 처리 */
	@Override
	protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);
		if (transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction) transaction;
			if (tr.CODE.equals("FRND0000")) {
				/**
				 * 차단친구 가져오기
				 */
				notifyListenedFRND0000(tr);
			} else if (tr.CODE.equals("FRND0007")) {
				/**
				 * 차단해지
				 */
				notifyListenedFRND0007(tr);
			}
		}
	}
	
	/* 차단친구 가져오기 */
	private void performFRND0000() {
		showProgressDialog("");

		StandardJSONTransaction tr = new StandardJSONTransaction("FRND0000");
		tr.put("flags", "BLOCK");

		performBLNoSecure(tr);
	}

	private void notifyListenedFRND0000(StandardJSONTransaction tr) {
		hideProgressDialog();

		// The list is cleared before parsing. A reply with no friend_list returns below and skips
		// the sort, setList and empty-view update.
		mFriendBlockDatas.removeAllElements();

		try {
			JSONArray jarr = tr.getArray("friend_list");
			if (jarr == null) {
				return;
			}

			int size = jarr.length();
			JSONObject jobj = null;

			for (int i = 0; i < size; i++) {
				jobj = jarr.getJSONObject(i);
				String key = JSONUtil.getSafeString(jobj, "expression_id");
				String url = JSONUtil.getSafeString(jobj, "expression_url");
				ElementView view = new ElementView(this);
				// Each entry gets its own ElementView keyed by expression_id and expression_url,
				// stored in the entry under "view".
				view.setKey(key, url);
				JSONUtil.putSafe(jobj, "view", view);
				mFriendBlockDatas.addElement(jobj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// SortUtil orders the vector using each entry's "name" field before it is shown.
		SortUtil.sort(mFriendBlockDatas, "name");

		mAdapter.setList(mFriendBlockDatas);

		// The "no list" placeholder is shown only when the list is empty.
		if (mFriendBlockDatas.size() > 0) {
			findViewById(R.id.friend_block_list_nolist).setVisibility(View.GONE);
		} else {
			findViewById(R.id.friend_block_list_nolist).setVisibility(View.VISIBLE);
		}
	}


	/* 차단해지 */
	private void performFRND0007(String friend_user_id) {
		showProgressDialog("");

		StandardJSONTransaction tr = new StandardJSONTransaction("FRND0007");
		tr.put("friend_user_id", friend_user_id);
		tr.put("action", "CLEAR");
		performBLNoSecure(tr);
	}

	private void notifyListenedFRND0007(StandardJSONTransaction tr) {
		hideProgressDialog();

		try {
			// Taking the size once is enough, because the loop returns as soon as it removes a
			// row.
			int size = mFriendBlockDatas.size();
			JSONObject jobj = null;

			for (int i = 0; i < size; i++) {
				jobj = (JSONObject) mFriendBlockDatas.elementAt(i);

				String user_id = jobj.getString("user_id");
				// The row is matched on the id saved when clear was tapped, not on the tapped
				// index.
				if (user_id.equals(mClearFriendId) == true) {
					// The unblocked entry is converted by makeJsonToData and written to the
					// SyncFriends store before it leaves this list.
					mSync.insert(SyncFriends.makeJsonToData(jobj));
					mFriendBlockDatas.removeElementAt(i);
					mAdapter.setList(mFriendBlockDatas);
					
					if(mFriendBlockDatas.size() > 0) {
						findViewById(R.id.friend_block_list_nolist).setVisibility(View.GONE);
					} else {
						findViewById(R.id.friend_block_list_nolist).setVisibility(View.VISIBLE);
					}
					// Only the first match is handled. If nothing matches, the list stays as it is
					// and only the progress dialog is hidden.
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
