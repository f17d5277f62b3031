/*
 * Shows a profile card in one of three modes: the user's own profile, another user's profile, or a
 * sent message. setType sets the icons and labels of the two action buttons and shows or hides the
 * ink, phone and sent-message sections for that mode. setData then fills the image, name, memo and
 * phone from a string map, and fills the ink and cash figures only in own-profile mode. Because
 * setData and setPhoneNumber read mProfileType, setType should be called before them. Button taps
 * reach the ProfileListener as 0 for left, 1 for right and 2 for close.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import net.welvabex.android.app.R;
import net.welvabex.android.util.StringUtil;

/**
 * 프로필 팝업 view객체
 */
public class ProfilePopupView extends RelativeLayout {
	
	//
	// public
	//
	public static final int TYPE_MY_PROFILE      =  0x5000; // 나의 프로필 타입
	public static final int TYPE_OTHER_PROFILE   =  0x5001; // 다른 유져 프로필 타입
	public static final int TYPE_SEND_PROFILE    =  0x5002; // 보낸 메시지 프로필 타입
	
	/**
	 * 프로필 터치 리스너
	 */
	public interface ProfileListener {
		/**
		 * 프로필 터치 이밴트
		 * @param view 터치된 객체
		 * @param type 터치된 type값
		 */
		public void onProfileClick(View view, int type);
	}
	
	//
	// private
	//
	private ElementBgView mElement;
	private TextView mNameView;
	private TextView mMemoView;
	private TextView mSendMsgView;
	private TextView mSendDateView;
	private TextView mInkView;
	private TextView mCashView;
	private TextView mPhoneView;
	private LinearLayout mInkLayout;
	private LinearLayout mPhoneLayout;
	private RelativeLayout mSendLayout;
	private Button mLeftBtn;
	private Button mRightBtn;
	private ImageButton mCloseBtn;
	private Context mContext;
	
	/**
	 * Read by setData and setPhoneNumber, so the type in effect when they run decides what they
	 * do.
	 */
	private int mProfileType;
	/**
	 * Holds the last map passed to setData.
	 */
	private HashMap<String, String> mDatas; 
	/**
	 * May stay null, in which case button clicks are ignored.
	 */
	private ProfileListener mListener;
	//
	// ---------------------------------------------------------------------
	// constructor
	// ---------------------------------------------------------------------
	//
	public ProfilePopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// Default mode until setType is called; the constructor does not apply it to the buttons
		// or the sections.
		mProfileType = TYPE_MY_PROFILE;
		init();
		setUpView();
	}
	
	public ProfilePopupView(Context context) {
		this(context, null);
	}
	
	public ProfilePopupView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	private void init() {
    	LayoutInflater inflater = LayoutInflater.from(mContext);
    	inflater.inflate(R.layout.widget_profile_popup_view, this, true);
	}
	
	private void setUpView() {
		mElement  = (ElementBgView) findViewById(R.id.profile_item_view);
		mNameView = (TextView) findViewById(R.id.profile_name_text);
		mMemoView = (TextView) findViewById(R.id.profile_memo_text);
		
		mInkLayout   = (LinearLayout)   findViewById(R.id.profile_gold_cash_layout);
		mInkView     = (TextView) findViewById(R.id.profile_ink_contents_text);
		mCashView    = (TextView) findViewById(R.id.profile_cash_contents_text);
		mPhoneLayout = (LinearLayout)   findViewById(R.id.profile_phone_layout);
		mPhoneView   = (TextView) findViewById(R.id.profile_phone_text);
		mSendLayout  = (RelativeLayout) findViewById(R.id.profile_send_layout);
		mSendMsgView  = (TextView) findViewById(R.id.profile_send_message_text);
		mSendDateView = (TextView) findViewById(R.id.profile_send_date_text);
		
		mLeftBtn  = (Button)      findViewById(R.id.profile_left_button);
		mRightBtn = (Button)      findViewById(R.id.profile_right_button);
		mCloseBtn = (ImageButton) findViewById(R.id.profile_close_button);
		
		mLeftBtn.setOnClickListener(mClickListener);
		mRightBtn.setOnClickListener(mClickListener);
		mCloseBtn.setOnClickListener(mClickListener);
		// The cash figure stays hidden, although setSum still writes it.
		mCashView.setVisibility(GONE);
	}
	
    //
  	// ---------------------------------------------------------------------
  	// public function
  	// ---------------------------------------------------------------------
  	//
	public void setType(int type) {
		mProfileType = type;
		
		// For a type other than the three constants, the icons stay 0 and the labels null, which
		// clears both buttons' icons and text and changes no section.
		int left_icon = 0, right_icon = 0;
		String left = null, right = null;
		switch (type) {
		case TYPE_MY_PROFILE:
			left_icon = R.drawable.menu_setting_icon_selector;
			right_icon = R.drawable.menu_shop_icon_selector;
			
			left  = mContext.getString(R.string.widget_profile_popup_setting);
			right = mContext.getString(R.string.widget_profile_popup_shop);
			
			break;
			
		case TYPE_OTHER_PROFILE:
			left_icon = R.drawable.menu_talk_icon_selector;
			right_icon = R.drawable.menu_friend_icon_selector;
			
			left  = mContext.getString(R.string.widget_profile_popup_talk);
			right = mContext.getString(R.string.widget_profile_popup_call);
			
			break;
			
		case TYPE_SEND_PROFILE:
			left_icon = R.drawable.chatting_image_send;
			right_icon = R.drawable.chatting_image_delete;
			
			left  = mContext.getString(R.string.talk_popup_button_resend);
			right = mContext.getString(R.string.talk_popup_button_delete);
			
			break;
		}
		
		// Icons go in the top slot, above each button's label.
		mLeftBtn.setCompoundDrawablesWithIntrinsicBounds(0, left_icon, 0, 0);
		mRightBtn.setCompoundDrawablesWithIntrinsicBounds(0, right_icon, 0, 0);
		mLeftBtn.setText(left);
		mRightBtn.setText(right);
		
		setVisibleType(type);
	}
	
	public int getType() {
		return mProfileType;
	}
	
	public void setKey(String key, String url) {
		mElement.setKey(key, url);
	}
	
	public ElementBgView getItemView() {
		return mElement;
	}
	
	public void setName(String name) {
		
		// name must not be null; an empty one makes the view INVISIBLE, so it still takes its
		// space in the layout.
		if (name.length() <= 0) {
			mNameView.setVisibility(INVISIBLE);
		}
		else {
			mNameView.setVisibility(VISIBLE);
			mNameView.setText(name);
		}
	}
	
	public TextView getNameView() {
		return mNameView;
	}
	
	public void setMemo(String memo) {
		
		if (memo == null || memo.length() <= 0) {
			mMemoView.setVisibility(INVISIBLE);
		}
		else {
			mMemoView.setVisibility(VISIBLE);
			mMemoView.setText(memo);
		}
	}
	
	public TextView getMemoView() {
		return mMemoView;
	}
	
	public void setPhoneNumber(String phoneNum) {
		
		// With no number the phone row is removed, and the right button stays enabled only when
		// the type is TYPE_MY_PROFILE.
		if (phoneNum == null || phoneNum.length() <= 0) {
			mPhoneLayout.setVisibility(View.GONE);
			mRightBtn.setEnabled(mProfileType == TYPE_MY_PROFILE);
		}
		else {
			mRightBtn.setEnabled(true);
			mPhoneLayout.setVisibility(View.VISIBLE);
			// PhoneNumberUtils formats the raw number for display.
			mPhoneView.setText(PhoneNumberUtils.formatNumber(phoneNum));
		}
	}
	
	public TextView getPhoneNumberView() {
		return mPhoneView;
	}
	
	public void setSum(String ink, String cash) {
		
		// ink and cash must not be null; empty values are shown as 0.
		if (ink.length() <= 0) ink = "0";
		if (cash.length() <= 0) cash = "0";
		
		mInkView.setText(StringUtil.makeStringWithComma(ink));
		mCashView.setText(StringUtil.makeStringWithComma(cash));
	}
	
	public TextView getInkView() {
		return mInkView;
	}
	
	public TextView getCashView() {
		return mCashView;
	}
	
	public void setMessage(String msg) {
		mSendMsgView.setText(msg);
	}
	
	public void setDate(String date) {
		mSendDateView.setText(date);
	}
	
	public void setData(HashMap<String, String> data) {
		mDatas = data;
		
		if (mProfileType == TYPE_MY_PROFILE) {
			// Ink and cash are filled only for the own profile, and the other setters run for
			// every type; the map needs a non-null "name", because setName reads its length.
			setSum(mDatas.get("ink"), mDatas.get("cash"));
		}
		setKey(mDatas.get("expression_id"), mDatas.get("expression_url"));
		setName(mDatas.get("name"));
		setMemo(mDatas.get("memo"));
		setPhoneNumber(mDatas.get("phone_keyword"));
	}
	
	private void setVisibleType(int type) {
		
		// Own-profile mode hides mPhoneView but not mPhoneLayout; the row itself is shown or
		// removed by setPhoneNumber.
		if (type == TYPE_MY_PROFILE) {
			mInkLayout.setVisibility(View.VISIBLE);
			mPhoneView.setVisibility(View.GONE);
			mSendLayout.setVisibility(View.GONE);
			
		} else if (type == TYPE_OTHER_PROFILE) {
			mInkLayout.setVisibility(View.GONE);
			mSendLayout.setVisibility(View.GONE);
			mPhoneView.setVisibility(View.VISIBLE);
			
		} else if (type == TYPE_SEND_PROFILE) {
			// Sent-message mode hides the name, memo and phone, leaving the image and the message
			// with its date; a later setData can show name and memo again, because their setters
			// set VISIBLE for non-empty text.
			mInkLayout.setVisibility(View.GONE);
			mPhoneLayout.setVisibility(View.GONE);
			mPhoneView.setVisibility(View.GONE);
			mNameView.setVisibility(View.GONE);
			mMemoView.setVisibility(View.GONE);
			mSendLayout.setVisibility(View.VISIBLE);
		}
	}
	
    //
    // ---------------------------------------------------------------------
    // click event
    // ---------------------------------------------------------------------
    //
	private OnClickListener mClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.profile_left_button:
				// The listener gets 0, 1 or 2 as its type argument, not the TYPE_ profile
				// constants.
				if (mListener != null)
					mListener.onProfileClick(v, 0);
				break;
				
			case R.id.profile_right_button:
				if (mListener != null)
					mListener.onProfileClick(v, 1);
				break;
				
			case R.id.profile_close_button:
				if (mListener != null)
					mListener.onProfileClick(v, 2);
				break;
			}
		}
	};
	
	public void setProfileListener(ProfileListener listener) {
		mListener = listener;
	}
}
