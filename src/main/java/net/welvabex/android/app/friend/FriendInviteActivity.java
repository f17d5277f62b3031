/*
 * Lets the user pick one phone contact and opens the messaging app with an invitation for them.
 * onCreate builds the fixed invitation text from the download URL and the user's recommend code,
 * then starts an asynchronous contacts query. QueryHandler fills mFriendDatas with one map per
 * distinct converted number and passes it to the adapter. Tapping a row sets the adapter's single
 * checked position, which dims or enables the title bar's complete button. Pressing that button
 * validates the choice, and sendSMS sends ACTION_SENDTO to the checked number, with the typed text
 * appended to the message.
 */
package net.welvabex.android.app.friend;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Vector;

import net.welvabex.android.app.Base;
import net.welvabex.android.app.R;
import net.welvabex.android.app.friend.etc.FriendInviteAdapter;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.util.StringUtil;

public class FriendInviteActivity extends Base {

	/**
	 * All three alert ids share the same OK-only dialog. Its text is filled in by onPrepareDialog.
	 */
	private static final int ALERT_ID_SEND_MESSAGE_ERROR = 0x4001;
	private static final int ALERT_ID_SELECT_ERROR = 0x4002;
	private static final int ALERT_ID_RESPONSE = 0x4003;

	private QueryHandler mQueryHandler;
	
	private TitleBar mTitleBar;
	private ListView mListView;
	private FriendInviteAdapter mAdapter;

	private EditText mSendEdit;
	private Vector<Object> mFriendDatas = new Vector<Object>();

	/**
	 * These indexes follow the projection order in startQuery: NUMBER first, then DISPLAY_NAME.
	 */
	private static final int CURSOR_PHONE_NUMBER_POSITION = 0;
	private static final int CURSOR_DISPLAY_NAME_POSITION = 1;
	/**
	 * Used as a set of the converted numbers already added by the current query.
	 */
	private HashMap<String, String> mPhones = new HashMap<String, String>();

	private String mSendMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built once from the invite text, the download URL, the recommend-code label and the code
		// in brackets. onInvite appends the user's typed text after it.
		mSendMessage = getString(R.string.friend_invite_send_message) + mStatus.getDownloadUrl() + getString(R.string.setup_profile_recommend_code_title) + "[" + mMyInfo.getRecommendCode() + "]";

		mQueryHandler = new QueryHandler(getContentResolver());
		// The query starts before setUpView creates mAdapter. This works because AsyncQueryHandler
		// delivers onQueryComplete on this thread's looper, which cannot happen until onCreate
		// returns.
		startQuery();

		setContentView(R.layout.activity_friend_invite);

		setUpView();
	}

	private void setUpView() {

		// 타이틀바 세팅
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		mTitleBar.setTitle(getString(R.string.friend_invite_title), -1);
		mTitleBar.setRight(TitleBar.TITLE_BAR_BUTTON_BLUE_TYPE, getString(R.string.common_button_complete), -1);
		// The button stays dimmed until a contact row is checked.
		mTitleBar.setRightDim(true);
		mTitleBar.setOnTitleClickListener(mTitleClickListener);

		mSendEdit = (EditText) findViewById(R.id.friend_invite_send_message_edit);
		
		mListView = (ListView) findViewById(R.id.friend_invite_list);
		mAdapter = new FriendInviteAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
	}

	private void startQuery() {
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
		String selection = null;
		// Results are sorted by display name ascending, so when one number appears more than once,
		// the name that sorts first is kept.
		String orderBy = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

		// Token 0 is the value onQueryComplete checks before it reads the cursor.
		mQueryHandler.startQuery(0, null, uri, projection, selection, null, orderBy);
	}

	private class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			// Both collections are cleared so that a repeated query rebuilds the list from
			// scratch.
			mFriendDatas.removeAllElements();
			mPhones.clear();

			if (token == 0) {
				while (cursor.moveToNext()) {
					String name = cursor.getString(CURSOR_DISPLAY_NAME_POSITION);
					// Numbers are compared after StringUtil.convNumberString, so rows that convert
					// to the same string count as one contact.
					String phone_number = StringUtil.convNumberString(cursor.getString(CURSOR_PHONE_NUMBER_POSITION));

					// 중복 번호는 한 번만 추가
					if (!mPhones.containsKey(phone_number)) {
						mPhones.put(phone_number, phone_number);

						boolean contain = false;
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("name", name);
						map.put("phone_number", phone_number);
						// Every contact starts out unchecked.
						map.put("check", contain);

						mFriendDatas.add(map);
					}
				}
				cursor.close();
			}

			mAdapter.setList(mFriendDatas);
		}
	}

	//--------------------------------------------------------------------------------------------//
	// 타이틀바 클릭 리스너
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {

		@Override
		public void onTitleClick(View v, int leftOrRight, int type) {

			if (leftOrRight == TitleBar.TITLE_BAR_LEFT) {
				finish();
			} else if (leftOrRight == TitleBar.TITLE_BAR_RIGHT) {
				onInvite();
			}
		}
	};


	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> av, View v, int index, long l) {
			
			mAdapter.setCheckPosition(index);
			
			// A value of -1 means no row is checked, so the complete button is dimmed.
			if(mAdapter.getCheckPosition() == -1) {
				mTitleBar.setRightDim(true);
			} else {
				mTitleBar.setRightDim(false);
			}
		}
	};
	
	

	//--------------------------------------------------------------------------------------------//

	/* Dialog */
	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		// The message is a placeholder. onPrepareDialog replaces it with the text passed in the
		// Bundle.
		builder.setMessage(" ");

		switch (id) {
			case ALERT_ID_SEND_MESSAGE_ERROR:
			case ALERT_ID_SELECT_ERROR:
			case ALERT_ID_RESPONSE:
				builder.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				break;
		}

		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Every dialog in this class is opened through showDialog(int, String), which puts the
		// text under "MESSAGE".
		String message = args.getString("MESSAGE");
		CustomDialog cd = (CustomDialog) dialog;
		cd.setMessage(message);

		super.onPrepareDialog(id, dialog, args);
	}

	private void showDialog(int id, String message) {
		Bundle args = new Bundle();
		args.putString("MESSAGE", message);
		showDialog(id, args);
	}

	
	private void onInvite() {
		String message = mSendMessage + mSendEdit.getText().toString();
		
		if("".equals(message)) {
			showDialog(ALERT_ID_SEND_MESSAGE_ERROR, getString(R.string.friend_invite_alert_send_error_message));
		} else if(mAdapter.getCheckPosition() == -1) {
			showDialog(ALERT_ID_SEND_MESSAGE_ERROR, getString(R.string.friend_invite_select_message));
		} else {
			sendSMS(message);
		}
	}
	
	
	private void sendSMS(String message) {
		int checkPos = mAdapter.getCheckPosition();
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>)mFriendDatas.get(checkPos);
		String phone_numbers = (String)map.get("phone_number");
		
		// The smsto: URI carries one recipient and sms_body fills in the text. The user sends the
		// message from the messaging app.
		Uri smsUri = Uri.parse("smsto:" + phone_numbers);
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
		intent.putExtra("sms_body", message);
		startActivity(intent);
	}
}
