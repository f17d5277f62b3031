/*
 * Builds a vertical group of SetupButton rows from maps of row settings. makeInfomation packs the
 * settings into a map. addButtonGroup creates the row view, stores it in the map under "view",
 * inserts the map into mInfomation and wires up clicks. Nothing is shown until makeButtonGroup
 * clears the children, applies each map to its row, picks a background by the row's place and adds
 * dividers. Clicks come back through onClick, which reports the row's current index to the single
 * listener.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.util.GraphicsUtil;

public class SetupButtonGroup extends LinearLayout implements View.OnClickListener {
	/**
	 * Keys of a row map. The setters also read a "view" entry, which only addButtonGroup and
	 * updateGroup add.
	 */
	public static final String INFOMATION_KEY_TITLE = "title";
	public static final String INFOMATION_KEY_TITLE_COLOR = "title_color";
	public static final String INFOMATION_KEY_CONTENT0_TEXT = "content0_text";
	public static final String INFOMATION_KEY_CONTENT0_TEXT_COLOR = "content0_text_color";
	public static final String INFOMATION_KEY_CONTENT1_TEXT = "content1_text";
	public static final String INFOMATION_KEY_CONTENT1_TEXT_COLOR = "content1_text_color";
	public static final String INFOMATION_KEY_CONTENT0_ICON = "content0_icon";
	public static final String INFOMATION_KEY_CONTENT1_ICON = "content1_icon";
	public static final String INFOMATION_KEY_RIGHT_ENABLE = "right_enable";
	public static final String INFOMATION_KEY_SWITCH_VALUE = "switch_value";
	public static final String INFOMATION_KEY_TYPE = "type";
	public static final String INFOMATION_KEY_CLICK_ENABLE = "click_enable";

	private Context mContext;

	/**
	 * Row maps in display order; a map's index here is its row position.
	 */
	private Vector<Object> mInfomation = new Vector<Object>();

	private onButtonGroupClickListener mListener;

	public SetupButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		setUpView();
	}

	public SetupButtonGroup(Context context) {
		this(context, null);
	}

	private void setUpView() {
		setOrientation(LinearLayout.VERTICAL);

		setPadding(0, 0, 0, 0);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Every key the setters unbox is filled here, so maps built this way are complete; type is not
	 * set. In a hand-built map, a missing color, icon, switch or flag entry throws a
	 * NullPointerException when unboxed.
	 */
	public static HashMap<String, Object> makeInfomation(String title, int titleTextColor, String content0Text, int content0TextColor, int content0Icon, String content1Text, int content1TextColor, int content1Icon, boolean accessory, int switchValue, boolean clickEnable) {
		HashMap<String, Object> infomation = new HashMap<String, Object>();

		infomation.put(INFOMATION_KEY_TITLE, title);
		infomation.put(INFOMATION_KEY_TITLE_COLOR, titleTextColor);
		infomation.put(INFOMATION_KEY_CONTENT0_TEXT, content0Text);
		infomation.put(INFOMATION_KEY_CONTENT0_TEXT_COLOR, content0TextColor);
		infomation.put(INFOMATION_KEY_CONTENT0_ICON, content0Icon);
		infomation.put(INFOMATION_KEY_CONTENT1_TEXT, content1Text);
		infomation.put(INFOMATION_KEY_CONTENT1_TEXT_COLOR, content1TextColor);
		infomation.put(INFOMATION_KEY_CONTENT1_ICON, content1Icon);
		infomation.put(INFOMATION_KEY_RIGHT_ENABLE, accessory);
		infomation.put(INFOMATION_KEY_SWITCH_VALUE, switchValue);
		infomation.put(INFOMATION_KEY_CLICK_ENABLE, clickEnable);

		return infomation;
	}

	public void addButtonGroup(HashMap<String, Object> infomation, int position) {
		SetupButton v = new SetupButton(mContext);
		
		// The tag is the position at insertion. Later insertions before this row shift its index,
		// which is why onClick searches mInfomation for the view instead.
		v.setTag(position);

		// The caller's map is changed in place and kept, not copied.
		infomation.put("view", v);

		// Vector.add(index, element) shifts later rows down and throws if position is greater than
		// the current size.
		mInfomation.add(position, infomation);
		
		// Unboxing throws if the click_enable entry is missing.
		boolean mClickEnable = (Boolean)infomation.get(INFOMATION_KEY_CLICK_ENABLE);
		if(mClickEnable == true) {
			v.setEnabled(true);

			v.setOnClickListener(this);
		} else {
			v.setEnabled(false);
			
			v.setOnClickListener(null);
		}
	}

	public void makeButtonGroup() {
		// Clearing first lets this run again after rows are added, without duplicating rows or
		// dividers.
		removeAllViews();

		int size = mInfomation.size();

		for(int i = 0; i < size; i++) {
			HashMap<?, ?> infomation = (HashMap<?, ?>)mInfomation.get(i);

			View v = (View)infomation.get("view");

			setTitle(infomation);
			setContent0(infomation);
			setContent1(infomation);
			setAccessory(infomation);
			setSwitch(infomation);

			// Example: one row gets the single selector and no divider, and the loop ends. Three
			// rows give top plus divider, center plus divider, then bottom with no divider.
			if(size == 1) {
				v.setBackgroundResource(R.drawable.common_image_group_white_selector);
				addSetupButton(v, false);

				break;
			}

			// The last-row check comes before the first-row check; with one row, the case above
			// has already ended the loop.
			if(i == size-1) {
				v.setBackgroundResource(R.drawable.common_image_group_white_bottom_selector);
				addSetupButton(v, false);
			} else if(i == 0) {
				v.setBackgroundResource(R.drawable.common_image_group_white_top_selector);
				addSetupButton(v, true);
			} else {
				v.setBackgroundResource(R.drawable.common_image_group_white_center_selector);
				addSetupButton(v, true);
			}
		}
	}

	/**
	 * Reuses the view stored at position and redraws it. The stored map is not replaced, so a
	 * later makeButtonGroup reapplies the old values; click enabling follows the new values.
	 */
	public void updateGroup(HashMap<String, Object> infomation, int position) {
		final SetupButton v = (SetupButton)((HashMap<?, ?>)mInfomation.get(position)).get("view");
		infomation.put("view", v);
		v.setEnabled((Boolean)infomation.get(INFOMATION_KEY_CLICK_ENABLE));
		v.setOnClickListener(v.isEnabled() ? this : null);
		setTitle(infomation);
		setContent0(infomation);
		setContent1(infomation);
		setAccessory(infomation);
		setSwitch(infomation);
	}

	/**
	 * position must be below the row count, or Vector.get throws.
	 */
	public SetupButton getRow(int position) {
		HashMap<?, ?> infomation = (HashMap<?, ?>)mInfomation.get(position);
		SetupButton v = (SetupButton)infomation.get("view");

		return v;
	}

	/**
	 * When line is true, a divider one dip high, converted by GraphicsUtil, is added after the
	 * row.
	 */
	private void addSetupButton(View v, boolean line) {
		addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if(line == true) {
			View view = new View(mContext);
			view.setBackgroundResource(R.drawable.drawable_defalut_line);

			addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GraphicsUtil.makeDipToPixel(mContext, 1)));
		}
	}

	private void setTitle(HashMap<?, ?> infomation) {
		SetupButton v = (SetupButton)infomation.get("view");
		String text = (String)infomation.get(INFOMATION_KEY_TITLE);
		int textColor = (Integer)infomation.get(INFOMATION_KEY_TITLE_COLOR);

		// An empty title makes SetupButton.setTitle hide the title view, so a null title hides it
		// too.
		if(text == null) {
			text = "";
		}

		// Zero falls back to black, so a fully transparent title color cannot be set.
		if(textColor == 0) {
			textColor = Color.BLACK;
		}

		v.setTitle(text, textColor);
	}

	private void setContent0(HashMap<?, ?> infomation) {
		SetupButton v = (SetupButton)infomation.get("view");
		String text = (String)infomation.get(INFOMATION_KEY_CONTENT0_TEXT);
		int textColor = (Integer)infomation.get(INFOMATION_KEY_CONTENT0_TEXT_COLOR);
		int resID = (Integer)infomation.get(INFOMATION_KEY_CONTENT0_ICON);

		// Text, color and id pass through unchanged; SetupButton applies its own -1 and
		// empty-string rules.
		v.setFirst(text, textColor, resID);
	}

	private void setContent1(HashMap<?, ?> infomation) {
		SetupButton v = (SetupButton)infomation.get("view");
		String text = (String)infomation.get(INFOMATION_KEY_CONTENT1_TEXT);
		int textColor = (Integer)infomation.get(INFOMATION_KEY_CONTENT1_TEXT_COLOR);
		int resID = (Integer)infomation.get(INFOMATION_KEY_CONTENT1_ICON);

		// Uses the same pass-through as setContent0, for the second slot.
		v.setSecond(text, textColor, resID);
	}

	private void setAccessory(HashMap<?, ?> infomation) {
		SetupButton v = (SetupButton)infomation.get("view");
		boolean accessoryEnable = (Boolean)infomation.get(INFOMATION_KEY_RIGHT_ENABLE);
		
		v.setAccessoryEnable(accessoryEnable);
	}

	private void setSwitch(HashMap<?, ?> infomation) {
		SetupButton v = (SetupButton)infomation.get("view");
		int status = (Integer)infomation.get(INFOMATION_KEY_SWITCH_VALUE);

		// -1 hides the switch.
		v.setSwitch(status);
	}

	@Override
	public void onClick(View v) {
		if(mListener != null) {
			// Report the row's current index in mInfomation, falling back to the tag.
			int position = (Integer)v.getTag();
			for(int i = 0; i < mInfomation.size(); i++) {
				if(((HashMap<?, ?>)mInfomation.get(i)).get("view") == v) {
					position = i;
					break;
				}
			}
			mListener.onGroupClick(this, v, position);
		}
	}

	public interface onButtonGroupClickListener {
		void onGroupClick(SetupButtonGroup root, View view, int position);
	}

	/**
	 * Only one listener is kept; each call replaces the previous one, and null stops click
	 * reports.
	 */
	public void setOnGroupClickListener(onButtonGroupClickListener listener) {
		mListener = listener;
	}
}
