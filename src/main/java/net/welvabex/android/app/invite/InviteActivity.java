/*
 * Lets the user pick friends, either to add to an existing talk or to start a new one. For a
 * shared text, it also sends that text as a chat message. The intent's action and a TYPE extra
 * decide the mode, and friends already in the talk arrive as a FRIENDS list. A friend query fills
 * the data through a sync listener, the search box filters it, and the adapter shows current
 * members first. Check flags live on the friend objects themselves, so they survive refiltering,
 * and the Complete button reads them back.
 */
package net.welvabex.android.app.invite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import net.fenvedex.net.ChatTransaction;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Chatting;
import net.welvabex.android.app.R;
import net.welvabex.android.app.invite.etc.InviteActivityAdapter;
import net.welvabex.android.app.talk.TalkActivity;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.network.SyncFriends;
import net.welvabex.android.sketchbook.Topic;
import net.welvabex.android.util.DataUtil;
import net.welvabex.android.util.SortUtil;
import net.welvabex.android.util.SoundSearcher;

public class InviteActivity extends Base {		
	private TitleBar				mTitleBar;
	private EditText				mSearchView;
	private ListView 				mInviteListView;
	private InviteActivityAdapter   mAdapter;
	
	/**
	 * mOriginalData holds the selectable friends sorted by name. mUnOriginalData is the displayed
	 * list: current members followed by the filtered selectable friends. The adapter reads this
	 * same Vector.
	 */
	private Vector<Object> mOriginalData       = new Vector<Object>();
	private Vector<Object> mUnOriginalData     = new Vector<Object>();
	
	// friends already in the talk; shown on top and not selectable
	private Vector<Object> mRegisteredData     = new Vector<Object>();
	/**
	 * Keys are user ids of talk members. The value only marks presence, so a null lookup means the
	 * friend is not a member.
	 */
	private Hashtable<String, String> mRegisteredTable = new Hashtable<String, String>();
	
	/**
	 * Stays empty unless the share action supplied text. On Complete it decides between sending a
	 * message and returning a result.
	 */
	private String mActionMsg = "";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		setUpView();
	}
	
	
	private void setUpView() {
		// 타이틀바
		mTitleBar = (TitleBar) findViewById(R.id.title_bar);
		mTitleBar.setBackgroundType(TitleBar.TITLE_BAR_BACKGROUND_PURPLE_TYPE);
		mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
		mTitleBar.setRight(TitleBar.TITLE_BAR_BUTTON_COMPLETE_TYPE, getString(R.string.common_button_complete), -1);
		
		// DIMED 설정
		mTitleBar.setRightDim(true);
		// 클릭리스너 설정
		mTitleBar.setOnTitleClickListener(mTitleClickListener);

		Bundle bundle  = getIntent().getExtras();
		String action  = getIntent().getAction();
		
		// The share action is tested first, so its text is kept and no TYPE extra is read. TALK
		// mode loads the current members, and any other TYPE opens a new talk with nobody preset.
		if (Intent.ACTION_SEND.equals(action)) {
			//새대화방
			mTitleBar.setTitle(getString(R.string.invite_new_title), -1);
			mActionMsg = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
		}else if(bundle.get("TYPE").toString().equals("TALK")){
			//대화방
			mTitleBar.setTitle(getString(R.string.invite_add_title), -1);
			ArrayList<String> friends = getIntent().getStringArrayListExtra("FRIENDS");
			mRegisteredTable.clear();
			for(int index=0; index<friends.size(); index++){
				String userId = friends.get(index).toString();
				mRegisteredTable.put(userId, "ON");
			}
		}else{
			//새대화방
			mTitleBar.setTitle(getString(R.string.invite_new_title), -1);
		}
		
		

		// 서치바
		mSearchView = (EditText) findViewById(R.id.invite_search_bar);
		mSearchView.addTextChangedListener(onSearchListener);
		
		//리스트
		mInviteListView = (ListView) findViewById(R.id.invite_listview);
		mAdapter = new InviteActivityAdapter(this);
		mInviteListView.setAdapter(mAdapter);
		mInviteListView.setOnItemClickListener(onFriendClickListener);
		
		//사용자 에 따른 리스트 생성하기
		SyncFriends friends = SyncFriends.getInstance(this);
		friends.setSyncListener(mSyncListner);
		friends.query();
		
	}
	
	@Override
	protected void onDestroy() {
		SyncFriends.getInstance(this).terminate(mSyncListner);
		super.onDestroy();
	}
	
	SyncFriends.SyncListener mSyncListner = new SyncFriends.SyncListener() {
		public void faile   (SyncFriends syncFriends) {}
		public void endSyncFriends(SyncFriends syncFriends) {}//아직안쓰임
		// Splits the queried friends. Ids found in mRegisteredTable go to mRegisteredData in query
		// order, and the rest go to mOriginalData, which alone is sorted by name. Both are cleared
		// first so a repeated query does not duplicate rows, and search then rebuilds the visible
		// list.
		public void endQueryFriends(SyncFriends syncFriends) {
			mOriginalData.removeAllElements();
			mRegisteredData.removeAllElements();
			for(int index = 0; index < syncFriends.mClientFriends.size(); index++){
				DataUtil.FriendData inviteData = syncFriends.mClientFriends.get(index);
				String userId = mRegisteredTable.get(inviteData.user_id);
				if (userId == null) {
					mOriginalData.addElement(inviteData);
				}else{
					mRegisteredData.addElement(inviteData);
				}
			}
			SortUtil.sortFriendsByName(mOriginalData,"name");
			search();
		}
	};
	
	/**
	 * Scans mOriginalData rather than the filtered list, so checked friends hidden by the current
	 * search still count. Members are never in mOriginalData and so are never returned.
	 */
	public Vector<Object> getCheckData() {
		Vector<Object> datas = new Vector<Object>();
		int count = mOriginalData.size();
		for (int i = 0; i < count; i++) {
			DataUtil.FriendData object = (DataUtil.FriendData) mOriginalData.get(i);
			boolean check = object.check;
			if (check) {
				datas.add(object);
			}
		}
		
		return datas;
	}
	
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View v, int leftOrRight, int type) {
			// TITLE_BAR_LEFT is the Back button and TITLE_BAR_RIGHT is the Complete button.
			if (leftOrRight == TitleBar.TITLE_BAR_LEFT) {
				finish();
			} else if (leftOrRight == TitleBar.TITLE_BAR_RIGHT) {
				// Nothing happens when no friend is checked.
				if (getCheckData().size() > 0) {
					
					Vector<Object> datas = getCheckData();
					
					ArrayList<String> user_idList        = new ArrayList<String>();  
					ArrayList<String> nameList           = new ArrayList<String>();  
					ArrayList<String> accountList        = new ArrayList<String>();  
					ArrayList<String> expression_idList  = new ArrayList<String>();
					ArrayList<String> expression_urlList = new ArrayList<String>(); 
				  
					for (int i = 0; i < datas.size(); i++) {
						DataUtil.FriendData object = (DataUtil.FriendData) datas.get(i);
						user_idList       .add(object.user_id);      
						nameList          .add(object.name);         
						accountList       .add(object.account);      
						expression_idList .add(object.expression_id);
						expression_urlList.add(object.expression_url);
					}
					
					// Share mode puts the user's own entry at index 0 of every list so the
					// parallel lists stay aligned. For example, with checked friends [B, C],
					// user_idList becomes [me, B, C].
					if(!mActionMsg.equals("")){
						user_idList       .add(0, mMyInfo.getUserId());      
						nameList          .add(0, mMyInfo.getName());         
						accountList       .add(0, mMyInfo.getAccount());      
						expression_idList .add(0, mMyInfo.getExpressionId());
						expression_urlList.add(0, mMyInfo.getExpressionUrl());
						
						//chatting datas
						
						int index = 0;
						
						ChatTransaction chatting = new ChatTransaction();
						
						Vector<String> receiverIds = new Vector<String>();
						Vector<Topic.Receiver> receivers = new Vector<Topic.Receiver>();
						
						
						// make receiver objects from userId list.
						for(String receiverId:user_idList) {
							Topic.Receiver r = new Topic.Receiver();
							r.identifier = receiverId;
							r.account = accountList.get(index);
							r.nickname = nameList.get(index);
							r.expression = expression_idList.get(index);
							
							receivers.add(r);
							
							receiverIds.add(receiverId);
							
							index++;
						}
						// get topicid from receivers.
						String topicID = Topic.generateID(InviteActivity.this, receiverIds);
						
						chatting.sender = mMyInfo.getUserId();
						chatting.topicid = topicID;
						chatting.nickname = mMyInfo.getName();
						chatting.message = mActionMsg;
						chatting.balloon = "";
						chatting.expression = mMyInfo.getExpressionId(); 
						chatting.action = ""; 
						chatting.code = "";
						chatting.command = "app.message";
						chatting.background = mMyInfo.getBackgroundId();
						
						// add receivers objects to chatTransaction
						for(Topic.Receiver receiverTemp:receivers) { 
							chatting.getReceivers().add(receiverTemp.chatReceiver());
							chatting.getTarget().add(receiverTemp.identifier);
						}
						Chatting.send(chatting);
						
						Intent intent  = new Intent(InviteActivity.this, TalkActivity.class);
						intent.putExtra("topic_id",topicID);//해당 토픽으로 대화방이동
						intent.putExtra("user_id", user_idList); 
						intent.putExtra("name", nameList); 
						intent.putExtra("account", accountList);
						intent.putExtra("expression_id", expression_idList); 
						startActivity(intent);
					}else{
						//추가 및 새대화방 생성 
						Intent intent = getIntent();
						intent.putExtra("user_id", user_idList); 
						intent.putExtra("name", nameList); 
						intent.putExtra("account", accountList);
						intent.putExtra("expression_id", expression_idList); 
						intent.putExtra("expression_url", expression_urlList); 
						
						setResult(Activity.RESULT_OK, intent);
					}
					// The activity closes in both modes once Complete succeeds.
					finish();
				}
			}
		}
	};
	
  
	
	private TextWatcher onSearchListener = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void afterTextChanged (Editable s) {}
		// Every edit refilters the list. The Complete state is recomputed as well, from flags that
		// filtering leaves untouched.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			search();
			settingTitlebar();
		}
	};
	
	
	private AdapterView.OnItemClickListener onFriendClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes the displayed list, so the adapter flips the flag on the shared
			// friend object, which getCheckData then sees through mOriginalData.
			mAdapter.setCheckPosition(position);
			settingTitlebar();
		}
	};
	
	
	
	/**
	 * Order matters here. searchData clears and refills mUnOriginalData, addRegisteredFriends then
	 * prepends members and sets the adapter's count, and only after that is the list redrawn.
	 */
	private void search() {
		searchData();
		addRegisteredFriends();
		refresh();
	}

	private void searchData() {
		// The text is lower-cased so matching ignores case, and only names are compared.
		String searchText = mSearchView.getText().toString().toLowerCase();
		
		mUnOriginalData.removeAllElements();

		// Empty text copies every selectable friend in its sorted order.
		if ("".equals(searchText)) {
			for (int i = 0; i < mOriginalData.size(); i++) {
				mUnOriginalData.add(mOriginalData.elementAt(i));	
			}
		} else {
			for (int i=0; i<mOriginalData.size(); i++) {
				DataUtil.FriendData object = (DataUtil.FriendData)mOriginalData.elementAt(i);
				String name      = object.name.toLowerCase();//이름만비교한다.
				
				if(SoundSearcher.matchString(name, searchText)){
					mUnOriginalData.add(object);
				}
			}
		}
	}
	
	private void addRegisteredFriends() {
		// Walks backwards inserting at 0 so members keep their order. With members [A, B] and
		// filtered [x, y], B gives [B, x, y], then A gives [A, B, x, y]. Members are shown
		// whatever the search text.
		for(int index=mRegisteredData.size()-1; index>=0; index--){
			mUnOriginalData.add(0, mRegisteredData.get(index));
		}
		mAdapter.setregisteredFriendsCound(mRegisteredData.size());
	}
	
	private void refresh() {
		// Passes the Vector itself, and the list view redraws from it after notifyDataSetChanged.
		mAdapter.setList(mUnOriginalData);
		mAdapter.notifyDataSetChanged();
	}
	
	private void settingTitlebar() {
		// Complete is enabled only while at least one friend is checked.
		if (getCheckData().size() <= 0) {
			mTitleBar.setRightDim(true);
		}else{
			mTitleBar.setRightDim(false);
		}
	}
	
	
	
}
