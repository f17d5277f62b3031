/*
 * Wraps an ElementView in a framed card. The constructor inflates a layout into this view, picks
 * out the element, the outline view and a bottom label, applies the default outline and hides the
 * label. Callers load content through setKey and restyle with setLineType and setBottom; the line
 * and bottom types are independent sets of constants.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.welvabex.android.app.R;

/**
 *Topic에 삽입된 Element의 View
 */
public class ElementBgView extends RelativeLayout {
	
	public static final int ELEMENT_BG_VIEW_LINE_TYPE_DEFAULT=0x0000;
	public static final int ELEMENT_BG_VIEW_LINE_TYPE_BLACK=0x0001;

	public static final int ELEMENT_BG_VIEW_BOTTOM_TYPE_BLACK=0x1000;
	public static final int ELEMENT_BG_VIEW_BOTTOM_TYPE_GRAY=0x1001;

	private ElementView mElement;
	private View mLineView;
	private TextView mBottomView;
	private int mLineType;
	private int mBottomType;
	private Context mContext;

	public ElementBgView(Context context) {
		this(context, null);
	}

	public ElementBgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	/**
	 * Every constructor ends here. init must inflate before setUpView looks up the child views, or
	 * the lookups find nothing.
	 */
	public ElementBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		mLineType=ELEMENT_BG_VIEW_LINE_TYPE_DEFAULT;
		mBottomType=ELEMENT_BG_VIEW_BOTTOM_TYPE_BLACK;
		mContext=context;
		init();
		setUpView();
	}



	private void init(){
		LayoutInflater.from(mContext).inflate(R.layout.widget_element_bg_view, this, true);
	}

	private void setUpView(){
		mElement=(ElementView)findViewById(R.id.element_bg_view_element);	
		mElement.setBackgroundColor(Color.WHITE);
		mLineView=findViewById(R.id.element_bg_view_line);
		mBottomView=(TextView)findViewById(R.id.element_bg_view_bottom_text);

		setLineType(mLineType);
		// The label starts hidden. The empty text and white color are ignored because use is
		// false.
		setBottom(false, mBottomType, "", Color.WHITE);
	}

	/**
	 * Clears the element view before loading the new key, so the previous element is not kept.
	 */
	public void setKey(String keyName){
		mElement.clear();
		mElement.setKey(keyName);
	}

	public void setKey(String keyName, String elementUrl){
		mElement.clear();
		mElement.setKey(keyName, elementUrl);
	}

	public ElementView getElementView(){
		return mElement;
	}

	/**
	 * Values other than the two line-type constants leave the current outline unchanged.
	 */
	public void setLineType(int linType){		
		mLineType=linType;
		if(linType==ELEMENT_BG_VIEW_LINE_TYPE_DEFAULT){
			mLineView.setBackgroundResource(R.drawable.drawable_defalut_corners_box);
		}else if(linType==ELEMENT_BG_VIEW_LINE_TYPE_BLACK){
			mLineView.setBackgroundResource(R.drawable.drawable_black_corners_box);	
		}


	}

	/**
	 * When use is false only the visibility changes, so the earlier text and background stay in
	 * place for the next call. An unknown bottomType keeps the previous background.
	 */
	public void setBottom(boolean use, int bottomType, String text, int color){

		if(!use){
			mBottomView.setVisibility(View.GONE);
		}else{
			mBottomView.setVisibility(View.VISIBLE);
			mBottomView.setText(text);
			mBottomView.setTextColor(color);
			if(bottomType==ELEMENT_BG_VIEW_BOTTOM_TYPE_BLACK){
				mBottomView.setBackgroundResource(R.drawable.drawable_black_corners_half_box);
			}else if(bottomType==ELEMENT_BG_VIEW_BOTTOM_TYPE_GRAY){
				mBottomView.setBackgroundResource(R.drawable.drawable_black_alpha_corners_half_box);
			}
		}		
	}
}
