/*
 * Runs one chat topic on screen: setUpView builds a Topic and a member list from intent extras,
 * draws the messages in a Sketchbook, and every outgoing path builds a ChatTransaction that goes
 * to Chatting.send, or to tutorialChatting when the topic id is "tutorial". Incoming chats reach
 * notifyListenedChatting, which drops other topics, turns each command into a Message for the
 * Sketchbook, and merges the topic's receivers back into the member list and title. Pending sends
 * sit in a resend list fed by the echo callbacks: a request adds a row, a response removes it, a
 * failure marks it for resend or delete. Attachments run onActivityResult, TTUploadHelper.load,
 * onTTUploadFinish, TTUploader.transmit and connectionFinished, which sends an "app.data" message.
 * The tutorial keeps its step and its last shown step in tutorial.json under the status root path
 * and moves forward through Handler callbacks posted with per-step delays.
 */
package net.welvabex.android.app.talk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.ChatTransaction;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.Chatting;
import net.welvabex.android.app.GCMIntentService;
import net.welvabex.android.app.R;
import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.app.invite.InviteActivity;
import net.welvabex.android.app.widget.CustomDialog;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.app.widget.ProfilePopupView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.app.widget.input.InputCountrol;
import net.welvabex.android.app.widget.input.InputView;
import net.welvabex.android.info.TalkInfo;
import net.welvabex.android.network.TTElement;
import net.welvabex.android.network.TTUploadHelper;
import net.welvabex.android.network.TTUploader;
import net.welvabex.android.sketchbook.Message;
import net.welvabex.android.sketchbook.Sketchbook;
import net.welvabex.android.sketchbook.Topic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is both upload listeners, so picked media and transfer results come back here.
 * mTopic, mTalkUserListAdapter.mList and mBackground are shared by the send paths, the dialog
 * handlers and notifyListenedChatting, and every send path reads mTopic's current receivers and
 * groupID when it builds its transaction.
 */
public class TalkActivity extends Base implements TTUploadHelper.TTUploadHelperListener, TTUploader.UploaderListener {
	public static final String CONTEXT_MENU_TEXT_KEY = "text_key";
	public static final String CONTEXT_MENU_OBJECT_KEY = "object_key";
	/**
	 * Background id for the next outgoing message only. onSend, onEffectClick and
	 * connectionFinished copy it into the transaction and then reset it to "", so it is used once.
	 * It is filled by the background picker's "selectId" result, by a non-empty
	 * InputView.mBackgroundId at send time, or in setUpView by the user's default when the
	 * Sketchbook has no background id.
	 */
	private String mBackground = "";

	/**
	 * Replaced wholesale in setUpView and when friends are added to a topic with no group id, so
	 * code must not hold on to an old reference.
	 */
	private Topic mTopic;
	private Sketchbook mSketchbook;
	private InputView mInputView;
	private InputCountrol mInputControl;

	/**
	 * Dialog ids for showDialog(int, String); onCreateDialog switches on them, and these two
	 * confirm a switch to normal mode and to toon mode.
	 */
	private static final int ALERT_MOD_CHANGE00 = 3;
	private static final int ALERT_MOD_CHANGE01 = 4;

	/**
	 * Confirm clearing the stored messages and confirm leaving the topic.
	 */
	private static final int ALERT_TALK_CLEAR = 5;
	private static final int ALERT_TALK_CLOSE = 6;
	private static final int ALERT_CLOSE = 7;

	/**
	 * Confirm resending or deleting the pool entry at mSelectResendIndex.
	 */
	private static final int ALERT_RESEND = 8;
	private static final int ALERT_DELETE = 9;
	/**
	 * Public, and the only id whose dialog is a list AlertDialog rather than a CustomDialog; its
	 * text comes from sMenuData.
	 */
	public static final int ALERT_TALK_EDIT = 10;

	/**
	 * Request codes for this activity's own pickers. They share one switch in onActivityResult
	 * with InputCountrol's INTENT_CODE values, so they must stay distinct from them.
	 */
	private static final int INTENT_REQUEST_CODE_SELECT_BACKGROUND = 1;
	private static final int INTENT_REQUEST_CODE_ADD_FRIENDS = 2;

	TitleBar mTitlebar;
	private boolean mIsToonMode;
	private ImageView mTitleBackgroudView;
	private RelativeLayout mPopupLayout;
	private RelativeLayout mUserListLayout;
	/**
	 * Member list shown under the title; its adapter is mTalkUserListAdapter.
	 */
	ListView mListView;
	/**
	 * Overlay that holds mResendView; made visible by itemSelect and hidden by its background
	 * button, the close action and both resend dialogs.
	 */
	private RelativeLayout mResendLayout;
	/**
	 * Shows a failed message with resend, delete and close actions, which arrive at profileLister
	 * as action codes 0, 1 and 2.
	 */
	ProfilePopupView mResendView;

	/**
	 * Both are created again on every setUpView call, so after onNewIntent the old uploader no
	 * longer reports here through mUploader.
	 */
	private TTUploadHelper mUploadHelper;
	TTUploader mUploader;

	/**
	 * Its mList is the member list on screen and also the source for the title text, the invite
	 * friend list, the email export and mInputControl.setFriends.
	 */
	private TalkUserListAdapter mTalkUserListAdapter;

	/**
	 * The order matters: initData reads the push flag, setUpView builds mTopic, which onResume
	 * uses right after, and performSYST0006 requests the item list for the input control.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_talk);

		initData();

		setUpView();

		performSYST0006();
	}

	/**
	 * Runs after onCreate and after onNewIntent, so mTopic is always set by then. The topic id in
	 * GCMIntentService.sTopicId holds only while the screen is in front, since onPause clears it.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// 1. the topic is reloaded.
		mSketchbook.AppendTopic(mTopic);

		// 2. the sketch is repainting.
		mSketchbook.repainting();

		// 3. push block.
		GCMIntentService.sTopicId = mTopic.getStatus().topicID;
		if (mTopic.getStatus().topicID.equals(GCMIntentService.sTopicId)) {
			TalkInfo.hide(this);
		}

		// Rebuilds the member list from the stored topic, so members who joined or left while the
		// screen was away are shown.
		refreshUserlist();
	}

	/**
	 * Clearing the id pairs with the assignment in onResume, so sTopicId names this topic only
	 * while it is in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		GCMIntentService.sTopicId = "";
	}

	/**
	 * A new intent can point at another topic, so the whole screen is rebuilt; initData is not run
	 * again, so a "push_enable" extra in the new intent is not read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent must come first, since setUpView reads the member lists and topic_id through
		// getIntent.
		setIntent(intent);

		setUpView();

		performSYST0006();
	}

	/**
	 * Any non-null "push_enable" extra, of any type or value, calls mStatus.setMyApp(true); a
	 * missing extra or missing bundle leaves the status untouched.
	 */
	private void initData() {
		Bundle bundle = this.getIntent().getExtras();
		if (null != bundle) {
			Object object = bundle.get("push_enable");

			if (null != object) {
				mStatus.setMyApp(true);
			}
		}
	}

	/**
	 * Data for the ALERT_TALK_EDIT dialog; only CONTEXT_MENU_TEXT_KEY is read in this class.
	 * setContextMenuData replaces the whole table rather than merging into it.
	 */
	private Hashtable<String, Object> sMenuData = new Hashtable<String, Object>();

	public void setContextMenuData(Hashtable<String, Object> data) {
		sMenuData = data;
	}

	/**
	 * Wires every view and listener, then builds the topic from the intent. The extras must hold
	 * "user_id", "name", "account" and "expression_id" string lists of equal length; they are read
	 * by the same index i, so a shorter list throws IndexOutOfBoundsException, and missing extras
	 * throw NullPointerException.
	 */
	public void setUpView() {

		// Created before the views, and the uploader's listener is set further down once the views
		// exist.
		mUploadHelper = new TTUploadHelper(this);
		mUploader = new TTUploader(this);

		mTitlebar = (TitleBar) this.findViewById(R.id.title_bar);
		mTitlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE,
				getString(R.string.common_button_back), -1);
		mTitlebar.setRight(TitleBar.TITLE_BAR_BUTTON_SETTING_TYPE,
				getString(R.string.common_image_button_setting), -1);

		mTitlebar.setBackgroundType(TitleBar.TITLE_BAR_BACKGROUND_PURPLE_TYPE);

		mTitlebar.setOnTitleClickListener(mTitleClickListener);

		mTitleBackgroudView = (ImageView) findViewById(R.id.talk_title_background);
		mSketchbook = (Sketchbook) this.findViewById(R.id.talk_sketchbook);

		mInputView = (InputView) this.findViewById(R.id.talk_input);
		mInputControl = (InputCountrol) this
				.findViewById(R.id.talk_input_countrol);
		mInputView.setInputControl(mInputControl);
		mInputControl.setInputView(mInputView);
		mInputView.setOnSendListener(mSendListener);
		mInputView.setOnEffectClickListener(mEffectListener);
		mInputView.setTalkActivity(this);
		mInputControl.setTalkActivity(this);

		mPopupLayout = (RelativeLayout) this
				.findViewById(R.id.talk_popup_bg_layout);
		mUserListLayout = (RelativeLayout) this
				.findViewById(R.id.talk_userlist_layout);
		mListView = (ListView) this.findViewById(R.id.talk_userlist_listview);

		mResendLayout = (RelativeLayout) findViewById(R.id.talk_resend_layout);
		mResendView = (ProfilePopupView) findViewById(R.id.talk_resend_popup);
		mResendView.setProfileListener(profileLister);
		mTalkUserListAdapter = new TalkUserListAdapter(this);
		mListView.setAdapter(mTalkUserListAdapter);
		// A transparent selector, so touching a member row shows no highlight.
		mListView.setSelector(new ColorDrawable(0));

		// Both overlays are handed to the input view, which can then hide them.
		mInputView.setHideView(mPopupLayout);
		mInputView.setHideView(mUserListLayout);

		// The resend pool list starts empty; addRequest makes it visible when the first request
		// arrives.
		mTalkPoolList = (ListView) this.findViewById(R.id.talk_resend_list);
		mTalkPoolAdapter = new TalkResendListAdapter(this);
		mTalkPoolList.setAdapter(mTalkPoolAdapter);
		mTalkPoolList.setOnItemClickListener(mPoolItemClickListener);

		mUploader.SetUploaderListener(this);

		// Any touch on the dim popup background closes the popup, and returning true consumes the
		// touch so the views under it don't get it.
		mPopupLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mPopupLayout.setVisibility(RelativeLayout.GONE);
				return true;
			}
		});

		mIsToonMode = mStatus.getToonMode();

		Intent intent = getIntent();

		Vector<Topic.Receiver> receivers = new Vector<Topic.Receiver>();
		Vector<String> receiversString = new Vector<String>();

		ArrayList<String> user_idList = intent.getExtras().getStringArrayList(
				"user_id");
		ArrayList<String> nameList = intent.getExtras().getStringArrayList(
				"name");
		ArrayList<String> accountList = intent.getExtras().getStringArrayList(
				"account");
		ArrayList<String> expression_idList = intent.getExtras()
				.getStringArrayList("expression_id");

		// The input control gets the raw id list from the intent, in intent order.
		mInputControl.setFriends(user_idList);

		int i = 0;
		for (i = 0; i < user_idList.size(); i++) {
			Topic.Receiver receiver = new Topic.Receiver();
			receiver.identifier = user_idList.get(i);
			receiver.nickname = nameList.get(i);
			receiver.account = accountList.get(i);
			receiver.expression = expression_idList.get(i);

			receivers.add(receiver);
			receiversString.add(user_idList.get(i));
		}

		// Title rules, shared with onActivityResult and notifyListenedChatting: with three or more
		// members, the member at index 1 plus the rest as a count, e.g. 4 members give name(1) +
		// "(" + gift_06 + " 3" + friend_text_count + ")". With exactly two it is index 1's name,
		// with one it is the only name, and with none the title is left as it was.
		if (receivers.size() > 2) {
			mTitlebar.setTitle(receivers.get(1).nickname + "("
					+ getString(R.string.shop_detail_alert_gift_06) + " "
					+ (receivers.size() - 1)
					+ getString(R.string.friend_text_count) + ")",
					-1);
		} else if (receivers.size() < 2) {
			if (receivers.size() > 0) {
				mTitlebar.setTitle(receivers.get(0).nickname,
						-1);
			}
		} else {
			mTitlebar.setTitle(receivers.get(1).nickname,
					-1);
		}

		String topicID;
		Boolean groupBegin = false;
		// A "topic_id" extra reopens an existing topic. Without one, the id is made from the
		// member ids by Topic.generateID, and more than two members mark a new group whose invite
		// is sent below.
		if (intent.getExtras().containsKey("topic_id")) {
			topicID = intent.getExtras().getString("topic_id");
		} else {
			topicID = Topic.generateID(this, receiversString);
			if (receivers.size() > 2) {
				groupBegin = true;
			}
		}

		// A topic id of "tutorial" sends every later message to tutorialChatting instead of
		// Chatting.send.
		if (topicID.equals("tutorial")) {
			tutorial = true;
		}

		mTopic = new Topic(this, topicID, mMyInfo.getUserId());

		// Each receiver goes into two separate lists, the Topic's and the adapter's; later code
		// merges or rebuilds the adapter list from the topic.
		for (i = 0; i < receivers.size(); i++) {
			mTopic.addReceiver(receivers.get(i));
			mTalkUserListAdapter.mList.add(receivers.get(i));
		}

		// Loads the topic into the Sketchbook in the saved mode before the badge and background
		// checks below read its element count.
		talkModeChange(mIsToonMode);

		// invite message
		if (groupBegin) {
			// Called before groupID is read from the status into the invite transaction.
			mTopic.groupActivate();

			ChatTransaction chatting = new ChatTransaction();
			chatting.sender = mMyInfo.getUserId();
			chatting.topicid = mTopic.getStatus().topicID;
			chatting.groupID = mTopic.getStatus().groupID;
			chatting.nickname = mMyInfo.getName();
			// The character picked in the input view wins; with none picked ("") the user's saved
			// expression id is used.
			chatting.expression = (mInputView.mChacterId.equals("")) ? mMyInfo
					.getExpressionId() : mInputView.mChacterId;
			chatting.command = "aradon.group.add";

			Topic.Receiver item;
			// The user's own entry takes the chosen expression so the stored topic shows the
			// current character. Every member goes into both incommers and receivers, so the
			// invite lists the whole new group as joining.
			for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers
					.iterator(); iter.hasNext();) {
				item = iter.next();

				if (item.identifier.equals(mMyInfo.getUserId())) {
					item.expression = chatting.expression;
				}

				chatting.getIncommers().add(item.chatReceiver());
				chatting.getReceivers().add(item.chatReceiver());
			}

			// A new group's invite is addressed to each member id, not to the group id as later
			// group adds are.
			for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers
					.iterator(); iter.hasNext();) {
				item = iter.next();

				chatting.getTarget().add(item.identifier);
			}

			// The push text is the sender's name, a newline, then the invite text built from this
			// transaction.
			chatting.push = mMyInfo.getName() + "\n"
					+ Topic.inviteMessage(this, chatting);

			// Any exception from sending is caught and ignored here, so setup continues even if
			// the invite could not be sent.
			try {
				if (tutorial) {
					tutorialChatting(chatting);
				} else {
					Chatting.send(chatting);
				}
			} catch (Exception e) {
			}
		}
		// invite message -- end

		int badge = Integer.parseInt(mTopic.getStatus().badge);
		// The badge is stored as a string; a positive count hides the TalkInfo notice before
		// resetBadge sets it back.
		if (badge > 0) {
			TalkInfo.hide(this);
		}

		// 1. the badge is cleared.
		mTopic.resetBadge();

		// The adapter already holds the intent's members, added in the loop above.
		mTalkUserListAdapter.notifyDataSetChanged();

		// With no background stored on the Sketchbook, the user's default background is queued for
		// the next outgoing message.
		if (mSketchbook.getBackgroundID().equals("")) {
			mBackground = mMyInfo.getBackgroundId();
		}

		// Title artwork shows only on an empty toon sketch, so any existing element hides it.
		if (mSketchbook.getElementsSize() > 0) {
			mTitleBackgroudView.setVisibility(View.GONE);
		}

		// Starts the tutorial sequence 500 ms later through tutorialProcess.
		if (tutorial) {
			tutorialProcess(_TUTORIAL_ACTION_BEGIN);
		}
	}

	// 리스트 에러 항목 부분
	public class TalkPoolData {
		boolean error = false;
		ChatTransaction chatting = null;
		String date = "";
	}

	/**
	 * Shows the TalkPoolData rows; hidden when removeRequest leaves it empty.
	 */
	ListView mTalkPoolList;
	TalkResendListAdapter mTalkPoolAdapter;
	/**
	 * Position of the pool entry shown in the resend popup, or -1 once removeRequest removes that
	 * entry; both resend dialogs check the range before using it.
	 */
	public int mSelectResendIndex;

	/**
	 * Called on a request echo. Rows are matched by equal getRequest() values, so a second echo
	 * for a request already in the pool adds nothing, though the list is still made visible. A new
	 * row gets the current time in the locale's SHORT style, e.g. "3:07 PM" for an English locale,
	 * and the list scrolls to that last row.
	 */
	public void addRequest(ChatTransaction chatting) {
		mTalkPoolList.setVisibility(ListView.VISIBLE);

		// Same match rule as removeRequest and errorRequest: the first row with an equal request
		// is the row for this transaction.
		for (TalkPoolData poolData : mTalkPoolAdapter.mList) {
			if (poolData.chatting.getRequest().equals(chatting.getRequest())) {
				return;
			}
		}

		TalkPoolData poolData = new TalkPoolData();
		poolData.error = false;
		poolData.chatting = chatting;
		DateFormat dateFormatter = DateFormat.getTimeInstance(
				DateFormat.SHORT, getResources()
						.getConfiguration().locale);
		poolData.date = dateFormatter.format(new Date());
		mTalkPoolAdapter.mList.add(poolData);
		mTalkPoolAdapter.notifyDataSetChanged();

		// 리스트 맨 하단으로 스크롤
		if ((mTalkPoolAdapter.getCount() - 1) >= 0) {
			mTalkPoolList.setSelection(mTalkPoolAdapter.getCount() - 1);
		}
	}

	/**
	 * Called on a response echo. It removes the first matching row and keeps mSelectResendIndex on
	 * the same item: with index 3 selected, removing row 1 makes it 2, removing row 3 makes it -1,
	 * and removing row 5 leaves it at 3.
	 */
	public void removeRequest(ChatTransaction chatting) {
		for (TalkPoolData poolData : mTalkPoolAdapter.mList) {
			if (poolData.chatting.getRequest().equals(chatting.getRequest())) {
				// The index is taken before the remove, since the selection shift below needs the
				// removed row's old position.
				int index = mTalkPoolAdapter.mList.indexOf(poolData);
				mTalkPoolAdapter.mList.remove(poolData);
				if (index < mSelectResendIndex) {
					mSelectResendIndex--;
				} else if (index == mSelectResendIndex) {
					mSelectResendIndex = -1;
				}
				mTalkPoolAdapter.notifyDataSetChanged();
				// Leaving the loop right after the remove keeps the for-each from stepping on past
				// a changed Vector.
				break;
			}
		}

		// Runs even when nothing matched, so an empty pool is hidden in either case.
		if (mTalkPoolAdapter.mList.size() <= 0) {
			mTalkPoolList.setVisibility(ListView.GONE);
		}
	}

	/**
	 * Called on a failed echo; the first matching row shows the resend icon. A failure with no
	 * matching row changes nothing, but the list is still redrawn.
	 */
	public void errorRequest(ChatTransaction chatting) {
		for (TalkPoolData poolData : mTalkPoolAdapter.mList) {
			if (poolData.chatting.getRequest().equals(chatting.getRequest())) {
				if (poolData.error == false) {
					poolData.error = true;
				}
				break;
			}
		}

		mTalkPoolAdapter.notifyDataSetChanged();
	}

	/**
	 * Only failed rows open the resend popup; rows still waiting ignore clicks.
	 */
	AdapterView.OnItemClickListener mPoolItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mTalkPoolAdapter.mList.get(position).error == true) {
				mSelectResendIndex = position;
				mTalkPoolAdapter.itemSelect();
			}
		}
	};

	/**
	 * Adapter over the pool rows; the activity reads and changes mList directly and calls
	 * notifyDataSetChanged itself after each change.
	 */
	public class TalkResendListAdapter extends BaseAdapter {
		public Vector<TalkPoolData> mList = new Vector<TalkPoolData>();
		public boolean isPortrait = false;
		LayoutInflater mInfalater;
		private Context mContext;

		public TalkResendListAdapter(Context context) {
			mContext = context;
			mInfalater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			return position;
		}

		/**
		 * Reuses convertView when given and looks up its child views each time; the row's error
		 * flag picks spinner or resend icon, and its text is the stored time, not the message.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				view = mInfalater.inflate(R.layout.cell_talk_resend_item, null);
			} else {
				view = convertView;
			}

			ProgressBar progress = (ProgressBar) view
					.findViewById(R.id.talk_resend_progress);
			ImageView resend = (ImageView) view
					.findViewById(R.id.talk_resend_image);
			TextView messageText = (TextView) view
					.findViewById(R.id.talk_resend_text);

			TalkPoolData chattingData = mList.get(position);
			if (chattingData.error) {
				progress.setVisibility(View.GONE);
				resend.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.VISIBLE);
				resend.setVisibility(View.GONE);
			}
			messageText.setText(chattingData.date);

			return view;
		}

		/**
		 * Reads mList at mSelectResendIndex without a range check, so the caller must set a valid
		 * index first, as mPoolItemClickListener does just before calling it.
		 */
		public void itemSelect() {
			TalkPoolData chattingData = mList.get(mSelectResendIndex);

			mResendLayout.setVisibility(View.VISIBLE);

			mResendView.setType(ProfilePopupView.TYPE_SEND_PROFILE);
			// The popup shows the sender's character from the transaction's expression, with an
			// empty second key.
			mResendView.setKey(chattingData.chatting.expression, "");

			mResendView.setMessage(chattingData.chatting.message);

			mResendView.setDate(chattingData.date);
		}
	}

	/**
	 * Only the resend overlay's background button is handled; tapping it hides the resend popup.
	 */
	public void onButtonClick(View view) {
		switch (view.getId()) {
		case R.id.talk_resend_background_btn: {
			mResendLayout.setVisibility(View.GONE);
		}
			break;
		}
	}


	/**
	 * Echo callbacks for chat transactions: a request adds a pool row, a response removes it and a
	 * failure marks it for resend.
	 */
	@Override
	public void chattingDidEchoRequest(ChatTransaction tr) {
		addRequest(tr);
	}

	@Override
	public void chattingDidEchoResponse(ChatTransaction tr) {
		removeRequest(tr);
	}

	@Override
	public void chattingDidEchoFailed(ChatTransaction tr) {
		errorRequest(tr);
	}

	/**
	 * Hides the member list, like a title tap while it is open.
	 */
	public void onCloseClick(View v) {

		mUserListLayout.setVisibility(RelativeLayout.GONE);
	}

	/**
	 * Member list adapter. After notifyListenedChatting or refreshUserlist merges members, the
	 * user's own entry sits at index 0, which the title rules skip by naming index 1.
	 */
	public class TalkUserListAdapter extends BaseAdapter {
		public Vector<Topic.Receiver> mList = new Vector<Topic.Receiver>();
		public boolean isPortrait = false;
		LayoutInflater mInfalater;
		private Context mContext;

		public TalkUserListAdapter(Context context) {
			mContext = context;
			mInfalater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			return position;
		}

		/**
		 * Row backgrounds depend on position: the last row uses the bottom image, other rows the
		 * center image, and row 0 also shows the shadow. With 3 rows: row 0 center plus shadow,
		 * row 1 center, row 2 bottom. With 1 row: bottom plus shadow.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			if (convertView == null) {
				view = mInfalater.inflate(R.layout.activity_talk_userlist_item,
						null);
			} else {
				view = convertView;
			}

			LinearLayout cell = (LinearLayout) view
					.findViewById(R.id.talk_userlist_item_layout);
			ImageView shadow = (ImageView) view
					.findViewById(R.id.talkl_userlist_shadow);
			ElementView element = (ElementView) view
					.findViewById(R.id.talkl_userlist_character_image);
			TextView nameText = (TextView) view
					.findViewById(R.id.talk_userlist_name_textview);

			// The shadow is reset first because recycled rows may carry it from row 0.
			shadow.setVisibility(View.GONE);

			if ((mList.size() - 1) == position) {
				if (position == 0) {
					cell.setBackgroundResource(R.drawable.chatting_image_interlocutor_bottom);
					shadow.setVisibility(View.VISIBLE);
				} else {
					cell.setBackgroundResource(R.drawable.chatting_image_interlocutor_bottom);

				}
			} else if (mList.size() > 1 && position == 0) {

				cell.setBackgroundResource(R.drawable.chatting_image_interlocutor_center);
				shadow.setVisibility(View.VISIBLE);
			} else {

				cell.setBackgroundResource(R.drawable.chatting_image_interlocutor_center);
			}

			// The element view draws the member's expression key and the text shows the nickname.
			Topic.Receiver receiver = mList.get(position);
			element.setKey(receiver.expression);

			nameText.setText(receiver.nickname);

			return view;
		}
	}

	/**
	 * Resend and delete only open a confirmation; the work is done in the ALERT_RESEND and
	 * ALERT_DELETE dialog handlers.
	 */
	ProfilePopupView.ProfileListener profileLister = new ProfilePopupView.ProfileListener() {
		@Override
		public void onProfileClick(View v, int action) {
			switch (action) {
			case 0: // 재전송
				echoSend();
				break;
			case 1: // 삭제
				echoDelete();
				break;
			case 2: // 닫기
				mResendLayout.setVisibility(RelativeLayout.GONE);
				break;
			}
		}
	};

	/**
	 * The left button returns to the main screen and closes all activities. The right button
	 * opens the settings popup only when tutorialProcess allows it. A title click toggles the
	 * member list and hides the input controls before showing it.
	 */
	private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {
		@Override
		public void onTitleClick(View v, int viewType, int type) {
			// The left button brings up the main screen and then closes this one with finishAll.
			if (viewType == TitleBar.TITLE_BAR_LEFT) {
				// 이전
				Intent i = new Intent(TalkActivity.this, ToontalkMain.class);
				startActivity(i);

				finishAll();
			} else if (viewType == TitleBar.TITLE_BAR_RIGHT) {
				// Outside the tutorial tutorialProcess returns true. In the tutorial it returns
				// false for MORE and posts a teller hint when below the block step, so the popup
				// stays closed.
				if (tutorialProcess(_TUTORIAL_ACTION_MORE)) {
					// 수정
					mPopupLayout.setVisibility(RelativeLayout.VISIBLE);
					// The popup background's alpha is set to 100 of 255, dimming the screen behind
					// it.
					mPopupLayout.getBackground().setAlpha(100);
					mUserListLayout.setVisibility(View.GONE);

					hideKeyPad();
				}
			} else if (viewType == TitleBar.TITLE_BAR_TITLE) {
				if (mUserListLayout.getVisibility() == View.VISIBLE) {
					mUserListLayout.setVisibility(View.GONE);
				} else {
					// The input control is closed before the member list opens, so the two never
					// show together from this path.
					mInputControl.hide();
					mUserListLayout.setVisibility(RelativeLayout.VISIBLE);
				}
			}
		}
	};

	/**
	 * The message goes through showDialog(int, String), which puts it in the bundle that
	 * onPrepareDialog reads.
	 */
	private void echoSend() {
		showDialog(ALERT_RESEND, getString(R.string.talk_request_failed_repeat_message));
	}

	private void echoDelete() {
		showDialog(ALERT_DELETE, getString(R.string.talk_request_failed_delete_message));
	}

	/**
	 * Sets the Sketchbook mode and reloads the topic so existing messages redraw in that mode. The
	 * title artwork shows only in toon mode with no elements; talk mode always hides it.
	 */
	private void talkModeChange(boolean isToonMode) {
		if (isToonMode) {
			mSketchbook.type = Sketchbook.Type.TOON;
			mSketchbook.readTopic(mTopic);
			if (mSketchbook.getElementsSize() > 0) {
				mTitleBackgroudView.setVisibility(View.GONE);
			} else {
				mTitleBackgroudView.setVisibility(View.VISIBLE);
			}
		} else {
			mSketchbook.type = Sketchbook.Type.TALK;
			mSketchbook.readTopic(mTopic);
			mTitleBackgroudView.setVisibility(View.GONE);
		}
	}

	// Back button.
	@Override
	public void onBackPressed() {

		// Back closes the topmost overlay first, in this order: input control, settings popup,
		// member list. Only when none is open does it open the main screen and close everything
		// with finishAll.
		if (mInputControl.isShow() == true) {
			mInputControl.hide();
		} else if (mPopupLayout.getVisibility() == View.VISIBLE) {
			mPopupLayout.setVisibility(View.GONE);
		} else if (mUserListLayout.getVisibility() == View.VISIBLE) {
			mUserListLayout.setVisibility(View.GONE);
		} else {
			// 이전
			Intent i = new Intent(this, ToontalkMain.class);
			startActivity(i);

			finishAll();
		}
	}

	/**
	 * Only RESULT_OK is handled, so cancelled picks do nothing. Every case except
	 * INTENT_CODE_PICK_SHOOT, INTENT_CODE_SHOP and the add-friends case relies on data.getData(),
	 * so a null result intent would throw.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if ( resultCode == RESULT_OK )
		{
			switch ( requestCode )
			{
				case InputCountrol.INTENT_CODE_PICK_SHOOT:
				{
					// Camera shots come back through the Uri that InputCountrol stored in
					// mShootUri, not through data, so this case works without a result intent.
					mUploadHelper.load( TTUploadHelper.TTUPLOAD_HELPER_PICK_SHOOT, mInputControl.mShootUri, this );
				}
				break;
	
				case InputCountrol.INTENT_CODE_PICK_ALBUM:
				{
					mUploadHelper.load( TTUploadHelper.TTUPLOAD_HELPER_PICK_ALBUM, data.getData(), this );
				}
				break;
	
				case InputCountrol.INTENT_CODE_VIDEO_ALBUM:
				{
					mUploadHelper.load( TTUploadHelper.TTUPLOAD_HELPER_VIDEO_ALBUM, data.getData(), this );
				}
				break;
	
				case InputCountrol.INTENT_CODE_VIDEO_SHOOT:
				{
					// 1. get path
					String path = getPath( data.getData() );
					// A video whose file path can't be found through MediaStore is not uploaded.
					if (path == null) break;
	
					// 2. upload
					mUploadHelper.load( TTUploadHelper.TTUPLOAD_HELPER_VIDEO_SHOOT, Uri.parse( path ), this );
				}
				break;
	
				case InputCountrol.INTENT_CODE_CONTACTS:
				{
					mUploadHelper.load( TTUploadHelper.TTUPLOAD_HELPER_CONTACTS, data.getData(), this );
				}
				break;
	
				case INTENT_REQUEST_CODE_SELECT_BACKGROUND: {
	
					// The picked background waits in mBackground and goes out with the next
					// message.
					mBackground = data.getStringExtra("selectId");
	
				}
					break;
	
				case INTENT_REQUEST_CODE_ADD_FRIENDS: {
	
					// Picked friends are appended to the adapter's list only; the four extras must
					// have equal length, as in setUpView.
					ArrayList<String> user_idList = data
							.getStringArrayListExtra("user_id");
					ArrayList<String> nameList = data
							.getStringArrayListExtra("name");
					ArrayList<String> accountList = data
							.getStringArrayListExtra("account");
					ArrayList<String> expression_idList = data
							.getStringArrayListExtra("expression_id");
	
					int i = 0;
					for (i = 0; i < user_idList.size(); i++) {
						Topic.Receiver receiver = new Topic.Receiver();
						receiver.identifier = user_idList.get(i);
						receiver.nickname = nameList.get(i);
						receiver.account = accountList.get(i);
						receiver.expression = expression_idList.get(i);
						
						mTalkUserListAdapter.mList.add(receiver);
					}
	
					// Same title rules as setUpView, now counting old and new members together.
					if (mTalkUserListAdapter.mList.size() > 2) {
						mTitlebar.setTitle(((Topic.Receiver) mTalkUserListAdapter
								.getItem(1)).nickname
								+ "("
								+ getString(R.string.shop_detail_alert_gift_06)
								+ " "
								+ (mTalkUserListAdapter.mList.size() - 1)
								+ getString(R.string.friend_text_count) + ")",
								-1);
					} else if (mTalkUserListAdapter.mList.size() < 2) {
						if (mTalkUserListAdapter.mList.size() > 0) {
							mTitlebar.setTitle(
									((Topic.Receiver) mTalkUserListAdapter.getItem(0)).nickname,
									-1);
						}
					} else {
						mTitlebar.setTitle(
								((Topic.Receiver) mTalkUserListAdapter.getItem(1)).nickname,
								-1);
					}
	
					// The input control gets every member now in the list, old and new.
					ArrayList<String> total_user_idList = new ArrayList<String>();
	
					for (i = 0; i < mTalkUserListAdapter.mList.size(); i++) {
						total_user_idList
								.add(((Topic.Receiver) mTalkUserListAdapter.getItem(i)).identifier);
					}
	
					mInputControl.setFriends(total_user_idList);
	
					ChatTransaction chattingTr;
					Topic.Receiver item;
	
					// A topic that already has a group id gets one "aradon.group.add" addressed to
					// the group id plus each new member's id. Only the new members go into
					// incommers, while receivers list every member of the current topic.
					if (mTopic.getStatus().groupID.length() > 0) {
						chattingTr = new ChatTransaction();
						chattingTr.sender = mMyInfo.getUserId();
						chattingTr.topicid = mTopic.getStatus().topicID;
						chattingTr.groupID = mTopic.getStatus().groupID;
						chattingTr.nickname = mMyInfo.getName();
						chattingTr.expression = (mInputView.mChacterId
								.equals("")) ? mMyInfo.getExpressionId()
								: mInputView.mChacterId;
						chattingTr.command = "aradon.group.add";
	
						chattingTr.getTarget().add(
								mTopic.getStatus().groupID);
	
						for (i = 0; i < user_idList.size(); i++) {
							Topic.Receiver receiver = new Topic.Receiver();
							receiver.identifier = user_idList
									.get(i);
							receiver.expression = expression_idList
									.get(i);
							receiver.account = accountList.get(i);
							receiver.nickname = nameList.get(i);
	
							chattingTr.getIncommers().add(
									receiver.chatReceiver());
							chattingTr.getTarget().add(
									user_idList.get(i));
						}
	
						for (Iterator<Topic.Receiver> iter = mTopic
								.getStatus().receivers.iterator(); iter
								.hasNext();) {
							item = iter.next();
	
							if (item.identifier.equals(mMyInfo
									.getUserId())) {
								item.expression = chattingTr.expression;
							}
	
							chattingTr.getReceivers().add(
									item.chatReceiver());
						}
	
						chattingTr.push = Topic.inviteMessage(
								this, chattingTr);
	
						if (tutorial) {
							tutorialChatting(chattingTr);
						} else {
							Chatting.send(chattingTr);
						}
						// Leaves the switch case here, so an existing group is never turned into a
						// new topic.
						break;
					}
	
					// With no group yet, the whole member list, old and new, defines a new topic
					// id, and mTopic is replaced by a new group Topic.
					Vector<Topic.Receiver> receivers = mTalkUserListAdapter.mList;
	
					Vector<String> receiversString = new Vector<String>();
					for (Topic.Receiver receiver : receivers) {
						receiversString.add(receiver.identifier);
					}
	
					String topicID = Topic.generateID(this,
							receiversString);
	
					mTopic = new Topic(this, topicID,
							mMyInfo.getUserId());
					mTopic.groupActivate();
	
					for (Topic.Receiver receiver : receivers) {
						mTopic.addReceiver(receiver);
					}
	
					// The Sketchbook now shows the new topic instead of the old one.
					mSketchbook.readTopic(mTopic);
	
					// invite message
					chattingTr = new ChatTransaction();
					chattingTr.sender = mMyInfo.getUserId();
					chattingTr.topicid = mTopic.getStatus().topicID;
					chattingTr.groupID = mTopic.getStatus().groupID;
					chattingTr.nickname = mMyInfo.getName();
					chattingTr.expression = (mInputView.mChacterId
							.equals("")) ? mMyInfo.getExpressionId()
							: mInputView.mChacterId;
					chattingTr.command = "aradon.group.add";
	
					for (Iterator<Topic.Receiver> iter = mTopic
							.getStatus().receivers.iterator(); iter
							.hasNext();) {
						item = iter.next();
	
						if (item.identifier.equals(mMyInfo
								.getUserId())) {
							item.expression = chattingTr.expression;
						}
	
						chattingTr.getIncommers().add(
								item.chatReceiver());
						chattingTr.getReceivers().add(
								item.chatReceiver());
					}
	
					for (Iterator<Topic.Receiver> iter = mTopic
							.getStatus().receivers.iterator(); iter
							.hasNext();) {
						item = iter.next();
	
						chattingTr.getTarget().add(item.identifier);
					}
	
					chattingTr.push = mMyInfo.getName()
							+ "\n"
							+ Topic.inviteMessage(this,
									chattingTr);
	
					if (tutorial) {
						tutorialChatting(chattingTr);
					} else {
						Chatting.send(chattingTr);
					}
					break;
				}
				
				case InputCountrol.INTENT_CODE_SHOP:
				{
					// The item list is requested again after the shop closes, so the input control
					// can show items from the shop.
					performSYST0006();
				}
				break;
			}
		}
	}

	// uri 에서 파일 경로 얻기
	private String getPath(Uri uri) {
		// Asks MediaStore for the DATA column of the Uri and returns it from the first row; a null
		// cursor gives null, which the caller treats as no path.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null) return null;
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Closes the popup and opens the background picker; its "selectId" result is handled under
	 * INTENT_REQUEST_CODE_SELECT_BACKGROUND.
	 */
	public void onBackgroundClick(View view) {
		mPopupLayout.setVisibility(RelativeLayout.GONE);
		startActivityForResult(new Intent(this, TalkSelectBackgroundActivity.class), INTENT_REQUEST_CODE_SELECT_BACKGROUND);
	}

	/**
	 * Each popup button first closes the popup, then starts its own action.
	 */
	public void onPopupButtonClick(View view) {
		switch (view.getId()) {
		case R.id.talk_popup_close_button: {
			mPopupLayout.setVisibility(RelativeLayout.GONE);
		}
			break;

		case R.id.talk_popup_button_00: {
			mPopupLayout.setVisibility(RelativeLayout.GONE);

			// InviteActivity gets "TYPE" set to "TALK" and the current member ids as "FRIENDS";
			// its result returns under INTENT_REQUEST_CODE_ADD_FRIENDS.
			Intent intent = new Intent(this, InviteActivity.class);

			intent.putExtra("TYPE", "TALK");

			ArrayList<String> friendsList = new ArrayList<String>();

			for (int i = 0; i < mTalkUserListAdapter.mList.size(); i++) {
				Topic.Receiver receiver = (Topic.Receiver) mTalkUserListAdapter.getItem(i);
				friendsList.add(receiver.identifier);
			}

			intent.putExtra("FRIENDS", friendsList);

			startActivityForResult(intent, INTENT_REQUEST_CODE_ADD_FRIENDS);
		}
			break;

		case R.id.talk_popup_button_02: {
			mPopupLayout.setVisibility(RelativeLayout.GONE);

			// Asks to switch to the opposite mode; the chosen mode is saved only when the dialog
			// is confirmed.
			if (mIsToonMode) {
				showDialog(ALERT_MOD_CHANGE00, getString(R.string.talk_popup_alert_nomalmode_change));
			} else {
				showDialog(ALERT_MOD_CHANGE01, getString(R.string.talk_popup_alert_toonmode_change));
			}
		}
			break;

		case R.id.talk_popup_button_03: {
			mPopupLayout.setVisibility(RelativeLayout.GONE);

			// Builds the email export as a JSON string: sender name, member nicknames joined by ",
			// " (members A, B, C give "A, B, C"), the Sketchbook as text and as JSON. With no
			// members, name stays null, and org.json's put with a null value removes the key.
			JSONObject object = new JSONObject();
			try {
				object.put("sender", mMyInfo.getName());

				int i = 0;
				Iterator<Topic.Receiver> it = mTalkUserListAdapter.mList.iterator();
				String name = null;

				while (it.hasNext()) {
					String temp = it.next().nickname;

					if (i == 0) {
						name = temp;
					} else {
						name = name + ", " + temp;
					}
					i++;
				}

				object.put("name", name);
				object.put("textdata", mSketchbook.toString());
				object.put("alldata", mSketchbook.toJSONObject());

				Intent intent = new Intent(this, TalkSendEmailActivity.class);
				intent.putExtra("datas", object.toString());

				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
			break;

		case R.id.talk_popup_button_04: {
			mPopupLayout.setVisibility(RelativeLayout.GONE);

			// Clearing and leaving both ask first; the work is in their dialog handlers.
			showDialog(ALERT_TALK_CLEAR, getString(R.string.talk_popup_alert_message_all_delete));
		}
			break;

		case R.id.talk_popup_button_05: {
			mPopupLayout.setVisibility(RelativeLayout.GONE);

			showDialog(ALERT_TALK_CLOSE, getString(R.string.talk_popup_alert_out));
		}
			break;
		}
	}

	/**
	 * Managed dialogs are created once per id and then reused, so the text is a placeholder here
	 * and is set each time in onPrepareDialog. ALERT_TALK_EDIT returns its own AlertDialog early;
	 * an unknown id gets a CustomDialog with no buttons.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage(" ");

		switch (id) {

		case ALERT_MOD_CHANGE00: {
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// The new mode is saved in mStatus before the redraw, so it also holds
							// for later screens.
							mIsToonMode = false;
							mStatus.setToonMode(mIsToonMode);

							talkModeChange(mIsToonMode);
						}
					});

			builder.setNegativeButton(getString(R.string.alert_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
		}
			break;

		case ALERT_MOD_CHANGE01: {
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							mIsToonMode = true;
							mStatus.setToonMode(mIsToonMode);

							talkModeChange(mIsToonMode);
						}
					});

			builder.setNegativeButton(getString(R.string.alert_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
		}
			break;

		case ALERT_TALK_CLEAR: {
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Deletes the stored messages, reloads the empty topic and shows the
							// title artwork again when nothing is left.
							mTopic.clear();
							mSketchbook.readTopic(mTopic);

							if (mSketchbook.getElementsSize() <= 0) {
								mTitleBackgroudView.setVisibility(View.VISIBLE);
							}
						}
					});

			builder.setNegativeButton(getString(R.string.alert_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
		}
			break;

		case ALERT_TALK_CLOSE: {
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// Only a group topic notifies the others: an "aradon.group.del" goes
							// to the group id and the user's own id, with the exit message as
							// push. Every topic is then removed from storage and the screen
							// closes.
							if (mTopic.getStatus().groupID.length() > 0) {
								ChatTransaction chatting = new ChatTransaction();
								chatting.sender = mMyInfo.getUserId();
								chatting.topicid = mTopic.getStatus().topicID;
								chatting.groupID = mTopic.getStatus().groupID;
								chatting.nickname = mMyInfo.getName();
								chatting.expression = (mInputView.mChacterId
										.equals("")) ? mMyInfo.getExpressionId()
										: mInputView.mChacterId;
								chatting.command = "aradon.group.del";

								chatting.getTarget().add(
										mTopic.getStatus().groupID);
								chatting.getTarget().add(
										mMyInfo.getUserId());

								chatting.push = mMyInfo.getName()
										+ "\n"
										+ Topic.exitMessage(TalkActivity.this,
												chatting);

								if (tutorial) {
									tutorialChatting(chatting);
								} else {
									Chatting.send(chatting);
								}
							}

							Topic.removeTopic(TalkActivity.this,
									mTopic.getStatus().topicID,
									mMyInfo.getUserId());

							finish();


						}
					});

			builder.setNegativeButton(getString(R.string.alert_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
		}
			break;

		// Used for the oversize upload notice; OK only closes the dialog.
		case ALERT_CLOSE: {
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});
		}
			break;

		case ALERT_RESEND: {
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// The pool can change between opening the popup and confirming, and
							// removeRequest sets the index to -1, so a stale index just closes the
							// popup.
							if (mSelectResendIndex < 0
									|| mSelectResendIndex >= mTalkPoolAdapter.mList
											.size()) {
								mResendLayout.setVisibility(View.GONE);
								return;
							}

							TalkPoolData poolData = mTalkPoolAdapter.mList
									.get(mSelectResendIndex);

							// Clearing the error makes the row show the spinner again; the same
							// row stays until a response echo removes it.
							poolData.error = false;

							// Receivers and targets are rebuilt from the current topic, so members
							// who joined since the first attempt are included in the resend.
							poolData.chatting.getReceivers()
									.removeAllElements();
							poolData.chatting.getTarget().removeAllElements();

							for (Iterator<Topic.Receiver> iter = mTopic
									.getStatus().receivers.iterator(); iter
									.hasNext();) {
								Topic.Receiver item = iter.next();

								if (item.identifier.equals(mStatus
										.getUserKey())) {
									item.expression = poolData.chatting.expression;
								}
								poolData.chatting.getReceivers().add(
										item.chatReceiver());
							}

							// Same addressing as a normal send: the group id when the topic has
							// one, otherwise every member id.
							if (mTopic.getStatus().groupID.length() > 0) {
								poolData.chatting.getTarget().add(
										mTopic.getStatus().groupID);
							} else {
								for (Iterator<Topic.Receiver> iter = mTopic
										.getStatus().receivers.iterator(); iter
										.hasNext();) {
									poolData.chatting.getTarget().add(
											iter.next().identifier);
								}
							}


							if (tutorial) {
								tutorialChatting(poolData.chatting);
							} else {
								Chatting.send(poolData.chatting);
							}

							// Redraws the row, now showing its spinner, before the popup closes.
							mTalkPoolAdapter.notifyDataSetChanged();

							mResendLayout.setVisibility(View.GONE);
						}
					});

			builder.setNegativeButton(getString(R.string.alert_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {


						}
					});
		}
			break;

		case ALERT_DELETE: {
			builder.setPositiveButton(getString(R.string.alert_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {


							// Delete only drops the local pool row; nothing is sent.
							if (mSelectResendIndex >= 0
									&& mSelectResendIndex < mTalkPoolAdapter.mList
											.size()) {
								mTalkPoolAdapter.mList
										.remove(mSelectResendIndex);
								mTalkPoolAdapter.notifyDataSetChanged();
							}

							mResendLayout.setVisibility(View.GONE);
						}
					});

			builder.setNegativeButton(getString(R.string.alert_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {


						}
					});
		}
			break;

		case ALERT_TALK_EDIT: {
            // Item 0 copies the menu text to the clipboard through android.text.ClipboardManager;
            // item 1 shares it as plain text through an ACTION_SEND chooser. With no text in
            // sMenuData, an empty string is used.
            return new AlertDialog.Builder(this)
            .setTitle(R.string.menu_title_talk_edit)
            .setItems(R.array.array_talk_edit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	switch(which) {
                	case 0:
                	{
                		String text = (sMenuData.containsKey(CONTEXT_MENU_TEXT_KEY))?(String)sMenuData.get(CONTEXT_MENU_TEXT_KEY):"";
                		
						ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clip.setText( text );
                		break;
                	}

                	case 1:
                	{
                		String text = (sMenuData.containsKey(CONTEXT_MENU_TEXT_KEY))?(String)sMenuData.get(CONTEXT_MENU_TEXT_KEY):"";

                		if ( text != null && text.length() <= 0 )
                		{
                			text = "";
                		}

                		Intent sendIntent = new Intent(Intent.ACTION_SEND);
                		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                		sendIntent.setType("text/plain");
                		startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_title_talk_edit)));
                		break;
                	}
                		
                	default:
                		break;
                	}
                }
            })
            .create();
		}

		default:
			break;
		}

		return builder.create();
	}

	/**
	 * Reads "MESSAGE" from the bundle built by showDialog(int, String) and sets it on whichever
	 * dialog kind was created, before every display of the cached dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		String message = bundle.getString("MESSAGE");
		if (message.length() >= 0) {
			if ( dialog instanceof CustomDialog ) {
				((CustomDialog) dialog).setMessage(message);
			} else {
				((AlertDialog) dialog).setMessage(message);
			}
		}

		super.onPrepareDialog(id, dialog, bundle);
	}

	/**
	 * Every dialog in this class is opened through this method, which puts the text under the
	 * "MESSAGE" key for onPrepareDialog.
	 */
	public void showDialog(int id, String text) {
		Bundle bundle = new Bundle();
		bundle.putString("MESSAGE", text);
		showDialog(id, bundle);
	}

	private InputView.OnSendListener mSendListener = new InputView.OnSendListener() {

		// Builds an "app.message" from the input view and sends it. setClient ties the transaction
		// to this activity. The character index becomes a two-digit, one-based code: index 0 gives
		// "01", 11 gives "12", and -1 gives "".
		@Override
		public void onSend(InputView inputView) {

			ChatTransaction chattingTr = new ChatTransaction();
			chattingTr.setClient(TalkActivity.this);
			chattingTr.sender = mMyInfo.getUserId();
			chattingTr.topicid = mTopic.getStatus().topicID;
			chattingTr.groupID = mTopic.getStatus().groupID;
			chattingTr.nickname = mMyInfo.getName();
			chattingTr.message = inputView.mMessage;
			chattingTr.balloon = inputView.mSpeechbubleId;
			chattingTr.expression = inputView.mChacterId;
			chattingTr.action = inputView.mEffectId;
			chattingTr.command = "app.message";

			if (inputView.mChacterSelectIndex < 0) {
				chattingTr.code = "";
			} else {
				chattingTr.code = String.format("%02d",
						inputView.mChacterSelectIndex + 1);
			}
			// A background chosen in the input view replaces any queued one; either way it is used
			// once and then cleared.
			if (inputView.mBackgroundId.length() > 0) {
				mBackground = inputView.mBackgroundId;
			}

			chattingTr.background = mBackground;
			mBackground = "";

			Topic.Receiver item;

			// Every topic member is a receiver, and the user's own entry takes the expression of
			// this message.
			for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers
					.iterator(); iter.hasNext();) {
				item = iter.next();

				if (item.identifier.equals(mMyInfo.getUserId())) {
					item.expression = chattingTr.expression;
				}

				chattingTr.getReceivers().add(item.chatReceiver());
			}

			// A group topic is addressed by its group id; a one-to-one topic by each member id.
			if (mTopic.getStatus().groupID.length() > 0) {
				chattingTr.getTarget().add(mTopic.getStatus().groupID);
			} else {
				for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers
						.iterator(); iter.hasNext();) {
					item = iter.next();
					chattingTr.getTarget().add(item.identifier);
				}
			}


			// Push text is set only for messages with no text: a balloon gives push_message_00, an
			// action gives push_message_01, otherwise the character index 0 to 11 picks
			// push_message_02 to push_message_13. Any other index leaves push unset.
			if (chattingTr.message.length() <= 0) {
				if (chattingTr.balloon.length() > 0) {
					chattingTr.push = mMyInfo.getName() + "\n"
							+ getString(R.string.push_message_00);
				} else if (chattingTr.action.length() > 0) {
					chattingTr.push = mMyInfo.getName() + "\n"
							+ getString(R.string.push_message_01);
				} else {
					switch (inputView.mChacterSelectIndex) {
					case 0:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_02);
						break;
					case 1:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_03);
						break;
					case 2:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_04);
						break;
					case 3:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_05);
						break;
					case 4:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_06);
						break;
					case 5:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_07);
						break;
					case 6:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_08);
						break;
					case 7:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_09);
						break;
					case 8:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_10);
						break;
					case 9:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_11);
						break;
					case 10:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_12);
						break;
					case 11:
						chattingTr.push = mMyInfo.getName() + "\n"
								+ getString(R.string.push_message_13);
						break;
					}
				}
			}
			if (tutorial) {
				tutorialChatting(chattingTr);
			} else {
				Chatting.send(chattingTr);
			}
		}
	};

	private InputView.OnEffectClickListener mEffectListener = new InputView.OnEffectClickListener() {
		// Sends an effect with no text; balloon, expression and action come from the input view's
		// getters. Push is always push_message_01, the code and background follow onSend's rules,
		// and the input control closes after sending.
		@Override
		public void onEffectClick(InputView inputView) {

			ChatTransaction chattingTr = new ChatTransaction();
			chattingTr.setClient(TalkActivity.this);
			chattingTr.sender = mMyInfo.getUserId();
			chattingTr.topicid = mTopic.getStatus().topicID;
			chattingTr.groupID = mTopic.getStatus().groupID;
			chattingTr.nickname = mMyInfo.getName();
			chattingTr.message = "";
			chattingTr.balloon = inputView.getBalloon();
			chattingTr.expression = inputView.getExpression();
			chattingTr.action = inputView.getAction();
			chattingTr.command = "app.message";

			chattingTr.push = mMyInfo.getName() + "\n"
					+ getString(R.string.push_message_01);

			if (inputView.mChacterSelectIndex < 0) {
				chattingTr.code = "";
			} else {
				chattingTr.code = String.format("%02d",
						inputView.mChacterSelectIndex + 1);
			}
			if (inputView.mBackgroundId.length() > 0) {
				mBackground = inputView.mBackgroundId;
			}

			chattingTr.background = mBackground;
			mBackground = "";

			Topic.Receiver item;

			for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers
					.iterator(); iter.hasNext();) {
				item = iter.next();

				if (item.identifier.equals(mMyInfo.getUserId())) {
					item.expression = chattingTr.expression;
				}

				chattingTr.getReceivers().add(item.chatReceiver());
			}

			if (mTopic.getStatus().groupID.length() > 0) {
				chattingTr.getTarget().add(mTopic.getStatus().groupID);
			} else {
				for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers
						.iterator(); iter.hasNext();) {
					item = iter.next();
					chattingTr.getTarget().add(item.identifier);
				}
			}

			if (tutorial) {
				tutorialChatting(chattingTr);
			} else {
				Chatting.send(chattingTr);
			}

			mInputControl.hide();
		}
	};

	/**
	 * The input control is resized for portrait when the new orientation is portrait, and for the
	 * other layout otherwise.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		mInputControl
				.resize((newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? true
						: false);

	}

	/**
	 * Entry point for every incoming chat, and for local tutorial chats. A chat for another topic,
	 * or one whose topicid throws on compare, is ignored. Each known command becomes a Message for
	 * the Sketchbook, a leaving member is removed, and members stored in the topic but missing
	 * from the list are added back.
	 */
	@Override
	protected void notifyListenedChatting(ChatTransaction tr) {
		try {
			if (tr.topicid.equals(mTopic.getStatus().topicID) == false) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		// The topic is reloaded and its badge cleared, so messages read on screen don't count as
		// unread.
		mTopic.refresh();
		mTopic.resetBadge();

		// Attachments keep their data JSON in the Message; a null result becomes an empty object.
		if (tr.command.equals("app.data") == true) {
			mSketchbook.updateDate(tr.getCreated() + "");

			Message message = new Message();
			message.style = "story";
			message.background = tr.background;
			message.expression = tr.expression;
			message.action = tr.action;
			message.created = tr.getCreated() + "";
			message.balloon = tr.balloon;
			message.code = tr.code;
			message.nickname = tr.nickname;
			message.story = tr.message;
			message.teller = tr.sender;
			message.data = tr.data.toJSONObject();

			if (message.data == null) {
				message.data = new JSONObject();
			}

			mSketchbook.speakingAboutStory(message);
			mSketchbook.scrollToLast();
		}

		// Text messages are drawn as "story" style with the sender as teller.
		if (tr.command.equals("app.message") == true) {
			mSketchbook.updateDate(tr.getCreated() + "");

			Message message = new Message();
			message.style = "story";
			message.background = tr.background;
			message.expression = tr.expression;
			message.action = tr.action;
			message.created = tr.getCreated() + "";
			message.balloon = tr.balloon;
			message.code = tr.code;
			message.nickname = tr.nickname;
			message.story = tr.message;
			message.teller = tr.sender;

			mSketchbook.speakingAboutStory(message);
			mSketchbook.scrollToLast();
		}

		// Joins and leaves are drawn as "tag" style lines whose text comes from
		// Topic.inviteMessage or Topic.exitMessage.
		if (tr.command.equals("aradon.group.add") == true) {
			mSketchbook.updateDate(tr.getCreated() + "");

			Message message = new Message();
			message.style = "tag";
			message.background = tr.background;
			message.expression = tr.expression;
			message.action = tr.action;
			message.created = tr.getCreated() + "";
			message.balloon = tr.balloon;
			message.code = tr.code;
			message.nickname = tr.nickname;
			message.story = Topic.inviteMessage(this, tr);
			message.teller = tr.sender;

			mSketchbook.speakingAboutStory(message);
			mSketchbook.scrollToLast();
		}

		if (tr.command.equals("aradon.group.del") == true) {
			mSketchbook.updateDate(tr.getCreated() + "");

			Message message = new Message();
			message.style = "tag";
			message.background = tr.background;
			message.expression = tr.expression;
			message.action = tr.action;
			message.created = tr.getCreated() + "";
			message.balloon = tr.balloon;
			message.code = tr.code;
			message.nickname = tr.nickname;
			message.story = Topic.exitMessage(this, tr);
			message.teller = tr.sender;

			mSketchbook.speakingAboutStory(message);
			mSketchbook.scrollToLast();

			// Removes the leaving sender from the member list; leaving the loop right after the
			// remove stops the for-each from going on over a changed Vector.
			for (Topic.Receiver receiver : mTalkUserListAdapter.mList) {
				if (receiver.identifier.equals(tr.sender) == true) {
					mTalkUserListAdapter.mList.remove(receiver);
					break;
				}
			}

			mTalkUserListAdapter.notifyDataSetChanged();

			if (mTalkUserListAdapter.mList.size() > 2) {
				mTitlebar
						.setTitle(
								((Topic.Receiver) mTalkUserListAdapter.getItem(1)).nickname
										+ "("
										+ getString(R.string.shop_detail_alert_gift_06)
										+ " "
										+ (mTalkUserListAdapter.mList.size() - 1)
										+ getString(R.string.friend_text_count)
										+ ")", -1);
			} else if (mTalkUserListAdapter.mList.size() < 2) {
				if (mTalkUserListAdapter.mList.size() > 0) {
					mTitlebar.setTitle(((Topic.Receiver) mTalkUserListAdapter
							.getItem(0)).nickname, -1);
				}
			} else {
				mTitlebar
						.setTitle(
								((Topic.Receiver) mTalkUserListAdapter.getItem(1)).nickname,
								-1);
			}
		}

		// Adds any stored receiver whose id is not in the member list. The user's own entry is put
		// at index 0, others are appended, and the title rules then name index 1 as the first
		// other member.
		try {
			boolean isChange = false;
			for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers
					.iterator(); iter.hasNext();) {
				Topic.Receiver item = iter.next();
				boolean isCheck = false;

				for (Topic.Receiver receiver : mTalkUserListAdapter.mList) {
					if (receiver.identifier.equals(item.identifier) == true) {
						isCheck = true;
						break;
					}
				}

				if (isCheck == false) {
					if (mMyInfo.getUserId().equals(item.identifier) == true) {
						Topic.Receiver receiver = new Topic.Receiver();
						receiver.identifier = item.identifier;
						receiver.nickname = item.nickname;
						receiver.account = item.account;
						receiver.expression = item.expression;

						mTalkUserListAdapter.mList.add(0, receiver);
					} else {
						Topic.Receiver receiver = new Topic.Receiver();
						receiver.identifier = item.identifier;
						receiver.nickname = item.nickname;
						receiver.account = item.account;
						receiver.expression = item.expression;

						mTalkUserListAdapter.mList.add(receiver);
					}

					isChange = true;
				}
			}
			
			if ( isChange )
			{
				mTalkUserListAdapter.notifyDataSetChanged();
	
				// For a list [me, A, B] this gives "A(" + gift_06 + " 2" + friend_text_count +
				// ")".
				if (mTalkUserListAdapter.mList.size() > 2) {
					mTitlebar
							.setTitle(
									((Topic.Receiver) mTalkUserListAdapter.getItem(1)).nickname
											+ "("
											+ getString(R.string.shop_detail_alert_gift_06)
											+ " "
											+ (mTalkUserListAdapter.mList.size() - 1)
											+ getString(R.string.friend_text_count)
											+ ")", -1);
				} else if (mTalkUserListAdapter.mList.size() < 2) {
					if (mTalkUserListAdapter.mList.size() > 0) {
						mTitlebar.setTitle(
								((Topic.Receiver) mTalkUserListAdapter.getItem(0)).nickname,
								-1);
					}
				} else {
					mTitlebar
							.setTitle(
									((Topic.Receiver) mTalkUserListAdapter.getItem(1)).nickname,
									-1);
				}
	
				// The input control gets the merged id list only when something was added.
				ArrayList<String> user_idList = new ArrayList<String>();
				for (int i = 0; i < mTalkUserListAdapter.mList.size(); i++) {
					user_idList
							.add(((Topic.Receiver) mTalkUserListAdapter.getItem(i)).identifier);
				}
	
				mInputControl.setFriends(user_idList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mSketchbook.getElementsSize() > 0) {
			mTitleBackgroudView.setVisibility(View.GONE);
		}

		// Uses the topic's last message name, worked out for the current user.
		mSketchbook.setLastMessage(mTopic.getLastMessageName(mMyInfo.getUserId()));
	}

	/**
	 * The list is emptied and rebuilt from a freshly loaded Topic, so changes stored while the
	 * screen was away show up. Because of the clear, any stored member counts as a change. A topic
	 * with no stored status yet keeps the list set up from the intent.
	 */
	private void refreshUserlist() {
		// A topic with nothing stored yet returns before the clear, so the list built from the
		// intent stays.
		if (!Topic.existTopic(this, mTopic.getStatus().topicID, mMyInfo.getUserId())) return;
		if ( mTalkUserListAdapter != null && mTalkUserListAdapter.mList != null )
			mTalkUserListAdapter.mList.removeAllElements();
		try {
			boolean isChange = false;
			// A fresh Topic is loaded from storage here rather than trusting mTopic's copy in
			// memory.
			Topic topic = new Topic(TalkActivity.this, mTopic.getStatus().topicID,
					mMyInfo.getUserId());
			for (Iterator<Topic.Receiver> iter = topic.getStatus().receivers
					.iterator(); iter.hasNext();) {
				Topic.Receiver item = iter.next();
				boolean isCheck = false;

				for (Topic.Receiver receiver : mTalkUserListAdapter.mList) {
					if (receiver.identifier.equals(item.identifier) == true) {
						isCheck = true;
						break;
					}
				}

				if (isCheck == false) {
					if (mMyInfo.getUserId().equals(item.identifier) == true) {
						Topic.Receiver receiver = new Topic.Receiver();
						receiver.identifier = item.identifier;
						receiver.nickname = item.nickname;
						receiver.account = item.account;
						receiver.expression = item.expression;

						mTalkUserListAdapter.mList.add(0, receiver);
					} else {
						Topic.Receiver receiver = new Topic.Receiver();
						receiver.identifier = item.identifier;
						receiver.nickname = item.nickname;
						receiver.account = item.account;
						receiver.expression = item.expression;

						mTalkUserListAdapter.mList.add(receiver);
					}

					isChange = true;
				}
			}
			
			// After the clear every stored member counts as new, so with any member stored the
			// title and friend list are always rebuilt.
			if ( isChange )
			{
				mTalkUserListAdapter.notifyDataSetChanged();
	
				if (mTalkUserListAdapter.mList.size() > 2) {
					mTitlebar
							.setTitle(
									((Topic.Receiver) mTalkUserListAdapter.getItem(1)).nickname
											+ "("
											+ getString(R.string.shop_detail_alert_gift_06)
											+ " "
											+ (mTalkUserListAdapter.mList.size() - 1)
											+ getString(R.string.friend_text_count)
											+ ")", -1);
				} else if (mTalkUserListAdapter.mList.size() < 2) {
					if (mTalkUserListAdapter.mList.size() > 0) {
						mTitlebar.setTitle(
								((Topic.Receiver) mTalkUserListAdapter.getItem(0)).nickname,
								-1);
					}
				} else {
					mTitlebar
							.setTitle(
									((Topic.Receiver) mTalkUserListAdapter.getItem(1)).nickname,
									-1);
				}
	
				ArrayList<String> user_idList = new ArrayList<String>();
				for (int i = 0; i < mTalkUserListAdapter.mList.size(); i++) {
					user_idList
							.add(((Topic.Receiver) mTalkUserListAdapter.getItem(i)).identifier);
				}
	
				mInputControl.setFriends(user_idList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets the base class handle the transaction first, then sends "SYST0006" responses to
	 * notifyListenedSYST0006.
	 */
	@Override
	protected void notifyListenedTransaction(ProcessorProperty property,
			Transaction transaction) {
		super.notifyListenedTransaction(property, transaction);

		if (transaction instanceof StandardJSONTransaction) {
			StandardJSONTransaction tr = (StandardJSONTransaction)transaction;
			
			if ( tr.CODE.equals( "SYST0006" ) )
			{
				notifyListenedSYST0006( tr );
			}
		}
	}
	
	/**
	 * This is requested from onCreate, from onNewIntent and after result INTENT_CODE_SHOP.
	 */
	private void performSYST0006( )
	{
		// The request carries only the user's id.
		StandardJSONTransaction tr = new StandardJSONTransaction( "SYST0006" );

		tr.put( "user_id", mMyInfo.getUserId() );

		performBLNoSecure( tr );
	}
	
	/**
	 * The "item_list" array from the response goes straight to the input control.
	 */
	private void notifyListenedSYST0006( StandardJSONTransaction tr )
	{
		JSONArray item_list = tr.getArray( "item_list" );

		mInputControl.setItemDatas( item_list );
	}

	/**
	 * Runs when the upload is done. It wraps the uploader's key, path and the original file's
	 * filename, w, h, name and type into the Data, adds a thumbnail entry only when one exists,
	 * and sends an "app.data" message. A JSONException is printed and the message still goes out
	 * with whatever was filled.
	 */
	@Override
	public void connectionFinished(TTUploader uploader) {
		// 1. upload data.
		ChatTransaction.Data data = new ChatTransaction.Data();
		data.key = uploader.getKey();
		data.path = uploader.getPath();

		try {
			if (uploader.getThumbnailData() != null) {
				JSONObject entry = new JSONObject();
				entry.put("filename",
						uploader.getThumbnailData().fileName);
				entry.put("w", uploader.getThumbnailData().width);
				entry.put("h", uploader.getThumbnailData().height);
				entry.put("name", uploader.getThumbnailData().name);
				entry.put("type", uploader.getThumbnailData().type);

				data.thumbnail = entry;
			}

			JSONObject entry = new JSONObject();
			entry.put("filename", uploader.getOriginalData().fileName);
			entry.put("w", uploader.getOriginalData().width);
			entry.put("h", uploader.getOriginalData().height);
			entry.put("name", uploader.getOriginalData().name);
			entry.put("type", uploader.getOriginalData().type);

			data.original = entry;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 2. send message.
		ChatTransaction chattingTr = new ChatTransaction();
		chattingTr.sender = mMyInfo.getUserId();
		chattingTr.topicid = mTopic.getStatus().topicID;
		chattingTr.groupID = mTopic.getStatus().groupID;
		chattingTr.nickname = mMyInfo.getName();
		chattingTr.message = "";
		chattingTr.balloon = "";
		chattingTr.expression = (mInputView.mChacterId.equals("")) ? mMyInfo
				.getExpressionId() : mInputView.mChacterId;
		chattingTr.action = "";
		chattingTr.code = mInputView.mChacterBalloonId;
		chattingTr.data = data;
		chattingTr.command = "app.data";

		// The push text depends on the uploader type: "image", "mov" or "vcard" each pick their
		// own string, and any other type leaves push unset.
		if (uploader.getType().equals("image")) {
			chattingTr.push = mMyInfo.getName() + "\n"
					+ getString(R.string.push_message_14);
		}

		if (uploader.getType().equals("mov")) {
			chattingTr.push = mMyInfo.getName() + "\n"
					+ getString(R.string.push_message_15);
		}

		if (uploader.getType().equals("vcard")) {
			chattingTr.push = mMyInfo.getName() + "\n"
					+ getString(R.string.push_message_16);
		}

		// Same two-digit, one-based code as onSend: index 2 gives "03", and -1 gives "".
		if (mInputView.mChacterSelectIndex < 0) {
			chattingTr.code = "";
		} else {
			chattingTr.code = String.format("%02d",
					mInputView.mChacterSelectIndex + 1);
		}
		if (mBackground != null) {
			chattingTr.background = mBackground;
		}

		mBackground = "";

		Topic.Receiver item;

		for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers.iterator(); iter
				.hasNext();) {
			item = iter.next();

			if (item.identifier.equals(mStatus.getUserKey())) {
				item.expression = chattingTr.expression;
			}

			chattingTr.getReceivers().add(item.chatReceiver());
		}

		// Addressing follows onSend: the group id when present, otherwise every member id.
		if (mTopic.getStatus().groupID.length() > 0) {
			chattingTr.getTarget().add(mTopic.getStatus().groupID);
		} else {
			for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers
					.iterator(); iter.hasNext();) {
				item = iter.next();
				chattingTr.getTarget().add(item.identifier);
			}
		}


		if (tutorial) {
			tutorialChatting(chattingTr);
		} else {
			Chatting.send(chattingTr);
		}

		// Closes the progress dialog opened in connectionBegined.
		hideProgressDialog();
	}

	/**
	 * A failed upload only closes the progress dialog; no message is sent and no pool row is
	 * added.
	 */
	@Override
	public void connectionFailed(TTUploader uploader) {
		hideProgressDialog();
	}

	/**
	 * Helper types map to uploader types: TTUPLOAD_HELPER_PICK_ALBUM and TTUPLOAD_HELPER_PICK_SHOOT
	 * to "image", TTUPLOAD_HELPER_VIDEO_ALBUM and TTUPLOAD_HELPER_VIDEO_SHOOT to "mov",
	 * TTUPLOAD_HELPER_CONTACTS to "vcard".
	 */
	@Override
	public void onTTUploadFinish(TTUploadHelper helper) {
		// The helper's loaded bytes go to the uploader tagged by media type, and transmit starts
		// the transfer whose callbacks come back to connectionBegined, connectionFinished or
		// connectionFailed.
		byte[] data = helper.data;

		switch ( helper.type )
		{
			case TTUploadHelper.TTUPLOAD_HELPER_PICK_ALBUM:
			{
				mUploader.SetDataWithType( data, "image" );
			}
			break;

			case TTUploadHelper.TTUPLOAD_HELPER_PICK_SHOOT:
			{
				mUploader.SetDataWithType( data, "image" );
			}
			break;

			case TTUploadHelper.TTUPLOAD_HELPER_VIDEO_ALBUM:
			{
				mUploader.SetDataWithType( data, "mov" );
			}
			break;

			case TTUploadHelper.TTUPLOAD_HELPER_VIDEO_SHOOT:
			{
				mUploader.SetDataWithType( data,
						"mov" );
			}
			break;

			case TTUploadHelper.TTUPLOAD_HELPER_CONTACTS: {
				mUploader.SetDataWithType( data,
						"vcard" );
			}
			break;
		}

		mUploader.transmit();
	}

	@Override
	public void onTTUploadFaile(TTUploadHelper helper) {
	}

	/**
	 * A file too large to send shows the talk_size_error text in the ALERT_CLOSE dialog.
	 */
	@Override
	public void onTTUploadOversize(TTUploadHelper helper) {
		showDialog( ALERT_CLOSE, getString(R.string.talk_size_error) );
	}

	/**
	 * Opens the progress dialog that connectionFinished and connectionFailed close.
	 */
	@Override
	public void connectionBegined(TTUploader uploader) {
		showProgressDialog( getString(R.string.talk_upload_dim) );
	}


	// 튜토리얼
	boolean tutorial = false;
	/**
	 * Current tutorial step, kept in the "step" key of tutorial.json; tutorialProcess reloads it
	 * from the file on each call.
	 */
	int tutorialStep = 0;
	/**
	 * Last step whose message tutorialSequence has handled, kept in the "apply" key.
	 * tutorialMessage(tr, check) skips a message when the step equals it, so a sequence restarted
	 * at the same step after the screen reopens does not repeat it.
	 */
	int tutorialApply = 0;
	
	/**
	 * Step values run from 0 upward: WELCOME_00 is 0, DO_ITEM_BUTTON 3, DO_BALLOON 7, DO_ACTION
	 * 11, DO_BACKGROUND 19, END_00 24, TIMEOUT_00 32, ALL_END 34 and BLOCK 35. Range checks
	 * compare these numbers and tutorial.json stores them as numbers, so inserting a step moves
	 * every later value.
	 */
	static public final int _TUTORIAL_STEP_WELCOME_00 = 0;
	static public final int _TUTORIAL_STEP_WELCOME_01 = _TUTORIAL_STEP_WELCOME_00 + 1;
	static public final int _TUTORIAL_STEP_INTRODUCE = _TUTORIAL_STEP_WELCOME_01 + 1;
	static public final int _TUTORIAL_STEP_DO_ITEM_BUTTON = _TUTORIAL_STEP_INTRODUCE + 1;
	
	// Talk
	static public final int _TUTORIAL_STEP_ASK_EXPRESSION_VIEW = _TUTORIAL_STEP_DO_ITEM_BUTTON + 1;
	static public final int _TUTORIAL_STEP_EXPRESSION_SEND = _TUTORIAL_STEP_ASK_EXPRESSION_VIEW + 1;
	static public final int _TUTORIAL_STEP_EXPRESSION_OK = _TUTORIAL_STEP_EXPRESSION_SEND + 1;
	static public final int _TUTORIAL_STEP_DO_BALLOON = _TUTORIAL_STEP_EXPRESSION_OK + 1;
	static public final int _TUTORIAL_STEP_BALLOON_SEND = _TUTORIAL_STEP_DO_BALLOON + 1;
	static public final int _TUTORIAL_STEP_BALLOON_OK_00 = _TUTORIAL_STEP_BALLOON_SEND + 1;
	static public final int _TUTORIAL_STEP_BALLOON_OK_01 = _TUTORIAL_STEP_BALLOON_OK_00 + 1;
	static public final int _TUTORIAL_STEP_DO_ACTION = _TUTORIAL_STEP_BALLOON_OK_01 + 1;

	static public final int _TUTORIAL_STEP_ACTION_SEND = _TUTORIAL_STEP_DO_ACTION + 1;
	static public final int _TUTORIAL_STEP_ACTION_OK_00 = _TUTORIAL_STEP_ACTION_SEND + 1;
	static public final int _TUTORIAL_STEP_ACTION_OK_01 = _TUTORIAL_STEP_ACTION_OK_00 + 1;
	static public final int _TUTORIAL_STEP_ACTION_OK_02 = _TUTORIAL_STEP_ACTION_OK_01 + 1;
	static public final int _TUTORIAL_STEP_ACTION_OK_03 = _TUTORIAL_STEP_ACTION_OK_02 + 1;
	static public final int _TUTORIAL_STEP_ACTION_OK_04 = _TUTORIAL_STEP_ACTION_OK_03 + 1;
	static public final int _TUTORIAL_STEP_BACKGROUND = _TUTORIAL_STEP_ACTION_OK_04 + 1;

	static public final int _TUTORIAL_STEP_DO_BACKGROUND = _TUTORIAL_STEP_BACKGROUND + 1;
	static public final int _TUTORIAL_STEP_BACKGROUND_SEND = _TUTORIAL_STEP_DO_BACKGROUND + 1;
	static public final int _TUTORIAL_STEP_BACKGROUND_OK_00 = _TUTORIAL_STEP_BACKGROUND_SEND + 1;
	static public final int _TUTORIAL_STEP_BACKGROUND_OK_01 = _TUTORIAL_STEP_BACKGROUND_OK_00 + 1;
	static public final int _TUTORIAL_STEP_BACKGROUND_OK_02 = _TUTORIAL_STEP_BACKGROUND_OK_01 + 1;
	static public final int _TUTORIAL_STEP_END_00 = _TUTORIAL_STEP_BACKGROUND_OK_02 + 1;
	static public final int _TUTORIAL_STEP_END_01 = _TUTORIAL_STEP_END_00 + 1;
	static public final int _TUTORIAL_STEP_END_02 = _TUTORIAL_STEP_END_01 + 1;
	static public final int _TUTORIAL_STEP_END_04 = _TUTORIAL_STEP_END_02 + 1;
	static public final int _TUTORIAL_STEP_WAITING_00 = _TUTORIAL_STEP_END_04 + 1;
	static public final int _TUTORIAL_STEP_WAITING_01 = _TUTORIAL_STEP_WAITING_00 + 1;
	static public final int _TUTORIAL_STEP_WAITING_02 = _TUTORIAL_STEP_WAITING_01 + 1;
	static public final int _TUTORIAL_STEP_WAITING_03 = _TUTORIAL_STEP_WAITING_02 + 1;
	static public final int _TUTORIAL_STEP_TIMEOUT_00 = _TUTORIAL_STEP_WAITING_03 + 1;
	static public final int _TUTORIAL_STEP_TIMEOUT_01 = _TUTORIAL_STEP_TIMEOUT_00 + 1;

	static public final int _TUTORIAL_STEP_ALL_END = _TUTORIAL_STEP_TIMEOUT_01 + 1;
	static public final int _TUTORIAL_STEP_BLOCK = _TUTORIAL_STEP_ALL_END + 1;
	
	/**
	 * Set apart at 100, above BLOCK, so tutorialChatting and tutorialProcess treat it like the end
	 * while the teller is preparing its answer.
	 */
	static public final int _TUTORIAL_STEP_CHATTING = 100;
	
	/**
	 * Actions passed to tutorialProcess. BEGIN, PLUS, ITEM, MORE, EXPRESSION, BALLOON, CUTACTION,
	 * BACKGROUND and STORE have cases there; the others fall through and return true.
	 */
	static public final int _TUTORIAL_ACTION_BEGIN = 1;

	// Talk
	static public final int _TUTORIAL_ACTION_PLUS = 2;
	static public final int _TUTORIAL_ACTION_ITEM = 3;
	static public final int _TUTORIAL_ACTION_SEND = 4;
	static public final int _TUTORIAL_ACTION_BACK = 5;
	static public final int _TUTORIAL_ACTION_MORE = 6;
	static public final int _TUTORIAL_ACTION_EXPRESSION = 7;
	static public final int _TUTORIAL_ACTION_BALLOON = 8;
	static public final int _TUTORIAL_ACTION_CUTACTION = 9;
	static public final int _TUTORIAL_ACTION_BACKGROUND = 10;
	static public final int _TUTORIAL_ACTION_STORE = 11;

	static public final int _TUTORIAL_ACTION_CHATTING = 12;
	static public final int _TUTORIAL_ACTION_HIDE_ITEM = 13;
	static public final int _TUTORIAL_ACTION_VIEW_CHANGE = 14;
	
	
	// Talk
	static public final String TutorialExpression00 = "tutorial_expression_00";
	/**
	 * Element keys used as the teller's expression, balloon, action and background;
	 * tutorialMessage looks up the expression element to fill the message code.
	 */
	static public final String TutorialExpression01 = "tutorial_expression_01";
	static public final String TutorialExpression02 = "tutorial_expression_02";
	static public final String TutorialExpression03 = "tutorial_expression_03";
	static public final String TutorialExpression04 = "tutorial_expression_04";
	static public final String TutorialExpression05 = "tutorial_expression_05";
	static public final String TutorialExpression06 = "tutorial_expression_06";
	static public final String TutorialExpression07 = "tutorial_expression_07";
	static public final String TutorialExpression08 = "tutorial_expression_08";
	static public final String TutorialExpression09 = "tutorial_expression_09";
	static public final String TutorialExpression10 = "tutorial_expression_10";
	static public final String TutorialExpression11 = "tutorial_expression_11";
	static public final String TutorialBalloon00 = "tutorial_balloon_00";
	static public final String TutorialBalloon01 = "tutorial_balloon_01";
	static public final String TutorialBalloon02 = "tutorial_balloon_02";
	static public final String TutorialBalloon03 = "tutorial_balloon_03";
	static public final String TutorialBalloon04 = "tutorial_balloon_04";
	static public final String TutorialBalloon05 = "tutorial_balloon_05";
	static public final String TutorialActionCut00 = "tutorial_action_cut_00";
	static public final String TutorialActionCut01 = "tutorial_action_cut_01";
	static public final String TutorialBackground00 = "tutorial_background_00";
	
	

	
	// Last chat sent by the user while the tutorial is waiting for an answer.
	ChatTransaction tutorialChatting = null;
		
	/**
	 * Stands in for Chatting.send in the tutorial: nothing goes over the network. Below BLOCK the
	 * chat gets the current time, is stored through Topic.incommingMessage and is drawn through
	 * notifyListenedChatting; at BLOCK or above, including CHATTING, the chat is dropped.
	 */
	public void tutorialChatting(ChatTransaction tr)
	{
		if ( tutorialStep < _TUTORIAL_STEP_BLOCK )
		{
			// 1. message display.
			tr.created = System.currentTimeMillis();
			Topic.incommingMessage(this, tr, mMyInfo.getUserId());
			notifyListenedChatting(tr);
			
			// 2. release.
			if ( tutorialStep >= _TUTORIAL_STEP_END_00 && tutorialStep < _TUTORIAL_STEP_TIMEOUT_00 )
			{
				// A user message during steps 24 to 31 (END_00 to WAITING_03) ends the waiting: it
				// is kept for tutorialSequence, the step jumps to CHATTING and the teller answers
				// 500 ms later.
				tutorialChatting = tr;

				setTutorialStep( _TUTORIAL_STEP_CHATTING );
				
				tutorialDelayedMessage( 500 );
			}
		}
	}
	
	/**
	 * Shows the message only when the current step is not the one already handled;
	 * tutorialSequence passes tutorialApply as check.
	 */
	public void tutorialMessage( ChatTransaction tr, int check )
	{
		if ( tutorialStep != check )
		{
			tutorialMessage( tr );
		}
	}
	
	/**
	 * Fills the teller's sender and nickname, this topic and group, the "app.message" command and
	 * the current time, then stores and draws the message locally like an incoming chat.
	 */
	public void tutorialMessage( ChatTransaction tr )
	{
		// 1. set data.
		tr.sender = "teller@service.example";
		tr.nickname = getString( R.string.tutorial_teller_nickname );
		tr.topicid = mTopic.getStatus().topicID;
		tr.groupID = mTopic.getStatus().groupID;
		tr.command = "app.message";
		tr.created = System.currentTimeMillis();
		
		// The code is the "balloon" value in the element's status; an unknown element or a missing
		// value gives "".
		TTElement itemData = TTElement.getElement( this, tr.expression, null );

		if ( itemData == null )
			tr.code = "";
		else
			tr.code = JSONUtil.getSafeString( itemData.getStatus(), "balloon" );
		
		if ( tr.code == null )
			tr.code = "";
		
		// 2. setup receiver.
		Topic.Receiver item;
		// Receivers and targets follow the normal send rules, so the stored message looks like one
		// from a member.
		for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers.iterator(); iter.hasNext();)
		{
			item = iter.next();
			tr.getReceivers().add(item.chatReceiver());
		}
		
		if ( mTopic.getStatus().groupID.length() > 0 )
			tr.getTarget().add( mTopic.getStatus().groupID );
		else
		{
			for (Iterator<Topic.Receiver> iter = mTopic.getStatus().receivers.iterator(); iter.hasNext();)
			{
				item = iter.next();
				tr.getTarget().add( item.identifier );
			}
		}
		
		// 3. message display.
		Topic.incommingMessage(this, tr, mMyInfo.getUserId());
		notifyListenedChatting(tr);
	}
	
	/**
	 * Reads tutorial.json, adds one to the in-memory step, not to the file's value, and writes the
	 * file back. Other keys such as "apply" are kept; an unreadable or missing file starts from an
	 * empty object. The step is stored as a string, e.g. 5 becomes "6".
	 */
	public void increaseTutorialStep()
	{
		// 1. read status.
		String path = mStatus.getRootPath() + "tutorial.json"; 
		
		File statusFile = new File(path);
		JSONObject object = null;
		if ( statusFile.exists() )
		{
			DataInputStream in = null;
			try
			{
				in = new DataInputStream( new FileInputStream( statusFile ) );
				// The buffer is sized to the file length and filled by one read call.
				byte[] buffer = new byte[ (int)statusFile.length() ];
				in.read( buffer );
				in.close();
				object = new JSONObject( new String(buffer, "UTF-8") );
			}
			catch ( Exception e )
			{
				try{in.close();}
				catch(Exception err){}
			}
		}
		
		// 2. write status.
		if ( object == null )
			object = new JSONObject();
		tutorialStep++;
		JSONUtil.putSafe( object, "step", "" + tutorialStep );
		
		FileOutputStream out = null;
		try
		{
			File file = new File( path );
			// FileOutputStream truncates the file, so the whole JSON object is rewritten each
			// time.
			out = new FileOutputStream( file );
			out.write(object.toString().getBytes());
			out.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace();

			try{out.close();}
			catch ( Exception err ){}
		}
	}

	/**
	 * Same read-modify-write as increaseTutorialStep, but sets the step to the given value, e.g.
	 * CHATTING stores "100".
	 */
	public void setTutorialStep( int step )
	{
		// 1. read status.
		String path = mStatus.getRootPath() + "tutorial.json"; 
		
		File statusFile = new File(path);
		JSONObject object = null;
		if ( statusFile.exists() )
		{
			DataInputStream in = null;
			try
			{
				in = new DataInputStream( new FileInputStream( statusFile ) );
				byte[] buffer = new byte[ (int)statusFile.length() ];
				in.read( buffer );
				in.close();
				object = new JSONObject( new String(buffer, "UTF-8") );
			}
			catch ( Exception e )
			{
				try{in.close();}
				catch(Exception err){}
			}
		}
		
		// 2. write status.
		if ( object == null )
			object = new JSONObject();
		tutorialStep = step;
		JSONUtil.putSafe( object, "step", "" + tutorialStep );
		
		FileOutputStream out = null;
		try
		{
			File file = new File( path );
			out = new FileOutputStream( file );
			out.write(object.toString().getBytes());
			out.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace();

			try{out.close();}
			catch ( Exception err ){}
		}
	}

	/**
	 * Same read-modify-write, storing the value under "apply" and in tutorialApply.
	 */
	public void setTutorialApply( int step )
	{
		// 1. read status.
		String path = mStatus.getRootPath() + "tutorial.json"; 
		
		File statusFile = new File(path);
		JSONObject object = null;
		if ( statusFile.exists() )
		{
			DataInputStream in = null;
			try
			{
				in = new DataInputStream( new FileInputStream( statusFile ) );
				byte[] buffer = new byte[ (int)statusFile.length() ];
				in.read( buffer );
				in.close();
				object = new JSONObject( new String(buffer, "UTF-8") );
			}
			catch ( Exception e )
			{
				try{in.close();}
				catch(Exception err){}
			}
		}
		
		// 2. write status.
		if ( object == null )
			object = new JSONObject();
		tutorialApply = step;
		JSONUtil.putSafe( object, "apply", "" + tutorialApply );
		
		FileOutputStream out = null;
		try
		{
			File file = new File( path );
			out = new FileOutputStream( file );
			out.write(object.toString().getBytes());
			out.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace();

			try{out.close();}
			catch ( Exception err ){}
		}
	}

	/**
	 * Gatekeeper for user actions during the tutorial. It returns true, letting the caller go on,
	 * whenever the topic is not the tutorial. Otherwise it reloads step and apply from
	 * tutorial.json; false tells the caller to stop, usually after a teller hint is posted.
	 */
	public boolean tutorialProcess( int action )
	{
		boolean result = true;
		
		if ( tutorial == false )
		{
			return true;
		}
		
		String temp;

		String path = mStatus.getRootPath() + "tutorial.json"; 
		
		File statusFile = new File(path);
		JSONObject object = null;
		if ( statusFile.exists() )
		{
			DataInputStream in = null;
			try
			{
				in = new DataInputStream( new FileInputStream( statusFile ) );
				byte[] buffer = new byte[ (int)statusFile.length() ];
				in.read( buffer );
				in.close();
				object = new JSONObject( new String(buffer, "UTF-8") );
			}
			catch ( Exception e )
			{
				try{in.close();}
				catch(Exception err){}
			}
		}
		
		// A missing or unreadable file starts the tutorial over at step 0 with apply -1, which
		// matches no step, so the first message is shown.
		if ( object == null )
		{
			object = new JSONObject();
			
			tutorialStep = 0;
			tutorialApply = -1;
			JSONUtil.putSafe( object, "step", "" + tutorialStep );
			JSONUtil.putSafe( object, "apply", "" + tutorialApply );
			
			FileOutputStream out = null;
			try
			{
				File file = new File( path );
				out = new FileOutputStream( file );
				out.write(object.toString().getBytes());
				out.close();
			}
			catch ( Exception e )
			{
				e.printStackTrace();

				try{out.close();}
				catch ( Exception err ){}
			}
		}
		
		// Values in the file override the in-memory ones; they are parsed with Integer.parseInt.
		temp = JSONUtil.getSafeString( object, "step" );
		if ( temp != null )
		{
			tutorialStep = Integer.parseInt( temp );
		}
		
		temp = JSONUtil.getSafeString( object, "apply" );
		if ( temp != null )
		{
			tutorialApply = Integer.parseInt( temp );
		}
		
		ChatTransaction chatting = null;
		
		switch ( action )
		{
			// Starts the sequence 500 ms later at whatever step was loaded, and returns true.
			case _TUTORIAL_ACTION_BEGIN:
			{
				tutorialDelayedMessage( 500 );
			}
			break;
			
			// Talk
			case _TUTORIAL_ACTION_PLUS:
			{
				// PLUS, MORE and STORE are always refused during the tutorial; a hint is posted
				// only while below BLOCK.
				result = false;
				
				 if ( tutorialStep >= _TUTORIAL_STEP_BLOCK )
				 {
					 break;
				 }
				 
				// 1. set data.
				chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_alert_plus );
				chatting.expression = "tutorial_expression_04";
				
				tutorialMessage( chatting );
			}
			break;
			
			case _TUTORIAL_ACTION_MORE:
			{
				result = false;
				
				 if ( tutorialStep >= _TUTORIAL_STEP_BLOCK )
				 {
					 break;
				 }
				
				// 1. set data.
				chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_alert_more );
				chatting.expression = "tutorial_expression_04";
				
				tutorialMessage( chatting );
			}
			break;

			// Opening the item panel moves on only at DO_ITEM_BUTTON; at any step it returns true.
			case _TUTORIAL_ACTION_ITEM:
			{
				switch ( tutorialStep )
				{
					case _TUTORIAL_STEP_DO_ITEM_BUTTON:
					{
						// 1. INCREASE STEP.
						increaseTutorialStep();
						
						tutorialDelayedMessage( 500 );
					}
					break;
				}	
			}
			break;
			
			// At the three waiting steps (DO_BALLOON, DO_ACTION, DO_BACKGROUND) choosing an
			// expression is refused with a hint; at other steps it is allowed.
			case _TUTORIAL_ACTION_EXPRESSION:
			{
				if ( tutorialStep >= _TUTORIAL_STEP_BLOCK )
				 {
					 result = true;
					 break;
				 }
				
				switch ( tutorialStep )
				{
					case _TUTORIAL_STEP_DO_BALLOON:
					case _TUTORIAL_STEP_DO_ACTION:
					case _TUTORIAL_STEP_DO_BACKGROUND:
					{
						result = false;
						
						// 1. set data.
						chatting = new ChatTransaction();
						chatting.nickname = getString( R.string.tutorial_teller_nickname );
						chatting.message = getString( R.string.tutorial_alert_expression );
						chatting.expression = "tutorial_expression_04";
						
						tutorialMessage( chatting );
					}
					break;
				}
			}
			break;
			
			// A balloon moves on at DO_BALLOON, e.g. step 7 becomes 8 and the BALLOON_SEND message
			// follows 500 ms later; at DO_ACTION or DO_BACKGROUND it is refused with a hint.
			case _TUTORIAL_ACTION_BALLOON:
			{
				if ( tutorialStep >= _TUTORIAL_STEP_BLOCK )
				 {
					 result = true;
					 break;
				 }
				
				switch ( tutorialStep )
				{
					case _TUTORIAL_STEP_DO_BALLOON:
					{
						// 1. INCREASE STEP.
						increaseTutorialStep();

						tutorialDelayedMessage( 500 );
					}
					break;
					
					case _TUTORIAL_STEP_DO_ACTION:
					case _TUTORIAL_STEP_DO_BACKGROUND:
					{
						result = false;
						
						// 1. set data.
						chatting = new ChatTransaction();
						chatting.nickname = getString( R.string.tutorial_teller_nickname );
						chatting.message = getString( R.string.tutorial_alert_balloon );
						chatting.expression = "tutorial_expression_04";
						
						tutorialMessage( chatting );
					}
					break;
				}
			}
			break;

			// A cut action moves on only at DO_ACTION (11 to 12); at DO_BALLOON or DO_BACKGROUND
			// it is refused with a hint.
			case _TUTORIAL_ACTION_CUTACTION:
			{
				if ( tutorialStep >= _TUTORIAL_STEP_BLOCK )
				 {
					 result = true;
					 break;
				 }
				
				switch ( tutorialStep )
				{
					case _TUTORIAL_STEP_DO_BALLOON:
					case _TUTORIAL_STEP_DO_BACKGROUND:
					{
						result = false;
						
						// 1. set data.
						chatting = new ChatTransaction();
						chatting.nickname = getString( R.string.tutorial_teller_nickname );
						chatting.message = getString( R.string.tutorial_alert_action );
						chatting.expression = "tutorial_expression_04";
						
						tutorialMessage( chatting );
					}
					break;
					
					case _TUTORIAL_STEP_DO_ACTION:
					{
						// 1. INCREASE STEP.
						increaseTutorialStep();

						tutorialDelayedMessage( 500 );
					}
					break;
				}
			}
			break;

			// A background moves on only at DO_BACKGROUND (19 to 20); at DO_BALLOON or DO_ACTION
			// it is refused with a hint.
			case _TUTORIAL_ACTION_BACKGROUND:
			{
				if ( tutorialStep >= _TUTORIAL_STEP_BLOCK )
				 {
					 result = true;
					 break;
				 }
				
				switch ( tutorialStep )
				{
					case _TUTORIAL_STEP_DO_BALLOON:
					case _TUTORIAL_STEP_DO_ACTION:
					{
						result = false;
						
						// 1. set data.
						chatting = new ChatTransaction();
						chatting.nickname = getString( R.string.tutorial_teller_nickname );
						chatting.message = getString( R.string.tutorial_alert_background );
						chatting.expression = "tutorial_expression_04";
						
						tutorialMessage( chatting );
					}
					break;
					
					case _TUTORIAL_STEP_DO_BACKGROUND:
					{
						// 1. INCREASE STEP.
						increaseTutorialStep();

						tutorialDelayedMessage( 500 );
					}
					break;
				}
			}
			break;
			
			case _TUTORIAL_ACTION_STORE:
			{
				result = false;
				
				 if ( tutorialStep >= _TUTORIAL_STEP_BLOCK )
				 {
					 break;
				 }
				 
				// 1. set data.
				chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_alert_store );
				chatting.expression = "tutorial_expression_04";
				
				tutorialMessage( chatting );
			}
			break;
		}
		
		// Returns true unless a case above set it to false.
		return result;
	}
	
	/**
	 * The Handler is bound to the looper of the calling thread, so this must run on a looper
	 * thread such as the UI thread. Each call posts its own callback, and nothing here removes
	 * earlier ones.
	 */
	public void tutorialDelayedMessage( long delay )
	{
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
            @Override
            public void run()
            {
            	tutorialSequence();
             }
        }, delay);
	}
	
	/**
	 * Shows the current step's teller message, skipped if already handled, and for most steps adds
	 * one to the step and schedules the next after a delay. Steps 3, 7, 11 and 19 (DO_ITEM_BUTTON,
	 * DO_BALLOON, DO_ACTION, DO_BACKGROUND) stop and wait for tutorialProcess to move on.
	 */
	public void tutorialSequence()
	{
		int lastTutorial = tutorialStep;
		
		switch ( tutorialStep )
		{
			// Opens the chain 1 s later at WELCOME_01, which then waits 2 s before INTRODUCE.
			case _TUTORIAL_STEP_WELCOME_00:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.message = getString( R.string.tutorial_teller_message_001 );
				chatting.expression = TutorialExpression10;
				
				tutorialMessage( chatting, tutorialApply );
				
				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 1000 );
			}	
			break;

			case _TUTORIAL_STEP_WELCOME_01:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_002 );
				chatting.expression = TutorialExpression10;
				
				tutorialMessage( chatting, tutorialApply );
				increaseTutorialStep();
				tutorialDelayedMessage( 2000 );
			}	
			break;
				
			case _TUTORIAL_STEP_INTRODUCE:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_003 );
				chatting.expression = TutorialExpression02;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2500 );
			}	
			break;
			
			// No increase and no new callback: the chain stops here until the ITEM action in
			// tutorialProcess.
			case _TUTORIAL_STEP_DO_ITEM_BUTTON:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_004 );
				chatting.expression = TutorialExpression02;
				
				tutorialMessage( chatting, tutorialApply );
			}
			break;

			case _TUTORIAL_STEP_ASK_EXPRESSION_VIEW:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_005 );
				chatting.expression = TutorialExpression02;

				tutorialMessage( chatting, tutorialApply );
				
				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 6000 );
			}	
			break;

			case _TUTORIAL_STEP_EXPRESSION_SEND:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_006 );
				chatting.expression = TutorialExpression00;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2000 );
			}
			break;
			
			case _TUTORIAL_STEP_EXPRESSION_OK:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_007 );
				chatting.expression = TutorialExpression00;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 3000 );
			}
			break;
			
			// Waits for the user to pick a balloon, which tutorialProcess turns into the next
			// step.
			case _TUTORIAL_STEP_DO_BALLOON:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_008 );
				chatting.expression = TutorialExpression10;
				
				tutorialMessage( chatting, tutorialApply );
			}
			break;
			
			case _TUTORIAL_STEP_BALLOON_SEND:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_009 );
				chatting.expression = TutorialExpression01;
				chatting.balloon = TutorialBalloon01;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2500 );
			}	
			break;
			
			case _TUTORIAL_STEP_BALLOON_OK_00:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_010 );
				chatting.expression = TutorialExpression01;
				chatting.balloon = TutorialBalloon03;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2500 );
			}
			break;
			
			case _TUTORIAL_STEP_BALLOON_OK_01:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_011 );
				chatting.expression = TutorialExpression01;
				chatting.balloon = TutorialBalloon03;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2000 );
			}
			break;
				
			// Waits for the user to pick a cut action.
			case _TUTORIAL_STEP_DO_ACTION:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_012 );
				chatting.expression = TutorialExpression11;
				
				tutorialMessage( chatting, tutorialApply );
			}
			break;
			
			case _TUTORIAL_STEP_ACTION_SEND:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = "";
				chatting.expression = TutorialExpression09;
				chatting.action = TutorialActionCut01;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2000 );
			}	
			break;
			
			case _TUTORIAL_STEP_ACTION_OK_00:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_013 );
				chatting.expression = TutorialExpression09;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2000 );
			}
			break;
			
			case _TUTORIAL_STEP_ACTION_OK_01:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_014 );
				chatting.expression = TutorialExpression09;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 1500 );
			}
			break;
			
			case _TUTORIAL_STEP_ACTION_OK_02:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_015 );
				chatting.expression = TutorialExpression09;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 3000 );
			}
			break;
			
			case _TUTORIAL_STEP_ACTION_OK_03:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_016 );
				chatting.expression = TutorialExpression00;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 3000 );
			}
			break;
			
			case _TUTORIAL_STEP_ACTION_OK_04:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_017 );
				chatting.expression = TutorialExpression00;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 5000 );
			}
			break;
			
			case _TUTORIAL_STEP_BACKGROUND:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_018 );
				chatting.expression = TutorialExpression11;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 3000 );
			}
			break;
			
			// Waits for the user to pick a background.
			case _TUTORIAL_STEP_DO_BACKGROUND:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_019 );
				chatting.expression = TutorialExpression11;
				
				tutorialMessage( chatting, tutorialApply );
			}
			break;
			
			case _TUTORIAL_STEP_BACKGROUND_SEND:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_020 );
				chatting.expression = TutorialExpression11;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 3000 );
			}	
			break;
			
			case _TUTORIAL_STEP_BACKGROUND_OK_00:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_021 );
				chatting.expression = TutorialExpression11;
				chatting.background = TutorialBackground00;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 4000 );
			}
			break;
			
			case _TUTORIAL_STEP_BACKGROUND_OK_01:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_022 );
				chatting.expression = TutorialExpression11;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2000 );
			}
			break;
			
			case _TUTORIAL_STEP_BACKGROUND_OK_02:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_023 );
				chatting.expression = TutorialExpression11;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 4000 );
			}
			break;
				
			case _TUTORIAL_STEP_END_00:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_024 );
				chatting.expression = TutorialExpression10;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 4000 );
			}
			break;
			
			case _TUTORIAL_STEP_END_01:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_025 );
				chatting.expression = TutorialExpression10;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 5000 );
			}
			break;
				
			case _TUTORIAL_STEP_END_02:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_026 );
				chatting.expression = TutorialExpression09;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 5000 );
			}
			break;
			
			// From here each step waits 180000 ms, three minutes, for a reply. With no reply,
			// END_04 reaches TIMEOUT_00 after 4 × 3 minutes plus 2 s, through WAITING_00 to
			// WAITING_03.
			case _TUTORIAL_STEP_END_04:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_027 );
				chatting.expression = TutorialExpression02;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 180000 );
			}
			break;
			
			// During these waits a user message through tutorialChatting jumps to CHATTING; the
			// three-minute callback already posted still runs later with whatever step is current
			// then.
			case _TUTORIAL_STEP_WAITING_00:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_028 );
				chatting.expression = TutorialExpression08;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 180000 );
			}
			break;
			
			case _TUTORIAL_STEP_WAITING_01:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_029 );
				chatting.expression = TutorialExpression08;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 180000 );
			}
			break;
				
			case _TUTORIAL_STEP_WAITING_02:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_030 );
				chatting.expression = TutorialExpression03;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 180000 );
			}
			break;
			
			case _TUTORIAL_STEP_WAITING_03:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_031 );
				chatting.expression = TutorialExpression03;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2000 );
			}
			break;
			
			// The timeout path goes TIMEOUT_00, TIMEOUT_01, ALL_END and BLOCK, 2 s apart.
			case _TUTORIAL_STEP_TIMEOUT_00:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_032 );
				chatting.expression = TutorialExpression07;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2000 );
			}
			break;
			
			case _TUTORIAL_STEP_TIMEOUT_01:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_033 );
				chatting.expression = TutorialExpression07;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2000 );
			}
			break;
		
			// After the last message the step becomes BLOCK, whose notice follows 2 s later.
			case _TUTORIAL_STEP_ALL_END:
			{
				// 1. set data.
				ChatTransaction chatting = new ChatTransaction();
				chatting.nickname = getString( R.string.tutorial_teller_nickname );
				chatting.message = getString( R.string.tutorial_teller_message_034 );
				chatting.expression = TutorialExpression02;
				
				tutorialMessage( chatting, tutorialApply );

				// 2. incrase tutorial step.
				increaseTutorialStep();
				
				tutorialDelayedMessage( 2000 );
			}
			break;
			
			// Draws the block notice straight on the Sketchbook, not in the stored topic, and only
			// if BLOCK was not already handled. Otherwise it returns early without updating apply.
			// The step stays at BLOCK, so the chain ends.
			case _TUTORIAL_STEP_BLOCK:
			{
				if ( tutorialApply != _TUTORIAL_STEP_BLOCK )
				{
					Date date = new Date();
					Message message = new Message();
					message.style = "tag";
					message.background = "";
					message.expression = "";
					message.action = "";
					message.created = date.getTime() + "";
					message.balloon = "";
					message.code = "";
					message.nickname = getString( R.string.tutorial_teller_nickname );
					message.story = getString( R.string.tutorial_alert_block );
					message.teller = "teller@service.example";
	
					mSketchbook.speakingAboutStory( message );
					mSketchbook.scrollToLast();
				}
				else
					return;
			}
			break;
			
			// Answers the user's reply by its content: a background first, then an action, then a
			// balloon, otherwise the plain-text answer; with no kept chat the plain-text answer is
			// used.
			case _TUTORIAL_STEP_CHATTING:
			{
				if ( tutorialChatting != null )
				{
					if ( tutorialChatting.background.length() > 0 )
	                {
						// 1. set data.
						ChatTransaction chatting = new ChatTransaction();
						chatting.nickname = getString( R.string.tutorial_teller_nickname );
						chatting.message = getString( R.string.tutorial_teller_message_035 );
						chatting.expression = "tutorial_expression_09";
						
						tutorialMessage( chatting, tutorialApply );
	                }
					else if ( tutorialChatting.action.length() > 0 )
	                {
						// 1. set data.
						ChatTransaction chatting = new ChatTransaction();
						chatting.nickname = getString( R.string.tutorial_teller_nickname );
						chatting.message = getString( R.string.tutorial_teller_message_036 );
						chatting.expression = "tutorial_expression_09";
						
						tutorialMessage( chatting, tutorialApply );
	                }
					else if ( tutorialChatting.balloon.length() > 0 )
	                {
	                	// 1. set data.
						ChatTransaction chatting = new ChatTransaction();
						chatting.nickname = getString( R.string.tutorial_teller_nickname );
						chatting.message = getString( R.string.tutorial_teller_message_037 );
						chatting.expression = "tutorial_expression_09";
						
						tutorialMessage( chatting, tutorialApply );
	                }
	                else
	                {
	                	// 1. set data.
						ChatTransaction chatting = new ChatTransaction();
						chatting.nickname = getString( R.string.tutorial_teller_nickname );
						chatting.message = getString( R.string.tutorial_teller_message_038 );
						chatting.expression = "tutorial_expression_09";
						
						tutorialMessage( chatting, tutorialApply );
	                }
				}
				else
				{
                	// 1. set data.
					ChatTransaction chatting = new ChatTransaction();
					chatting.nickname = getString( R.string.tutorial_teller_nickname );
					chatting.message = getString( R.string.tutorial_teller_message_038 );
					chatting.expression = "tutorial_expression_09";
					
					tutorialMessage( chatting, tutorialApply );
				}

				// Jumps to ALL_END and goes on 1 s later, so a reply ends the tutorial through
				// ALL_END and BLOCK.
				setTutorialStep( _TUTORIAL_STEP_ALL_END );
				tutorialDelayedMessage( 1000 );
			}
			break;
		}
		
		// Records the step handled in this run, read before any change, so a later run at the same
		// step skips its message; after CHATTING, apply is 100.
		setTutorialApply( lastTutorial );
	}
}
