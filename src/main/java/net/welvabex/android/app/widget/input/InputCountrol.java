/*
 * Runs a panel under a chat input with two layers: an item layer of four tabbed pickers
 * (character, speech balloon, effect, background) plus a shop tab, and an extra layer whose
 * buttons start pickers for images, videos and contacts, or a gift screen. setItemDatas sorts a
 * JSON item list into one bucket per category and hands each bucket to its picker view. Each
 * picker gets this control through setOwer so it can hide the panel and reach the input. Buttons
 * and the shop tab start activities for result with the INTENT_CODE_* request codes, so the
 * hosting Activity must handle them in onActivityResult, reading mShootUri after a capture. The
 * context must be an Activity, since every launch casts it to one.
 */
package net.welvabex.android.app.widget.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.app.R;
import net.welvabex.android.app.talk.TalkActivity;
import net.welvabex.android.app.widget.IKImageTabHeader;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.util.GraphicsUtil;
import net.welvabex.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputCountrol extends RelativeLayout{

	/**
	 * Values for setInputControlType and setVisibleType: 0 shows the item layer and 1 shows the
	 * extra layer.
	 */
	public static final int INPUT_CONTROL_TYPE_ITEM	=	0;
	public static final int INPUT_CONTROL_TYPE_EXTRA=	1;
	
	/**
	 * Request codes given to startActivityForResult. The host Activity gets them back in
	 * onActivityResult and uses them to tell which picker returned.
	 */
	public static final int INTENT_CODE_PICK_ALBUM	= 0x3000;
	public static final int INTENT_CODE_PICK_SHOOT	= 0x3001;
	public static final int INTENT_CODE_VIDEO_ALBUM	= 0x3002;
	public static final int INTENT_CODE_VIDEO_SHOOT	= 0x3003;
	public static final int INTENT_CODE_CONTACTS	= 0x3004;
	public static final int INTENT_CODE_GIFT		= 0x3005;
	public static final int INTENT_CODE_SHOP		= 0x3006;
	
	/**
	 * File Uri that createSaveUri builds for the latest shoot button press, replaced on each
	 * press. It is public so the result handler can find where the capture was to be stored.
	 */
	public Uri						mShootUri;
	private LinearLayout			mItemLayer;
	private LinearLayout			mExtraLayer;
	private IKImageTabHeader		mHeader;
	private InputItemCharView		mCharacterView;
	private InputItemBubleView		mBubleView;
	private InputItemEffectView		mEffectView;
	private InputItemBackgroundView	mBGView;
	/**
	 * Friend list passed to the gift screen as the FRIENDS extra. It stays null until setFriends
	 * is called, and the extra is left out while it is null.
	 */
	private ArrayList<String>		mFriends;
	
	/**
	 * Chat input whose edit field the pickers use to bring the soft keyboard back. It must be set
	 * through setInputView before a picker handles a re-tap.
	 */
	public	InputView				input;
	/**
	 * Holds the last type passed to setInputControlType or setVisibleType; show and hide never
	 * change it.
	 */
	private int						mType = INPUT_CONTROL_TYPE_ITEM;
	
	/**
	 * Per-category buckets refilled by setItemDatas. Each picker receives the Vector itself, and
	 * the background picker keeps that reference.
	 */
	private Vector<Object>	mTellerDatas	= new Vector<Object>();
	private	Vector<Object>	mBalloonDatas	= new Vector<Object>();
	private	Vector<Object>	mActionDatas	= new Vector<Object>();
	private	Vector<Object>	mBGDatas		= new Vector<Object>();
	
	public InputCountrol(Context context) {
		this(context, null);
	}

	public InputCountrol(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors end here. The layout is inflated first because setUpView finds its
	 * children by id.
	 */
	public InputCountrol(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		setUpView();
	}
	
	/**
	 * Used to report tutorial steps on tab changes and to decide whether the shop tab opens
	 * anything. It is still null during the constructor's first setTabChange call.
	 */
	public	TalkActivity	mTalkActivity = null;
	public	void	setTalkActivity(TalkActivity talkActivity){
		mTalkActivity = talkActivity;
	}
	
	private void init() {
		((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.widget_input_control, this, true);
	}

	private void setUpView(){
		mItemLayer		= (LinearLayout)	findViewById(R.id.input_control_item_layout);
		
		mHeader			= (IKImageTabHeader) findViewById(R.id.input_control_item_tab);
		mHeader.addTabHeader(0, R.drawable.inputcontrol_image_tab_icon_character_selector);
		mHeader.addTabHeader(1, R.drawable.inputcontrol_image_tab_icon_speechbuble_selector);
		mHeader.addTabHeader(2, R.drawable.inputcontrol_image_tab_icon_effect_selector);
		mHeader.addTabHeader(3, R.drawable.inputcontrol_image_tab_icon_bg_selector);
		mHeader.addTabHeader(4, R.drawable.inputcontrol_image_tab_icon_shop_selector);
		mHeader.setTabImage(R.drawable.inputcontrol_image_keypad_button_selector);
		mHeader.updateLayout(GraphicsUtil.makeDipToPixel(getContext(), 55), LayoutParams.FILL_PARENT, 0);
		mHeader.setOnTabChangeListner(mTabChangeListener);
		
		mCharacterView	= (InputItemCharView) findViewById(R.id.input_control_char_view);
		mBubleView		= (InputItemBubleView) findViewById(R.id.input_control_buble_view);
		mEffectView		= (InputItemEffectView) findViewById(R.id.input_control_effect_view);
		mBGView			= (InputItemBackgroundView) findViewById(R.id.input_control_background_view);
		
		// Each picker gets a back-reference so it can hide this control and reach its input view.
		mCharacterView.setOwer(this);
		mBubleView.setOwer(this);
		mEffectView.setOwer(this);
		mBGView.setOwer(this);
		
		mExtraLayer		= (LinearLayout) findViewById(R.id.input_control_extra_layout);
		findViewById(R.id.input_control_extra_pick_album).setOnClickListener(mClickListener);
		findViewById(R.id.input_control_extra_pick_shoot).setOnClickListener(mClickListener);
		findViewById(R.id.input_control_extra_video_album).setOnClickListener(mClickListener);
		findViewById(R.id.input_control_extra_video_shoot).setOnClickListener(mClickListener);
		findViewById(R.id.input_control_extra_conteact).setOnClickListener(mClickListener);
		findViewById(R.id.input_control_extra_gift).setOnClickListener(mClickListener);
		// Opens on the character tab. mHeaderPos is still -1 here, so the hide-on-reselect path
		// does not run, and no tutorial step is reported because mTalkActivity is not yet set.
		setTabChange(0);
		
		// The control always starts hidden, and callers reveal it with show().
		hide();
		
		// Sizes the pickers for the orientation at creation time only. After a rotation the caller
		// must call resize again.
		if(Configuration.ORIENTATION_PORTRAIT == GraphicsUtil.getDisplayOrientation(getContext())){
			resize(true);
		}
		else{
			resize(false);
		} 
	}
	
	/**
	 * Clears all four buckets and then files each entry by its category string; entries of any
	 * other category are dropped. A TELLER entry whose equip is "1" is inserted at the front, so
	 * for input A (equip 0), B (equip 1), C (equip 1) the bucket becomes C, B, A. A JSONException
	 * part way through skips every setDatas call, leaving the buckets partly refilled.
	 */
	public void setItemDatas(JSONArray list){
		try{
			mTellerDatas.removeAllElements();
			mActionDatas.removeAllElements();
			mBalloonDatas.removeAllElements();
			mBGDatas.removeAllElements();
			
			int count = list.length();
			for(int i=0; i<count; i++){
				JSONObject data		= list.getJSONObject(i);
				String	category	= JSONUtil.getSafeString(data, "category");
				if(category.equals("TELLER")){
					String equip = JSONUtil.getSafeString(data, "equip");
					if(equip.equals("1")){ mTellerDatas.insertElementAt(data, 0); }
					else{ mTellerDatas.addElement(data); }
				}
				else if(category.equals("BACKGROUND")){
					mBGDatas.addElement(data);
				}
				else if(category.equals("BALLOON")){
					mBalloonDatas.addElement(data);
				}
				else if(category.equals("CUT_ACTION")){
					mActionDatas.addElement(data);
				}
			}
			
			mCharacterView.setDatas(mTellerDatas);
			mBubleView.setDatas(mBalloonDatas);
			mEffectView.setDatas(mActionDatas);
			mBGView.setDatas(mBGDatas);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setInputView(InputView input){
		this.input = input;
	}
	
	/**
	 * Switches only from GONE to VISIBLE, and hide only the other way. A control that is INVISIBLE
	 * is left unchanged by both.
	 */
	public void show(){
		if(getVisibility() == GONE){
			setVisibility(VISIBLE);
		}
	}
	
	public void hide(){
		if(getVisibility() == VISIBLE){
			setVisibility(GONE);
		}
	}
	
	public boolean isShow(){
		return getVisibility() == VISIBLE;
	}
	
	/**
	 * Hides both layers and then shows one. Any value other than INPUT_CONTROL_TYPE_ITEM shows the
	 * extra layer.
	 */
	public void setInputControlType(int type){
		mType = type;
		
		mItemLayer.setVisibility(GONE);
		mExtraLayer.setVisibility(GONE);
		
		if(type == INPUT_CONTROL_TYPE_ITEM){
			mItemLayer.setVisibility(VISIBLE);
		}
		else{
			mExtraLayer.setVisibility(VISIBLE);
		}
	}
	
	public int getInpuyControlType(){
		return mType;
	}
	
	/**
	 * Unlike setInputControlType, a type other than 0 or 1 is stored but leaves both layers as
	 * they were.
	 */
	public void setVisibleType(int type){
		mType = type;
		switch (type) {
			case	INPUT_CONTROL_TYPE_ITEM:{
				mExtraLayer.setVisibility(GONE);
				mItemLayer.setVisibility(VISIBLE);
				break;
			}

			case	INPUT_CONTROL_TYPE_EXTRA:{
				mExtraLayer.setVisibility(VISIBLE);
				mItemLayer.setVisibility(GONE);
				break;
			}
		}
	}

	public int getVisibleType(){
		return mType;
	}
	
	public InputItemCharView getCharView(){
		return mCharacterView;
	}
	
	public InputItemBubleView getBubleView(){
		return mBubleView;
	}
	
	public InputItemEffectView getEffectView(){
		return mEffectView;
	}
	
	public InputItemBackgroundView getBackgroundtView(){
		return mBGView;
	}
	
	public	void	setFriends(ArrayList<String> friends){
		mFriends = friends;
	}
	
	public	ArrayList<String>	getFriends(){
		return mFriends;
	}
	
	/**
	 * Passes the orientation to each picker; the background picker, for example, switches its grid
	 * between 2 and 3 columns.
	 */
	public void resize(boolean isPortrait){
		mCharacterView.resize(isPortrait);
		mBubleView.resize(isPortrait);
		mEffectView.resize(isPortrait);
		mBGView.resize(isPortrait);
	}
	
	/**
	 * Index of the last tab passed to setTabChange, -1 before the first call. It is compared
	 * against the new index to detect a re-tap.
	 */
	private	int	mHeaderPos=	-1;
	/**
	 * Hides all four pickers, then shows the one for index 0 to 3 after reporting its tutorial
	 * step. Any other index leaves all four hidden. A repeated index also hides the whole control:
	 * tapping tab 1 twice shows the balloon picker and then hides the panel.
	 */
	private void setTabChange(int index){
		mCharacterView.setVisibility(GONE);
		mBubleView.setVisibility(GONE);
		mEffectView.setVisibility(GONE);
		mBGView.setVisibility(GONE);
		
		switch (index) {
			case 0:{
				if(mTalkActivity != null) mTalkActivity.tutorialProcess(TalkActivity._TUTORIAL_ACTION_EXPRESSION);
				mCharacterView.setVisibility(VISIBLE);
				break;
			}
			case 1:{
				if(mTalkActivity != null) mTalkActivity.tutorialProcess(TalkActivity._TUTORIAL_ACTION_BALLOON);
				mBubleView.setVisibility(VISIBLE);
				break;
			}
			case 2:{
				if(mTalkActivity != null) mTalkActivity.tutorialProcess(TalkActivity._TUTORIAL_ACTION_CUTACTION);
				mEffectView.setVisibility(VISIBLE);
				break;
			}
			case 3:{
				if(mTalkActivity != null) mTalkActivity.tutorialProcess(TalkActivity._TUTORIAL_ACTION_BACKGROUND);
				mBGView.setVisibility(VISIBLE);
				break;
			}
		}
		
		// selecting the already open tab again closes the control
		if(index == mHeaderPos) hide();
		mHeaderPos = index;
		
		mHeader.setSelectIndex(index);
	}
	
	/**
	 * Each known button starts an activity for result with its own request code. The control hides
	 * after every click, including ids not listed here.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v){
			Intent intent=	new	Intent();
			switch(v.getId()) {
				case	R.id.input_control_extra_pick_album:{
					intent.setAction(Intent.ACTION_PICK);
					intent.setType("image/*");
					((Activity)getContext()).startActivityForResult(intent, INTENT_CODE_PICK_ALBUM);
					break;
				}
				case	R.id.input_control_extra_pick_shoot:{
					// The camera app is asked through EXTRA_OUTPUT to store the photo at this Uri.
					mShootUri	= createSaveUri(0);
					
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mShootUri);
					((Activity)getContext()).startActivityForResult(intent, INTENT_CODE_PICK_SHOOT);
					break;
				}
				case	R.id.input_control_extra_video_album:{
					intent.setAction(Intent.ACTION_PICK);
					intent.setType("video/*");
					((Activity)getContext()).startActivityForResult(intent, INTENT_CODE_VIDEO_ALBUM);
					break;
				}
				case	R.id.input_control_extra_video_shoot:{
					mShootUri	= createSaveUri(1);
					
					intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
					((Activity)getContext()).startActivityForResult(intent, INTENT_CODE_VIDEO_SHOOT);
					break;
				}
				case	R.id.input_control_extra_conteact:{
					intent.setAction(Intent.ACTION_PICK);
					intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
					((Activity)getContext()).startActivityForResult(intent, INTENT_CODE_CONTACTS);
					break;
				}
				case	R.id.input_control_extra_gift:{
					// The shop screen is addressed by a class name built from the app's package
					// name. TYPE GIFT distinguishes this launch from the TALK launch made by the
					// shop tab.
					intent.setClassName(getContext().getPackageName(), getContext().getPackageName()+".shop.ShopActivity");
					intent.putExtra("TYPE", "GIFT");
					if(mFriends != null) intent.putStringArrayListExtra("FRIENDS", mFriends);
					((Activity)getContext()).startActivityForResult(intent, INTENT_CODE_GIFT);
					break;
				}
			}
			hide();
		}
	};
 	
	private IKImageTabHeader.OnTabHeaderChangeListner mTabChangeListener	= new IKImageTabHeader.OnTabHeaderChangeListner() {
		
		@Override
		public void onTabChange(View view, int pos) {
			// tab 4 is the shop tab: it opens the shop instead of switching views
			if(pos == 4 && mTalkActivity != null){
				// The shop opens only when tutorialProcess(_TUTORIAL_ACTION_STORE) returns true.
				if(mTalkActivity.tutorialProcess(TalkActivity._TUTORIAL_ACTION_STORE)){
					Intent intent = new Intent();
					intent.setClassName(getContext().getPackageName(), getContext().getPackageName() + ".shop.ShopActivity");
					intent.putExtra("TYPE", "TALK");
					((Activity)getContext()).startActivityForResult(intent, INTENT_CODE_SHOP);
				}
			}
			else{
				// Tabs 0 to 3 come here. Tab 4 also comes here while mTalkActivity is null, which
				// hides every picker without opening the shop.
				setTabChange(pos);
			}
		}
	};
	
	/**
	 * Makes sure the upload directory under the IStatus root exists, then builds an
	 * external-storage file Uri. Type 0 gets a TT_IMG_ name and any other type gets TT_VID_,
	 * followed by the time as yyyyMMdd_HHmmss. Two captures in the same second therefore get the
	 * same name.
	 */
	private	Uri createSaveUri(int type) {
		IStatus status = new IStatus(getContext());
		String dir = status.getRoot() + "upload/";
		File	destDir		=	new	File(dir);
		if (!destDir.exists()) destDir.mkdirs();
		
		String filePath;
		if(type == 0){
			filePath = "/Android/data/net.fenvedex.iyaa/upload/TT_IMG_" + StringUtil.makeDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss");
		}
		else{
			filePath = "/Android/data/net.fenvedex.iyaa/upload/TT_VID_" + StringUtil.makeDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss");
		}
		
		Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), filePath));
		return uri;
	}
}
