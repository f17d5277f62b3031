/*
 * Shows the user's friend list with their own row on top, filters it as the search box changes,
 * and lets friends be removed in an edit mode. On resume the screen registers as SyncFriends'
 * listener and queries the local store, syncing first when allowed. endQueryFriends passes the
 * stored friends to setFriend, which copies, counts and sorts them into mOriginalData. search()
 * rebuilds mUnOriginalData from the matching friends, puts the user's own row at index 0 and hands
 * it to the adapter, so list positions are one more than the matching friend's index. Deleting
 * sends FRND0007 and, on reply, drops the friend and rebuilds the list.
 */
package net.welvabex.android.app.friend;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.ProfileActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.app.friend.etc.FriendActivityAdapter;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.app.widget.ProfilePopupView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.network.SyncFriends;
import net.welvabex.android.util.DataUtil;
import net.welvabex.android.util.SortUtil;
import net.welvabex.android.util.SoundSearcher;

/**
 * 친구리스트
 */
public class FriendActivity extends Base implements SyncFriends.SyncListener{

	/** 알림창 오픈 아이디 값 */
	private static final int ALERT_ID_CLOSE			= 0x03000;
	/** 동기화 매니저 클래스 */
	private SyncFriends mSync;
	/** 타이틀 바 */
	private TitleBar mTitleBar;
	/** 친구 검색 에디터 */
	private EditText mSearchView;
	/** 친구 리스트 */
	private ListView mFriendListView;
	/** 어탭터 */
	private FriendActivityAdapter mAdapter;
	/** 원본 데이터 */
	private Vector<Object> mOriginalData		= new Vector<Object>();
	/** 검색된 비원본 데이터 */
	private Vector<Object> mUnOriginalData	= new Vector<Object>();
	/** 편집 모드에서 리스트 클릭 처리 여부 */
	private boolean mTouchMode;
	/** 삭제할 사용자 아이디 */
	private String mDeleteUerId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSync = SyncFriends.getInstance(this);
		setContentView(R.layout.activity_friend);
		setUpView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume starts outside edit mode, whatever state the screen was left in.
		setEditEnable(false);

		// The listener is registered before query so endQueryFriends reaches this screen; onPause
		// pairs it with terminate(this).
		mSync.setSyncListener(this);
		mSync.query();

		// A sync starts only when auto sync is on in mStatus, SyncFriends reports sync as possible
		// and none is running; endSyncFriends then queries again to reload the list.
		if(mStatus.getAutoSync() && mSync.isSyncEnable() && !mSync.isSyncing()) {
			mSync.sync();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mSync.terminate(this);
	}

	private void setUpView() {
		mTitleBar = (TitleBar)findViewById(R.id.title_bar);
		mTitleBar.setBackgroundType(TitleBar.TITLE_BAR_BACKGROUND_TRANSPARENT_TYPE);
		mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_EDIT_TYPE, getString(R.string.friend_list_btn_edit), -1);
		mTitleBar.setTitle("", Color.BLACK);
		mTitleBar.setRight(TitleBar.TITLE_BAR_BUTTON_FRIEND_ADMIN_TYPE, "", -1);
		mTitleBar.setOnTitleClickListener(mTitleClickListener);

		mSearchView = (EditText) findViewById(R.id.friend_search_bar);
		mSearchView.addTextChangedListener(onSearchListener);

		mFriendListView = (ListView)findViewById(R.id.friend_listview);
		mAdapter = new FriendActivityAdapter(this);
		mAdapter.setOnDeleteListener(mDeleteListener);
		mFriendListView.setAdapter(mAdapter);
		mFriendListView.setOnItemClickListener(onFriendClickListener);
		mFriendListView.setOnItemLongClickListener(onItemLongClickListener);

		// mTouchMode starts true so clicks are handled normally; a long press sets it false so
		// that the click following it is ignored once.
		mTouchMode = true;
	}

	/**
	 * Example: 12 friends give the list title, " (12", the count text and ")". Only mOriginalData
	 * is counted, so the user's own row is left out.
	 */
	private void setTitleText(int size) {
		String title = getString(R.string.friend_list_title) + " (";
		title += String.valueOf(size);
		title += getString(R.string.friend_text_count) + ")";
		mTitleBar.setTitle(title, Color.BLACK);
	}

	/**
	 * mOriginalData gets its own copy of the element references, so removals from it leave data
	 * unchanged; the count is shown before sorting, and the name order set here is the order
	 * search keeps.
	 */
	private void setFriend(Vector<DataUtil.FriendData> data) {
		mOriginalData.removeAllElements();
		for(int i = 0; i < data.size(); i++) {
			DataUtil.FriendData fData = data.get(i);
			mOriginalData.addElement(fData);
		}
		setTitleText(mOriginalData.size());
		SortUtil.sortFriendsByName(mOriginalData, "name");
		search();
		setEditEnable(false);
	}

	private void search() {
		// searchData must run first, because addMyInfo prepends to the vector that searchData has
		// just cleared and refilled; refresh then passes the result to the adapter.
		searchData();
		addMyInfo();
		refresh();
	}

	private void searchData() {
		// Both the search text and each name are lower-cased before SoundSearcher compares them,
		// so letter case does not affect a match.
		String searchText = mSearchView.getText().toString().toLowerCase();
		mUnOriginalData.removeAllElements();
		// With an empty search box every friend is kept in sorted order; otherwise only names that
		// SoundSearcher.matchString accepts are kept.
		if(searchText.length() <= 0) {
			for(int i = 0; i < mOriginalData.size(); i++) {
				DataUtil.FriendData fData = addElement(i);
				mUnOriginalData.addElement(fData);
			}
		} else {
			for(int i = 0; i < mOriginalData.size(); i++) {
				DataUtil.FriendData fData = ((DataUtil.FriendData)mOriginalData.elementAt(i));
				String name = fData.name.toLowerCase();
				
				boolean match = SoundSearcher.matchString(name, searchText);
				if(match) {
					fData = addElement(i);
					mUnOriginalData.addElement(fData);
				}
			}
		}
		
		// The empty view depends only on the matching friends, checked before addMyInfo adds the
		// user's row, so it can appear while the list still holds that row.
		if(mUnOriginalData.size() <= 0) {
			((ScrollView)findViewById(R.id.friend_list_nolist)).setVisibility(View.VISIBLE);
		} else {
			((ScrollView)findViewById(R.id.friend_list_nolist)).setVisibility(View.GONE);
		}
		
	}

	private void addMyInfo() {
		DataUtil.FriendData data = new DataUtil.FriendData();

		data.account = mMyInfo.getAccount();
		data.name = mMyInfo.getName();
		data.memo = mMyInfo.getMemo();
		data.equip_item_id = mMyInfo.getEquipItemId();
		data.expression_id = mMyInfo.getExpressionId();
		data.expression_url = mMyInfo.getExpressionUrl();
		data.ink = mMyInfo.getInk();
		data.cash = mMyInfo.getCash();

		ElementView element = new ElementView(this);
		element.setKey(data.expression_id, data.expression_url);
		data.view = element;

		// Index 0 puts the user's own row at the head of the list; onFriendClickListener treats
		// position 0 as this row.
		mUnOriginalData.add(0, data);
	}

	private void refresh() {
		mAdapter.setList(mUnOriginalData);
	}

	/**
	 * Returns the same FriendData object held in mOriginalData after attaching a new ElementView
	 * for its expression, so every search replaces the views of the friends it keeps.
	 */
	private DataUtil.FriendData addElement(int position) {
		DataUtil.FriendData fData = ((DataUtil.FriendData)mOriginalData.elementAt(position));
		String expressionId = fData.expression_id;
		String expressionUrl = fData.expression_url;
		ElementView element = new ElementView(this);
		element.setKey(expressionId, expressionUrl);
		fData.view = element;
		return fData;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getParent());
		builder.setMessage(" ");
		switch(id) {
		case ALERT_ID_CLOSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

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
		((CustomDialog)dialog).setMessage(message);
		super.onPrepareDialog(id, dialog, args);
	}

	private void showDialog(int id, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", message);
		showDialog(id, bundle);
	}

	/**
	 * The left button's type is what mTitleClickListener reads to toggle the mode back. With no
	 * friends the left button is dimmed in either mode.
	 */
	private void setEditEnable(boolean enable) {
		if(enable) {
			mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_COMPLETE_TYPE, getString(R.string.friend_list_btn_completion), -1);
			mAdapter.setEditEnable(true);
		} else {
			mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_EDIT_TYPE, getString(R.string.friend_list_btn_edit), -1);
			mAdapter.setEditEnable(false);
		}

		if(mOriginalData.size() == 0) {
			mTitleBar.setLeftDim(true);
		} else {
			mTitleBar.setLeftDim(false);
		}
	}

	/**
	 * 타이틀이벤트 리스너
	 */
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View v, int position, int type) {
			if(position == TitleBar.TITLE_BAR_LEFT) {
				// With no friends a left press never enters edit mode; it only resets the normal
				// state.
				if(mOriginalData.size() == 0) {
					setEditEnable(false);
					return;
				}
				// TITLE_BAR_BUTTON_EDIT_TYPE is the "edit" button set by setEditEnable(false); the
				// "completion" button has TITLE_BAR_BUTTON_COMPLETE_TYPE and leaves edit mode.
				if(type == TitleBar.TITLE_BAR_BUTTON_EDIT_TYPE) {
					setEditEnable(true);
				} else {
					setEditEnable(false);
				}
			} else if(position == TitleBar.TITLE_BAR_RIGHT) {
				Intent intent = new Intent(FriendActivity.this, FriendManagerActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * 에디트 텍스트 검색 리스너
	 */
	private TextWatcher onSearchListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			search();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * 리스트 클릭
	 */
	private AdapterView.OnItemClickListener onFriendClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			// In edit mode a click only closes the open delete control, except the click right
			// after a long press, which mTouchMode causes to be skipped once.
			boolean isEnable = mAdapter.getEditEnable();
			if(isEnable) {
				if(!mTouchMode) {
					mTouchMode = true;
					return;
				}
				mAdapter.setDeletePosition(-1);
			} else {
				Intent intent = new Intent(FriendActivity.this, ProfileActivity.class);
				// Position 0 is the user's own row from addMyInfo; other positions index
				// mUnOriginalData directly, the same vector given to the adapter.
				if(position == 0) {
					intent.putExtra("type", ProfilePopupView.TYPE_MY_PROFILE);
				} else {
					DataUtil.FriendData object = (DataUtil.FriendData)mUnOriginalData.elementAt(position);
					intent.putExtra("type", ProfilePopupView.TYPE_OTHER_PROFILE);
					intent.putExtra("phone_keyword", object.phone_keyword);
					intent.putExtra("user_id", object.user_id);
					intent.putExtra("account", object.account);
					intent.putExtra("name", object.name);
					intent.putExtra("memo", object.memo);
					intent.putExtra("equip_item_id", object.equip_item_id);
					intent.putExtra("expression_id", object.expression_id);
					intent.putExtra("expression_url", object.expression_url);
				}
				startActivity(intent);
			}
			mTouchMode = true;
		}
	};
	
	/**
	 * 리스트 롱클릭 시 편집 모드 전환
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// A long press outside edit mode enters it with the pressed row's delete control open;
			// returning false lets the ordinary click fire too, and mTouchMode false makes the
			// click listener ignore it.
			boolean isEnable = mAdapter.getEditEnable();
			if(!isEnable) {
				mTouchMode = false;
				setEditEnable(true);
				mAdapter.setDeletePosition(position);
			}
			return false;
		}
	};
	
	/**
	 * 삭제 클릭
	 */
	private FriendActivityAdapter.OnDeleteListener mDeleteListener = new FriendActivityAdapter.OnDeleteListener() {

		@Override
		public void onDelete(int position) {
			// position indexes mUnOriginalData; the user id is kept so the reply handler can find
			// the same friend in mOriginalData.
			mDeleteUerId = ((DataUtil.FriendData)mUnOriginalData.get(position)).user_id;
			performFRND0007(mDeleteUerId);
		}

		@Override
		public void onVisibleDelete(int position) {
			boolean isEnable = mAdapter.getEditEnable();
			if(isEnable) {
				// Pressing the open row again closes it with -1; pressing another row moves the
				// control there, since the adapter holds a single delete position.
				int delete = mAdapter.getDeletePosition();
				if(delete == position) {
					mAdapter.setDeletePosition(-1);
				} else {
					mAdapter.setDeletePosition(position);
				}
			}
		}
	};

	/**
	 * TR 응답처리
	 */
	@Override
	protected void notifyListenedTransaction(ProcessorProperty stateCode, Transaction tr) {
		super.notifyListenedTransaction(stateCode, tr);
		if(tr instanceof StandardJSONTransaction) {
			StandardJSONTransaction sjt = (StandardJSONTransaction)tr;
			if(sjt.CODE.equals("FRND0007")) {
				notifyListenedFRND0007(sjt);
			}
		}
	}

	/**
	 * 친구 삭제 요청
	 * 
	 * @param friend_user_id
	 */
	private void performFRND0007(String friend_user_id) {
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("FRND0007");
		tr.put("friend_user_id", friend_user_id);
		tr.put("action", "BLOCK");
		performBLNoSecure(tr);
	}
	
	/**
	 * 친구 삭제 응답처리
	 * 
	 * @param tr
	 */
	private void notifyListenedFRND0007(StandardJSONTransaction tr) {
		hideProgressDialog();
		// The friend is found by the user id saved in onDelete, because list positions include the
		// user's own row and follow the current filter.
		int size = mOriginalData.size();
		for(int i = 0; i < size; i++) {
			DataUtil.FriendData data = (DataUtil.FriendData)mOriginalData.get(i);
			String user_id = data.user_id;
			if(user_id.equals(mDeleteUerId)) {
				mSync.delete(data);
				// The loop breaks right after removing by index, so it never reads past the
				// shortened vector; if no user id matches, nothing is removed and only the message
				// is shown.
				mOriginalData.remove(i);
				search();
				
				mAdapter.setDeletePosition(-1);
				setTitleText(mOriginalData.size());
				break;
			}
		}
		showDialog(ALERT_ID_CLOSE, tr.MESSAGE);
	}

	/**
	 * 동기화 리스너
	 */
	@Override
	public void endSyncFriends(SyncFriends sync) {
		// After a sync the local store is queried again, and endQueryFriends reloads the list.
		mSync.query();
	}

	@Override
	public void endQueryFriends(SyncFriends sync) {
		// sync.mClientFriends is read directly; setFriend copies its elements into mOriginalData.
		setFriend(sync.mClientFriends);
	}

	@Override
	public void faile(SyncFriends sync) {
	}
}
