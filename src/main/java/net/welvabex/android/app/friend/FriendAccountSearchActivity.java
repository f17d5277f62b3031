/*
 * Lets the user look up another account by its account string and add it as a friend through two
 * server transactions. Pressing the right title button while it shows the find label sends
 * FRND0005. The reply fills mFriend and, unless the account is already a friend, swaps the search
 * layout for an addition layout whose right button shows the add label. Pressing that button sends
 * FRND0003 with mFriend's user id; its reply stores mFriend through SyncFriends, re-requests
 * mMyInfo and shows a dialog whose OK closes the screen.
 */
package net.welvabex.android.app.friend;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.ElementBgView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.network.SyncFriends;
import net.welvabex.android.util.DataUtil;

import org.json.JSONObject;

/**
 * 친구 계정 검색
 */
public class FriendAccountSearchActivity extends Base{
	
	/**
	 * onCreateDialog chooses the OK behaviour by these ids: the first only dismisses, the second
	 * finishes the activity.
	 */
	private static final int ALERT_ID_CLOSE			= 0x03000;
	private static final int ALERT_ID_ADD_FRIEND	= 0x03001;
	
	private TitleBar mTitlebar;
	private View mSearchLayout;
	private View mAdditionLayout;
	private SyncFriends mSync;
	/**
	 * Set from the body of the most recent FRND0005 reply; performFRND0003 reads its user_id, so a
	 * search reply must arrive before the add button is pressed.
	 */
	private DataUtil.FriendData mFriend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSync = SyncFriends.getInstance(this);
		setContentView(R.layout.activity_friend_account_search);
		setUpView();
	}

	private void setUpView() {
		mTitlebar = (TitleBar)findViewById(R.id.title_bar);
		mTitlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		mTitlebar.setTitle(getString(R.string.friend_search_title), -1);
		mTitlebar.setRight(TitleBar.TITLE_BAR_BUTTON_BLUE_TYPE, getString(R.string.common_button_find), -1);
		// The find button starts dimmed because the edit box starts empty; mEditChangeListener
		// changes this as text is typed.
		mTitlebar.setRightDim(true);
		mTitlebar.setOnTitleClickListener(mTitleClickListener);
		mSearchLayout = findViewById(R.id.friend_account_search_layout);
		((EditText)findViewById(R.id.friend_account_search_edit)).addTextChangedListener(mEditChangeListener);
		mAdditionLayout = findViewById(R.id.friend_account_addition_layout);
	}

	/**
	 * 계정 등록 여부
	 * 비활성화시 등록 화면으로 전환
	 * 
	 * @param enable
	 */
	private void setSearchEnable(boolean enable) {
		if(enable) {
			mSearchLayout.setVisibility(View.VISIBLE);
			mAdditionLayout.setVisibility(View.GONE);
			mTitlebar.setRight(TitleBar.TITLE_BAR_BUTTON_BLUE_TYPE, getString(R.string.common_button_find), -1);
		} else {
			mSearchLayout.setVisibility(View.GONE);
			mAdditionLayout.setVisibility(View.VISIBLE);
			mTitlebar.setRight(TitleBar.TITLE_BAR_BUTTON_BLUE_TYPE, getString(R.string.common_button_add), -1);
		}
	}

	private void setItemView(String key, String url) {
		ElementBgView element = (ElementBgView)findViewById(R.id.friend_account_element);
		element.setKey(key, url);
	}

	private void setInfo(String name, String memo) {
		((TextView)findViewById(R.id.friend_account_addition_name)).setText(name);
		// The memo line is shown only for a non-empty memo, but its text is set in both cases, so
		// an empty memo replaces any earlier one.
		if(memo != null && memo.length() > 0) {
			((TextView)findViewById(R.id.friend_account_addition_memo)).setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.friend_account_addition_memo)).setVisibility(View.GONE);
		}
		((TextView)findViewById(R.id.friend_account_addition_memo)).setText(memo);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// A placeholder message is set here because each showing gets its real text from the
		// Bundle in onPrepareDialog.
		builder.setMessage(" ");
		switch(id) {
		case ALERT_ID_CLOSE:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			break;
		case ALERT_ID_ADD_FRIEND:
			builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			break;
		}
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// args is the Bundle built by showDialog(int, String), which every call in this class
		// uses.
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
	 * 타이틀이벤트 리스너
	 */
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {

		@Override
		public void onTitleClick(View v, int position, int type) {
			if(position == TitleBar.TITLE_BAR_LEFT) {
				if(mAdditionLayout.getVisibility() == View.VISIBLE) {
					setSearchEnable(true);
				} else {
					finish();
				}
			} else if(position == TitleBar.TITLE_BAR_RIGHT) {
				// The button's label, not the type argument, decides the action: the find label
				// starts a search, and any other label, such as the add label set by
				// setSearchEnable(false), sends the add request.
				String token = ((Button)v).getText().toString();
				if(token.equals(getString(R.string.common_button_find))) {
					String friend_account = ((EditText)findViewById(R.id.friend_account_search_edit)).getText().toString();
					// An empty account shows the hint text in a dismiss-only dialog and sends
					// nothing.
					if(friend_account.length() <= 0) {
						showDialog(ALERT_ID_CLOSE, getString(R.string.friend_search_account_hint));
					} else {
						performFRND0005(friend_account);
					}
				} else {
					performFRND0003();
				}
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		if(mAdditionLayout.getVisibility() == View.VISIBLE) {
			setSearchEnable(true);
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void notifyListenedTransaction(ProcessorProperty stateCode, Transaction tr) {
		super.notifyListenedTransaction(stateCode, tr);
		// The base class handles the transaction first; only FRND0005 and FRND0003 are dispatched
		// here, and other codes are ignored.
		if(tr instanceof StandardJSONTransaction) {
			StandardJSONTransaction sjt = (StandardJSONTransaction)tr;
			if(sjt.CODE.equals("FRND0005")) {
				notifyListenedFRND0005(sjt);
			} else if(sjt.CODE.equals("FRND0003")) {
				notifyListenedFRND0003(sjt);
			}
		}
	}
	

	/**
	 * 계정 유효성 검사
	 * 
	 * @param friend_account
	 */
	private void performFRND0005(String friend_account) {
		// The progress dialog shown here is hidden in notifyListenedFRND0005.
		showProgressDialog("");
		StandardJSONTransaction tr = new StandardJSONTransaction("FRND0005");
		tr.put("friend_account", friend_account);
		performBLNoSecure(tr);
	}
	
	/**
	 * 계정 유효성 응답처리
	 * 
	 * @param tr
	 */
	private void notifyListenedFRND0005(StandardJSONTransaction tr) {
		hideProgressDialog();
		JSONObject jJson = tr.getBody();
		// mFriend is replaced on every reply, including when the account is already a friend.
		mFriend = SyncFriends.makeJsonToData(jJson);
		
		// An already_friend value of "1" keeps the search layout and only shows a notice; any
		// other value fills the addition layout with the returned name, memo and expression, then
		// switches to it.
		if(tr.getString("already_friend").equals("1")) {
			showDialog(ALERT_ID_CLOSE, getString(R.string.friend_search_alert_already_friend));
		} else {
			String name = tr.getString("name");
			String memo = tr.getString("memo");
			String expression_id = tr.getString("expression_id");
			String expression_url = tr.getString("expression_url");
			
			setInfo(name, memo);
			setItemView(expression_id, expression_url);
			setSearchEnable(false);
		}
	}
	
	/**
	 * 친구 등록 요청
	 */
	private void performFRND0003() {
		showProgressDialog("");
		String friend_user_id = mFriend.user_id;
		
		StandardJSONTransaction tr = new StandardJSONTransaction("FRND0003");
		tr.put("friend_user_id", friend_user_id);
		tr.put("type", "ID_SEARCH");
		performBLNoSecure(tr);
	}
	
	/**
	 * 친구 등록 응답처리
	 * 
	 * @param tr
	 */
	private void notifyListenedFRND0003(StandardJSONTransaction tr) {
		hideProgressDialog();
		// The friend is inserted into the local store and the user's own info is re-requested
		// before the server message appears; that dialog's OK then finishes the activity.
		mSync.insert(mFriend);
		mMyInfo.request();
		showDialog(ALERT_ID_ADD_FRIEND, tr.MESSAGE);
	}

	/**
	 * 친구 정보 등록시 글자 입력여부에 따른 엑션 설정 처리
	 */
	private TextWatcher mEditChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The edit box's text is read here instead of s; an empty box dims the right button
			// and any text undims it.
			String text = ((EditText)findViewById(R.id.friend_account_search_edit)).getText().toString();
			if(text.length() <= 0) {
				mTitlebar.setRightDim(true);
			} else {
				mTitlebar.setRightDim(false);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
