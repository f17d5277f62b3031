/*
 * Shows the current user's conversation topics as a list and lets the user open, start or delete
 * conversations. Topic statuses are read from Topic storage into the adapter's mList; ReloadData
 * runs on each resume and notifyListenedChatting runs when a chat arrives. Delete mode is shared
 * state: the title bar's left button, a long click, the per-row select button and the delete
 * button all change mDeleteMode, mDeleteIndex and mTouchMode, and each change is followed by an
 * adapter notify so getView redraws the rows. Starting a new talk goes through InviteActivity with
 * startActivityForResult, and onActivityResult forwards the chosen members to TalkActivity.
 */
package net.welvabex.android.app.talk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import net.fenvedex.net.ChatTransaction;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Chatting;
import net.welvabex.android.app.R;
import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.app.invite.InviteActivity;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.sketchbook.Topic;
import net.welvabex.android.util.LogUtil;

public class TalkListActivity extends Base 	{
	/**
	 * Request code for the InviteActivity launch from the title bar's right button;
	 * onActivityResult only acts on results carrying this code.
	 */
	private static final int INTENT_REQUEST_CODE_TALK = 1;
	private boolean mDeleteMode;		// 삭제 모드 체크 데이터 
	/**
	 * When false, the next item click is ignored; a long click clears it so the click that follows
	 * it does not act on the list.
	 */
	private boolean mTouchMode;
	/**
	 * Position in mList of the row that shows its delete button, or -1 when no row is selected.
	 */
	private int mDeleteIndex;			// 현재 선택 데이터 
	private ListView mListView;		
	private TalkListAdapter mTalkListAdapter;
	TitleBar mTitlebar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talklist);
		// Builds the views and loads resources here; the list contents are filled later by
		// ReloadData from onResume.
		setUpView();
	}

	@Override
	public void onResume()	{
		super.onResume();
		// 화면에 다시 들어올 때 삭제 모드를 해제한다
		mDeleteMode = false;
		setEditEnable();
		ReloadData();
	}

	/**
	 * Sets the default mode flags, wires the title bar and list listeners, and creates the adapter
	 * before anything reads mTalkListAdapter.
	 */
	public void setUpView() {
		mDeleteMode = false;
		mTouchMode = true;
		mDeleteIndex = -1;

		// TitleBar 설정
		mTitlebar = (TitleBar)findViewById(R.id.title_bar);
		mTitlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_EDIT_TYPE, getString(R.string.friend_list_btn_edit), -1); 
		mTitlebar.setRight(TitleBar.TITLE_BAR_BUTTON_ADD_TYPE, null, -1);
		mTitlebar.setBackgroundType(TitleBar.TITLE_BAR_BACKGROUND_PATTERN_TYPE);	
		mTitlebar.setOnTitleClickListener(mTitleClickListener);	

		// ListView 
		mListView = (ListView)findViewById(R.id.talklist_listview);
		mTalkListAdapter = new TalkListAdapter(this);
		mListView.setAdapter(mTalkListAdapter);
		// A configuration orientation of 1 is Android's portrait constant; any other value is
		// treated as landscape.
		if(1 == getResources().getConfiguration().orientation) {
			//portrait
			mTalkListAdapter.isPortrait = true;
		} else {
			//landscape
			mTalkListAdapter.isPortrait = false;
		}

		// 리스너 설정
		mListView.setOnItemClickListener(onTalkListClickListener);
		mListView.setOnItemLongClickListener(onTalkListLongClickListener);

		buildLocalResource();
	}

	/**
	 * Talk List 구성, 인디케이터 값 설정, 에디트 버튼 처리
	 * 화면에 진입했을 때 호출된다
	 */
	public void ReloadData() {
		// Clears and refills the whole list, so a repeated call never duplicates rows.
		mTalkListAdapter.mList.removeAllElements();

		Vector<String> topicList = Topic.topics(this, mMyInfo.getUserId());
		// Walks the stored topic ids from last to first, so the list shows them in reverse storage
		// order; topics whose status is null are skipped.
		for(int i = topicList.size()-1; i >= 0; --i) {
			Topic topic = new Topic(this, topicList.get(i), mMyInfo.getUserId());
			if(topic.getStatus() != null) {
				mTalkListAdapter.mList.add(topic.getStatus());
			}
		}

		mTalkListAdapter.notifyDataSetChanged();
		mTitlebar.setTitle(getString(R.string.talklist_label_title_00) + mTalkListAdapter.mList.size() + getString(R.string.talklist_label_title_01), Color.BLACK);
		// The tab badge comes from Topic.numberOfBadge, not from the rows just loaded.
		ToontalkMain.setTalkBadge(Topic.numberOfBadge(this, mMyInfo.getUserId()));

		// List가 없을 경우 처리
		if(mTalkListAdapter.mList.size() <= 0){
			// With no rows, the list is hidden and the empty-state scroll view is shown instead.
			mListView.setVisibility(View.GONE);
			ScrollView noFriend = (ScrollView)findViewById(R.id.talklist_list_nolist);
			noFriend.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			ScrollView noFriend = (ScrollView)findViewById(R.id.talklist_list_nolist);
			noFriend.setVisibility(View.GONE);
		}	
		mDeleteMode = false;
		setEditEnable();
	}

	/**
	 * Edit 버튼 및 선택/삭제 버튼 클릭 처리
	 * 삭제 버튼을 드로우 값 설정 
	 */
	private void setEditEnable() {
		// Leaving delete mode drops any selected row and re-arms mTouchMode, so the next tap opens
		// a conversation again.
		if(!mDeleteMode) { // 기본
			mDeleteIndex = -1;	// 인덱스값 초기화			
			mTouchMode = true;
			mTitlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_EDIT_TYPE, getString(R.string.friend_list_btn_edit), -1); 
		} else {	// 선택/수정 중
			mTitlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_COMPLETE_TYPE, getString(R.string.friend_list_btn_completion), -1); 
		}

		// The edit button is dimmed whenever there are no rows, in either mode.
		if(mTalkListAdapter.mList.size() == 0) {	
			mTitlebar.setLeftDim(true);
		} else {	
			mTitlebar.setLeftDim(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, or a different request code, is ignored.
		if(resultCode == RESULT_OK) {
			if(requestCode == INTENT_REQUEST_CODE_TALK) {
				// Each of the five parallel lists is expected in the result, because the next
				// lines add to it; inserting at index 0 keeps the current user first in every list
				// while the lists stay aligned by index.
				ArrayList<String>  user_idList = data.getStringArrayListExtra("user_id");
				ArrayList<String>  nameList = data.getStringArrayListExtra("name");
				ArrayList<String>  accountList = data.getStringArrayListExtra("account");
				ArrayList<String>  expression_idList = data.getStringArrayListExtra("expression_id");
				ArrayList<String>  expression_urlList = data.getStringArrayListExtra("expression_url");
				// 나를 맨 위에 
				user_idList.add(0, mMyInfo.getUserId());
				nameList.add(0, mMyInfo.getName());
				accountList.add(0, mMyInfo.getAccount());
				expression_idList.add(0, mMyInfo.getExpressionId());
				expression_urlList.add(0, mMyInfo.getExpressionUrl());

				// Opens a new conversation with the invited members; no topic_id is sent on this
				// path.
				Intent intent = new Intent(TalkListActivity.this, TalkActivity.class);
				intent.putExtra("user_id", user_idList);
				intent.putExtra("name", nameList);
				intent.putExtra("account", accountList);
				intent.putExtra("expression_id", expression_idList);
				intent.putExtra("expression_url", expression_urlList);
				startActivity(intent);
			}
		}
	}

	// 타이틀 클릭
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() 
	{
		@Override
		public void onTitleClick(View view, int leftOrRight, int type) 
		{
			if(leftOrRight == TitleBar.TITLE_BAR_LEFT)		//LEFT 
			{
				// 대화방이 없을 때 편집버튼 처리
				if(mTalkListAdapter.mList.size() == 0){
					// With an empty list the button cannot enter delete mode; it only forces
					// normal mode and refreshes the button.
					mDeleteMode = false;
					setEditEnable();
					return;
				}
				// TITLE_BAR_BUTTON_EDIT_TYPE is the edit label and TITLE_BAR_BUTTON_COMPLETE_TYPE is
				// the completion label, matching the values passed to setLeft in setEditEnable.
				if(type == TitleBar.TITLE_BAR_BUTTON_EDIT_TYPE) { 							// 선택/수정
					mDeleteMode = true;
				} else if(type == TitleBar.TITLE_BAR_BUTTON_COMPLETE_TYPE) {		// 완료
					mDeleteMode = false;
				}
				setEditEnable();
				mTalkListAdapter.notifyDataSetChanged();
			}
			if(leftOrRight == TitleBar.TITLE_BAR_RIGHT)		//RIGHT
			{
				//초대 
				Intent intent = new Intent(TalkListActivity.this, InviteActivity.class) ;
				// The TYPE extra tells InviteActivity it was opened from this list; the selection
				// returns through onActivityResult.
				intent.putExtra("TYPE", "TALKLIST");
				startActivityForResult(intent, INTENT_REQUEST_CODE_TALK);
			}
		}
	};

	// 아이템 클릭 
	private AdapterView.OnItemClickListener onTalkListClickListener = new AdapterView.OnItemClickListener() {
		// In delete mode a tap only clears the current selection; in normal mode it opens the
		// tapped conversation.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// 수정모드일 때 
			if(mDeleteMode) {
				// 현재 선택되어 있는 항목을 취소한다.
				if(mTouchMode) {
					// The selection is cleared only if one exists, to avoid a needless redraw.
					if(mDeleteIndex != -1) {
						mDeleteIndex = -1;
						mTalkListAdapter.notifyDataSetInvalidated();
					}
				} else {
					// 첫번째 터치 
					mTouchMode = true;
					// This is the click that follows a long click; it only re-arms mTouchMode and
					// keeps the row that the long click selected.
					return;
				}
			} else {
				// 친구 선택 처리
				Intent intent = new Intent(TalkListActivity.this, TalkActivity.class) ; 
				// The current user is moved to index 0 of each parallel list, and the other
				// receivers keep their stored order.
				Topic.Status status = (Topic.Status)mTalkListAdapter.getItem(position);
				Vector<Topic.Receiver> receiver = status.receivers;

				ArrayList<String>  user_idList = new ArrayList<String>();
				ArrayList<String>  nameList = new ArrayList<String>();
				ArrayList<String>  accountList = new ArrayList<String>();
				ArrayList<String>  expression_idList = new ArrayList<String>();

				for(int i = 0; i < receiver.size(); i++) {
					// Example: receivers [A, me, B] give user_idList [me, A, B].
					if(mMyInfo.getUserId().equals(receiver.get(i).identifier)) {
						user_idList.add(0, receiver.get(i).identifier);
						nameList.add(0, receiver.get(i).nickname);
						accountList.add(0, receiver.get(i).account);
						expression_idList.add(0, receiver.get(i).expression);
					} else {
						user_idList.add(receiver.get(i).identifier);
						nameList.add(receiver.get(i).nickname);
						accountList.add(receiver.get(i).account);
						expression_idList.add(receiver.get(i).expression);
					}
				}

				// topic_id lets TalkActivity reopen this existing topic; unlike the invite path,
				// no expression_url list is sent.
				intent.putExtra("topic_id", status.topicID);
				intent.putExtra("user_id", user_idList);
				intent.putExtra("name", nameList);
				intent.putExtra("account", accountList);         	
				intent.putExtra("expression_id", expression_idList);

				startActivity(intent);  
			}
			// Reached after both the delete-mode branch and the open branch, so the next click is
			// handled normally.
			mTouchMode = true;
		}
	};

	// 아이템 롱클릭
	private AdapterView.OnItemLongClickListener onTalkListLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
			// A long click in normal mode enters delete mode with the pressed row already
			// selected; in delete mode it leaves the selection alone.
			if(!mDeleteMode) {		// 롱 클릭을 하였지만 삭제 모드가 아닐때 
				mDeleteMode = true;
				mDeleteIndex = position;
				mTalkListAdapter.notifyDataSetChanged();
				mTitlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_COMPLETE_TYPE, getString(R.string.friend_list_btn_completion), -1); 
			} 
			// Returning false leaves the long click unconsumed, so an item click may follow;
			// clearing mTouchMode makes onItemClick ignore that one click.
			mTouchMode = false;
			return false;
		}
	};

	// list view adapter
	public class TalkListAdapter extends BaseAdapter {
		/**
		 * Rows are owned and refilled by the activity; getView and getItem read them by position.
		 */
		public Vector<Topic.Status> mList = new Vector<Topic.Status>();
		public boolean isPortrait = false;
		private Context mContext;
		LayoutInflater mInfalater;

		public TalkListAdapter(Context context) {
			mContext = context;
			mInfalater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mList.size(); 
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change whenever rows are removed or re-sorted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every branch below sets both visible and hidden states
			// to clear values left from an earlier row.
			if (convertView == null) convertView = mInfalater.inflate(R.layout.cell_talklist_item, null);

			ImageButton selectButton = (ImageButton)convertView.findViewById(R.id.talklist_select_button); 
			ElementView characterImage = (ElementView)convertView.findViewById(R.id.talklist_character_image_00);
			TextView nameText = (TextView)convertView.findViewById(R.id.talklist_name_textview);
			TextView dateText = (TextView)convertView.findViewById(R.id.talklist_date_textview);
			TextView contentText = (TextView)convertView.findViewById(R.id.talklist_contents_textview);
			Button deleteButton = (Button)convertView.findViewById(R.id.talklist_delete_button);
			TextView badge = (TextView)convertView.findViewById(R.id.talklist_badge);

			final Topic.Status status = mList.get(position);
			// 케릭터 설정 // 닉네임 설정
			// 1. 대화하는 케릭터가 1명 이라면 그 캐릭터 
			// 2. 대화다 1:1 다 여러명이라면 그룹 대화입니다. 
			// TalkList 에 추가하는 Topic.Status 는  1:1 대화이거나
			// 그룹 대화이고 경우  receivers 이 나를 포함하여 여러 명이 될 수 있습니다.
			boolean senderFlag = false;		// receivers 에서 sender를 찾았는지 여부 
			//sender가 나인 경우
			if(status.teller.equals(status.userKey)) { 	
				// 첫번째 친구
				for(int i = 0; i <status.receivers.size(); i++){
					Topic.Receiver friend = status.receivers.get(i);
					// 그 리스트가 나인경우 제외하고 
					if(status.teller.equals(friend.identifier) == false) {
						characterImage.setKey(friend.expression);	
						// More than two receivers marks a group; the count is receivers minus one,
						// e.g. 4 receivers show the friend's name followed by 3.
						if(status.receivers.size() > 2) {
							nameText.setText(friend.nickname+"("+getString(R.string.shop_detail_alert_gift_06)+" "+(status.receivers.size()-1)+getString(R.string.friend_text_count)+")");
						} else {
							nameText.setText(friend.nickname);
						}
						break;
					}
				}
			} else {	// sender가 나인 경우가 아닌 경우 	sender가 친구인 경우 
				// When a friend sent the last message, that sender's character and name represent
				// the row.
				for(int i = 0; i <status.receivers.size(); i++){
					Topic.Receiver friend = status.receivers.get(i);
					// sender인 친구 찾기 
					if(status.teller.equals(friend.identifier)) {
						characterImage.setKey(friend.expression);	
						if(status.receivers.size() > 2) {
							nameText.setText(friend.nickname+"("+getString(R.string.shop_detail_alert_gift_06)+" "+(status.receivers.size()-1)+getString(R.string.friend_text_count)+")");
						} else {
							nameText.setText(friend.nickname);
						}
						senderFlag = true;
						break;
					}
				}
				// 보낸사람이 모두 잘못표시 된경우!!!
				if(senderFlag == false){
					// If the sender is not among the receivers, the first receiver who is not the
					// sender is shown instead.
					for(int i = 0; i <status.receivers.size(); i++){
						Topic.Receiver friend = status.receivers.get(i);
						// sender가 보낸사람이 아닌 첫번째 친구 
						if(status.teller.equals(friend.identifier) == false) {
							characterImage.setKey(friend.expression);	
							if(status.receivers.size() > 2) {
								nameText.setText(friend.nickname+"("+getString(R.string.shop_detail_alert_gift_06)+" "+(status.receivers.size()-1)+getString(R.string.friend_text_count)+")");
							} else {
								nameText.setText(friend.nickname);
							}
							break;
						}
					}
				}
			}

			// 메시지 
			if(status.story.equals("")){
				// An empty story is replaced with a fixed placeholder text.
				contentText.setText("•••••.");	
			} else {
				contentText.setText(status.story);	
			}


			// 시간 
			if(status.created.length() > 0) {
				// created is parsed as epoch milliseconds; both dates are formatted the same way
				// so that a string compare tells whether the message is from today.
				String nowDate = net.welvabex.android.util.StringUtil.makeDate(System.currentTimeMillis(), "yyyy.MM.dd"); 
				String date = net.welvabex.android.util.StringUtil.makeDate(Long.parseLong(status.created), "yyyy.MM.dd"); 
				// 오늘이면 시간을 보여주고 오늘이전이면 날자 
				if(nowDate.equals(date)) {
					// A message from today shows its time, and an older one shows its date.
					dateText.setText(net.welvabex.android.util.StringUtil.makeDate(Long.parseLong(status.created), "hh:mm:ss")); 
				} else {
					dateText.setText(net.welvabex.android.util.StringUtil.makeDate(Long.parseLong(status.created), "yyyy.MM.dd")); 
				}
			}

			// 읽지 않은 메시지 개수 표시 설정
			if(Integer.parseInt(status.badge) > 0) {
				// badge must parse as an integer; zero or less hides the unread count.
				badge.setVisibility(View.VISIBLE);	
				badge.setText(status.badge); 
			} else {
				badge.setVisibility(View.GONE);	
			}


			if(mDeleteMode) {
				selectButton.setVisibility(View.VISIBLE);
				// The tag stores the row position so that onSelectClick knows which row was
				// pressed; non-focusable keeps the row itself clickable.
				selectButton.setTag(position);
				selectButton.setFocusable(false);
			} else {
				selectButton.setVisibility(View.GONE);
			}

			// 현재 선택되어 있는 항목만 삭제 버튼을 보여준다.
			if (position == mDeleteIndex) {
				// Only the selected row shows its delete button, and its select button switches to
				// the on image.
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setTag(position);
				deleteButton.setFocusable(false);
				selectButton.setBackgroundResource(R.drawable.common_image_button_delete_on);
			} else {
				selectButton.setBackgroundResource(R.drawable.common_image_button_delete_off);
				deleteButton.setVisibility(View.GONE);
			}
			return convertView;
		}
	}


	// 선택 버튼 클릭 
	public void onSelectClick(View view) {
		// Toggles the selection: e.g. tag 2 while mDeleteIndex is 2 clears it to -1, and tag 2
		// while mDeleteIndex is 0 selects row 2.
		if(mDeleteIndex == Integer.parseInt(view.getTag().toString())){
			mDeleteIndex = -1;
		} else {
			mDeleteIndex = Integer.parseInt(view.getTag().toString());
		}
		mTalkListAdapter.notifyDataSetChanged();
	}

	// 삭제 버튼 클릭 
	public void onDeleteClick(View view) {
		// The status is taken from the selected row, and the row removed below is taken from the
		// button's tag; both come from the same row's position set in getView.
		Topic.Status status = (Topic.Status)mTalkListAdapter.getItem(mDeleteIndex);
		// 그룹대화 일경우에는 바로 나가기 메시지 전송하고 나간다. 
		if(status.groupID.length() > 0) {
			// A group topic (non-empty groupID) first sends a group-delete message addressed to
			// the group and to the current user, with an exit text as its push body.
			ChatTransaction msg = new ChatTransaction();
			msg.sender = mMyInfo.getUserId();
			msg.topicid = status.topicID;
			msg.groupID = status.groupID;
			msg.nickname = mMyInfo.getName();
			msg.expression = mMyInfo.getExpressionId();
			msg.command = "aradon.group.del";
			msg.getTarget().add(status.groupID);
			msg.getTarget().add(mMyInfo.getUserId());
			msg.push = mMyInfo.getName()+"\n"+Topic.exitMessage(this, msg);
			Chatting.send(msg);
		}
		// 삭제 을 하고 DeleteModeOff
		Topic.removeTopic(this, status.topicID, mMyInfo.getUserId());
		// After the topic is removed from storage, the row is removed locally, so the list is not
		// reloaded.
		mTalkListAdapter.mList.remove(Integer.parseInt(view.getTag().toString()));

		mDeleteIndex = -1;
		// TitleBar 대화수 카운트
		mTitlebar.setTitle(getString(R.string.talklist_label_title_00) + mTalkListAdapter.mList.size() + getString(R.string.talklist_label_title_01), Color.BLACK);
		// 아이콘 숫자 카운트 
		int talklistcount = Topic.numberOfBadge(this, mMyInfo.getUserId());
		mStatus.setTalklistCount(String.valueOf(talklistcount));
		ToontalkMain.setTalkBadge(talklistcount);

		mTalkListAdapter.notifyDataSetChanged();

		// Deleting the last row leaves delete mode and shows the empty state; otherwise delete
		// mode stays on for further deletes.
		if(mTalkListAdapter.mList.size() <= 0){
			mListView.setVisibility(View.GONE);
			ScrollView noFriend = (ScrollView)findViewById(R.id.talklist_list_nolist);
			noFriend.setVisibility(View.VISIBLE);
			mDeleteMode = false;
			setEditEnable();
		} else {
			ScrollView noFriend = (ScrollView)findViewById(R.id.talklist_list_nolist);
			noFriend.setVisibility(View.GONE);
		}	
	}


	// 대화 수신 시 목록 갱신
	@Override
	protected void notifyListenedChatting(ChatTransaction tr) {
		mTalkListAdapter.mList.removeAllElements();
		// Rows are reloaded and re-sorted, so the old selected position no longer matches a row
		// and is dropped.
		mDeleteIndex = -1;
		Vector<String> topicArray = Topic.topics(TalkListActivity.this, mMyInfo.getUserId());
		for(int i = topicArray.size()-1; i >= 0; --i) {
			Topic topic = new Topic(TalkListActivity.this, topicArray.get(i), mMyInfo.getUserId());
			if(topic.getStatus() != null)
				mTalkListAdapter.mList.add(topic.getStatus());
			else 
				LogUtil.LOGE("널 이다.!!");
		}

		// 최신 대화 순으로 정렬
		Collections.sort(mTalkListAdapter.mList, new Comparator<Topic.Status>() { 
			@Override
			public int compare(Topic.Status lhs, Topic.Status rhs) {

				// A missing created value sorts as 0, so it goes last; e.g. "500" against "" gives
				// 500 against 0, and the first one comes first.
				long thisDate = lhs.created.length() > 0 ? Long.parseLong(lhs.created) : 0;
				long thatDate = rhs.created.length() > 0 ? Long.parseLong(rhs.created) : 0;

				if(thisDate > thatDate) return -1;
				if(thisDate < thatDate) return 1;

				return 0;
			}
		});


		mTalkListAdapter.notifyDataSetChanged();
		mTitlebar.setTitle(getString(R.string.talklist_label_title_00) + mTalkListAdapter.mList.size() + getString(R.string.talklist_label_title_01), Color.BLACK);


		// List가 없을 경우 처리
		if(mTalkListAdapter.mList.size() <= 0){
			mListView.setVisibility(View.GONE);
			ScrollView noFriend = (ScrollView)findViewById(R.id.talklist_list_nolist);
			noFriend.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			ScrollView noFriend = (ScrollView)findViewById(R.id.talklist_list_nolist);
			noFriend.setVisibility(View.GONE);
		}	

		// Edit 버튼  
		if(mTalkListAdapter.mList.size() > 0) {	
			// setEditEnable runs only when rows exist; mDeleteMode keeps its current value, so a
			// delete mode in progress survives an incoming chat.
			setEditEnable();
		}
	}

}
