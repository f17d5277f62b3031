/*
 * Builds a title bar from an inflated layout holding a title and, on each side, a text button and
 * an image button. setLeft and setRight record a button type and show one button of the pair: the
 * friend-admin type uses the image button, and every other type uses the text button. setType then
 * maps the type to a background drawable, visibility and padding. Clicks from all five views go
 * through one listener, which reports the side and the stored type. setLeftDim and setRightDim
 * disable or restore a text button using that same stored type.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.welvabex.android.app.R;
import net.welvabex.android.util.GraphicsUtil;

public class TitleBar extends LinearLayout {

	
	public static final int TITLE_BAR_LEFT = 0 ;
	public static final int TITLE_BAR_RIGHT = 1 ;
	public static final int TITLE_BAR_TITLE = 2;
	
	
	/**
	 * Button types are passed to setLeft, setRight and setType and are echoed back in click
	 * callbacks. Until setLeft or setRight runs, the stored type stays 0, the transparent type.
	 */
	public static final int TITLE_BAR_BUTTON_TRANSPARENT_TYPE = 0 ;
	public static final int TITLE_BAR_BUTTON_BACK_TYPE = 1 ;
	public static final int TITLE_BAR_BUTTON_EDIT_TYPE = 2;
	public static final int TITLE_BAR_BUTTON_FRIEND_ADMIN_TYPE = 3 ;
	public static final int TITLE_BAR_BUTTON_COMPLETE_TYPE = 4 ;
	public static final int TITLE_BAR_BUTTON_ADD_TYPE=5 ;
	public static final int TITLE_BAR_BUTTON_SETTING_TYPE =6 ;
	public static final int TITLE_BAR_BUTTON_BLUE_TYPE =7 ;
	public static final int TITLE_BAR_BUTTON_RED_TYPE =8;
	public static final int TITLE_BAR_BUTTON_GRAY_TYPE =9 ;
	public static final int TITLE_BAR_BUTTON_PURPLE_TYPE = 16 ;
	
	/**
	 * Background types for setBackgroundType sit in a range apart from the button types; any other
	 * value leaves the background as it was.
	 */
	public static final int TITLE_BAR_BACKGROUND_TRANSPARENT_TYPE = 65536;
	public static final int TITLE_BAR_BACKGROUND_PURPLE_TYPE = 65537 ;
	public static final int TITLE_BAR_BACKGROUND_PATTERN_TYPE = 65538 ;
	
	
	private Button mLeft;
	private Button mRight;
	private TextView mTitle;
	
	
	private ImageButton mLeftImageBtn;
	private ImageButton mRightImageBtn;
	
	
	private int mLeftType;
	private int mRightType;
	
	private int mBackgroundType = TITLE_BAR_BACKGROUND_PURPLE_TYPE;

	private Context mContext;

	private OnTitleBarClickListener mListener;
	
	
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// init inflates the layout first, since setUpView looks its views up by id.
		init();
		setUpView();
	}

	public TitleBar(Context context) {
		this(context, null);
	}

	private void init() {
		// Passing this bar as root with attachToRoot true adds the inflated views to the bar
		// itself.
		LayoutInflater.from(mContext).inflate(R.layout.widget_title_bar, this,
				true);
		
		setBackgroundType(mBackgroundType);
		
	}

	private void setUpView() {

		mLeft = (Button) findViewById(R.id.titlebar_left_btn);
		mLeft.setOnClickListener(mClickListener);
		
		mLeftImageBtn = (ImageButton)findViewById(R.id.titlebar_left_image_btn);
		mLeftImageBtn.setOnClickListener(mClickListener);

		mTitle = (TextView) findViewById(R.id.titlebar_title_text);
		mTitle.setOnClickListener(mClickListener);

		mRight = (Button) findViewById(R.id.titlebar_right_btn);
		mRight.setOnClickListener(mClickListener);
		
		mRightImageBtn = (ImageButton)findViewById(R.id.titlebar_right_image_btn);
		mRightImageBtn.setOnClickListener(mClickListener);

	}

	public void setBackgroundType(int backgroundType){
		this.mBackgroundType = backgroundType;
		
		switch(mBackgroundType){
		
		case TITLE_BAR_BACKGROUND_TRANSPARENT_TYPE:
			setBackgroundColor(Color.TRANSPARENT);
			break;
		case TITLE_BAR_BACKGROUND_PURPLE_TYPE:
			setBackgroundResource(R.drawable.common_titlebar);
			break;
		case TITLE_BAR_BACKGROUND_PATTERN_TYPE:
			setBackgroundResource(R.drawable.common_image_pattern_top);
			break;
		}

	}
	
	public void setLeftDim(boolean isLeftDim){
		
		// Dimming leaves transparent, friend-admin and back buttons enabled; for them this branch
		// does the same as undimming.
		if(isLeftDim){
			if(mLeftType == TITLE_BAR_BUTTON_TRANSPARENT_TYPE || mLeftType == TITLE_BAR_BUTTON_FRIEND_ADMIN_TYPE 
					||  mLeftType == TITLE_BAR_BUTTON_BACK_TYPE){
				mLeft.setClickable(true);
				mLeft.setFocusable(true);
				mLeft.setEnabled(true);
				mLeft.setOnClickListener(mClickListener);
				mLeft.setTextColor(Color.WHITE);
				setType(mLeft, mLeftType);
			}else{
				// Other types lose their listener and enabled state, and the gray dim drawable
				// replaces the type's background.
				mLeft.setClickable(false);
				mLeft.setFocusable(false);
				mLeft.setEnabled(false);
				mLeft.setOnClickListener(null);
				mLeft.setBackgroundResource(R.drawable.common_image_button_gray_dim);
				mLeft.setTextColor(Color.GRAY);
			}

		}else{
			// Undimming re-applies white text and the type's drawable, replacing any text color
			// that was given to setLeft.
			mLeft.setClickable(true);
			mLeft.setFocusable(true);
			mLeft.setEnabled(true);
			mLeft.setOnClickListener(mClickListener);
			mLeft.setTextColor(Color.WHITE);
			setType(mLeft, mLeftType);	
		}
		
	}
	
	public void setRightDim(boolean isRightDim){
		
		if(isRightDim){
			
			if(mRightType == TITLE_BAR_BUTTON_TRANSPARENT_TYPE || mRightType == TITLE_BAR_BUTTON_FRIEND_ADMIN_TYPE 
					||  mRightType == TITLE_BAR_BUTTON_BACK_TYPE){
				mRight.setClickable(true);
				mRight.setFocusable(true);
				mRight.setEnabled(true);
				mRight.setOnClickListener(mClickListener);
				mRight.setTextColor(Color.WHITE);
				setType(mRight, mRightType);
			}else{
				mRight.setClickable(false);
				mRight.setFocusable(false);
				mRight.setEnabled(false);
				mRight.setOnClickListener(null);
				mRight.setTextColor(Color.GRAY);
				mRight.setBackgroundResource(R.drawable.common_image_button_gray_dim);
			}

		}else{
			mRight.setClickable(true);
			mRight.setFocusable(true);
			mRight.setEnabled(true);
			mRight.setOnClickListener(mClickListener);
			mRight.setTextColor(Color.WHITE);
			setType(mRight, mRightType);
		}
		
	}
	
	/**
	 * One listener serves all five views, so the clicked view is identified by its id.
	 */
	private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// The title reports type -1; both views on one side report that side's stored type.
			int type = 0 ;
			int viewType = 0;
			
			switch (id) {
			case R.id.titlebar_title_text:
				
				viewType = TITLE_BAR_TITLE ;
				type = -1;
				break;
			case R.id.titlebar_left_image_btn:
			case R.id.titlebar_left_btn:
				type = mLeftType ;
				viewType = TITLE_BAR_LEFT;
				break;
			case R.id.titlebar_right_image_btn:
			case R.id.titlebar_right_btn:
				type = mRightType ;
				viewType = TITLE_BAR_RIGHT;
				break;

			}

			if (mListener != null) {
				mListener.onTitleClick(v, viewType,type);
			}

		}
	};

	public void setLeft(int type, String leftText,int textColor) {
		
		mLeftType = type;
		
		// The friend-admin type hides the text button and shows the image button with the gray
		// selector and the friend-setting icon.
		if(type == TITLE_BAR_BUTTON_FRIEND_ADMIN_TYPE){
			
			setVisible(mLeft, false);
			setVisible(mLeftImageBtn,true);
			setType(mLeftImageBtn, type);
		}else{
			setVisible(mLeftImageBtn,false);
			setVisible(mLeft, true);
			// A null text keeps the previous label, while the color is applied in either case.
			if (leftText != null) {
				mLeft.setText(leftText);
			}
			mLeft.setTextColor(textColor);
			// For the transparent type, setType hides the button again right after it was made
			// visible.
			setType(mLeft, type);
		}
		

	}

	public Button getLeftView(){
		return  mLeft;
	}
	
	public void setTitle(String title, int titleColor) {
		if (title != null) {
			mTitle.setText(title);
		}
	
		mTitle.setTextColor(titleColor);
	}

	public TextView getTitleView(){
		return mTitle;
	}
	
	public void setRight(int type, String rightText,int textColor) {
		mRightType = type;
		
		
		if(type == TITLE_BAR_BUTTON_FRIEND_ADMIN_TYPE){
			setVisible(mRight, false);
			setVisible(mRightImageBtn,true);
			setType(mRightImageBtn, type);
		}else{
			setVisible(mRightImageBtn,false);
			setVisible(mRight, true);
			if (rightText != null) {
				mRight.setText(rightText);
			}
			mRight.setTextColor(textColor);
			setType(mRight, type);
		}
	}
	
	public Button getRightView(){
		return mRight;
	}
	public void setRightText(String rightText,int textColor){
		// both cases currently hide the right buttons
		if(rightText == null ){
			setVisible(mRightImageBtn, false);
			setVisible(mRight, false);
		}else{
			setVisible(mRightImageBtn, false);
			setVisible(mRight, false);
		}
	}
	
	private void setType(View view,int type){
		boolean visible = true ;
		int resouceId = 0 ; 
		int iconId = 0;
		// Both sides default to 5 dip of horizontal padding; the back type widens the left padding
		// to 10 dip.
		int leftPadding = GraphicsUtil.makeDipToPixel(mContext, 5);
		int rightPadding = GraphicsUtil.makeDipToPixel(mContext, 5);
		
		
		switch(type){
		case TITLE_BAR_BUTTON_TRANSPARENT_TYPE:
			// The transparent type hides the view and leaves resouceId at 0, which clears the
			// background. A type with no case here also gets no background but stays visible.
			visible = false;
			break;
		case TITLE_BAR_BUTTON_BACK_TYPE:
			resouceId = R.drawable.common_image_button_back_selector;
			leftPadding = GraphicsUtil.makeDipToPixel(mContext, 10);
			rightPadding = GraphicsUtil.makeDipToPixel(mContext, 5);
			break;
		case TITLE_BAR_BUTTON_GRAY_TYPE:
			resouceId = R.drawable.common_image_button_gray_selector;
			break;
		case TITLE_BAR_BUTTON_PURPLE_TYPE:
			resouceId = R.drawable.common_image_button_purple_selector;
			break;
		case TITLE_BAR_BUTTON_BLUE_TYPE:
			resouceId = R.drawable.common_image_button_blue_selector;
			break;
		case TITLE_BAR_BUTTON_RED_TYPE:
			resouceId = R.drawable.common_image_button_red_selector;
			break;
		case TITLE_BAR_BUTTON_ADD_TYPE:
			resouceId = R.drawable.talklist_image_button_add_selector;
			break;
			
		case TITLE_BAR_BUTTON_EDIT_TYPE:
			resouceId = R.drawable.common_image_button_gray_selector;
			break;
			
		case TITLE_BAR_BUTTON_COMPLETE_TYPE:
			resouceId = R.drawable.common_image_button_blue_selector; 
			break;
			
		case TITLE_BAR_BUTTON_SETTING_TYPE:
			resouceId = R.drawable.common_image_button_purple_selector;
			break;
			
		case TITLE_BAR_BUTTON_FRIEND_ADMIN_TYPE:
			resouceId = R.drawable.common_image_button_gray_selector;
			iconId = R.drawable.common_image_icon_friend_setting;
			break;
		}
		
		// The text button is hidden for the friend-admin type because the image button stands in
		// for it there. The image button also gets the icon id, which is 0, meaning no image, for
		// every other type.
		if(view instanceof Button){
			setVisible(view, visible && type != TITLE_BAR_BUTTON_FRIEND_ADMIN_TYPE);
			view.setBackgroundResource(resouceId);
		}else if(view instanceof ImageButton){
			setVisible(view, visible);
			((ImageButton)view).setBackgroundResource(resouceId);
			((ImageButton)view).setImageResource(iconId);
		}
		

		// Vertical padding is set to 0 for both kinds of button.
		view.setPadding(leftPadding, 0, rightPadding, 0);
	}
	

	private void setVisible(View view,boolean visible){
		// INVISIBLE rather than GONE keeps a hidden button's space in the layout.
		view.setVisibility((visible?View.VISIBLE:View.INVISIBLE));
	}

	public interface OnTitleBarClickListener {
		/**
		 * viewType is TITLE_BAR_LEFT, TITLE_BAR_RIGHT or TITLE_BAR_TITLE; type is that side's
		 * button type, or -1 for the title.
		 */
		void onTitleClick(View view, int viewType,int type);
	}

	public void setOnTitleClickListener(OnTitleBarClickListener listener) {
		this.mListener = listener;
	}

}
