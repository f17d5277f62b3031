/*
 * A settings row inflated from a layout: a title, two content slots that each pair a text with an
 * icon, a right accessory image and a SwitchButton. The child views are looked up once after
 * inflation and exposed as public fields. The setters use sentinel values: an empty string hides a
 * text, -1 as a resource id or switch status hides that part, and -1 as a color falls back to
 * black.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.welvabex.android.app.R;

public class SetupButton extends RelativeLayout {
	private Context mContext;

	public TextView titleView;
	public TextView first;
	public TextView second;

	public ImageView firstIcon;
	public ImageView secondIcon;
	public ImageView accessory;

	public SwitchButton switchView;

	public SetupButton(Context context) {
		this(context, null);
	}

	public SetupButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SetupButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;

		init();
		setUpView();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);

		// With attachToRoot set to true, the inflated views become children of this layout, so
		// setUpView can find them.
		inflater.inflate(R.layout.widget_setup_button, this, true);
	}

	private void setUpView() {
		titleView = (TextView) findViewById(R.id.setup_title_text);

		first = (TextView) findViewById(R.id.setup_content0_text);
		firstIcon = (ImageView) findViewById(R.id.setup_content0_icon);

		second = (TextView) findViewById(R.id.setup_content1_text);
		secondIcon = (ImageView) findViewById(R.id.setup_content1_icon);

		accessory = (ImageView) findViewById(R.id.setup_righticon_image);

		switchView = (SwitchButton) findViewById(R.id.setup_right_switch);
	}

	public void setTitle(String title, int color) {
		// Only the exact empty string hides the title. A null title does not equal "", so it takes
		// the visible branch.
		if("".equals(title)) {
			titleView.setVisibility(GONE);
		} else {
			titleView.setVisibility(VISIBLE);
			titleView.setText(title);
			titleView.setTextColor(color);
		}
	}

	/**
	 * The slot's container is hidden only when both the text is empty and the id is -1. Example:
	 * setFirst("", 0, someIcon) shows the container and the icon but hides the text. Color.WHITE
	 * is the int -1, so asking for white text gives black.
	 */
	public void setFirst(String content, int color, int resourceId) {
		// Looked up on each call; unlike the other children it is not kept in a field.
		View v = findViewById(R.id.setup_content0_layout);

		if("".equals(content) && resourceId == -1) {
			v.setVisibility(GONE);
		} else {
			v.setVisibility(VISIBLE);

			if(color == -1) {
				color = Color.BLACK;
			}

			if("".equals(content)) {
				first.setVisibility(GONE);
			} else {
				first.setVisibility(VISIBLE);
				first.setText(content);
				first.setTextColor(color);
			}

			if(resourceId == -1) {
				firstIcon.setVisibility(GONE);
			} else {
				firstIcon.setVisibility(VISIBLE);
				// The icon is set as a background resource, not through setImageResource.
				firstIcon.setBackgroundResource(resourceId);
			}
		}
	}

	/**
	 * Follows the same rules as setFirst, for the second slot.
	 */
	public void setSecond(String content, int color, int resourceId) {
		View v = findViewById(R.id.setup_content1_layout);

		if("".equals(content) && resourceId == -1) {
			v.setVisibility(GONE);
		} else {
			v.setVisibility(VISIBLE);

			if(color == -1) {
				color = Color.BLACK;
			}

			if("".equals(content)) {
				second.setVisibility(GONE);
			} else {
				second.setVisibility(VISIBLE);
				second.setText(content);
				second.setTextColor(color);
			}

			if(resourceId == -1) {
				secondIcon.setVisibility(GONE);
			} else {
				secondIcon.setVisibility(VISIBLE);
				secondIcon.setBackgroundResource(resourceId);
			}
		}
	}

	public void setAccessoryEnable(boolean enable) {
		accessory.setVisibility(enable ? VISIBLE : GONE);
	}

	/**
	 * -1 hides the switch; any other value is passed unchanged to SwitchButton.setPosition.
	 */
	public void setSwitch(int status) {
		if(status == -1) {
			switchView.setVisibility(GONE);
		} else {
			switchView.setVisibility(VISIBLE);
			switchView.setPosition(status);
		}
	}
}
