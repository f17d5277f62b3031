/*
 * Shows a push message preview with the sender's image, the sender's name and the message text,
 * plus a button row that is shown for any type other than PUSH_TYPE_LOCK_CLEAR. The constructor
 * starts in PUSH_TYPE_LOCK_CLEAR, so the buttons stay hidden until setType is called with another
 * value.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.welvabex.android.app.R;

public class PushView extends LinearLayout {
	public static final int PUSH_TYPE_LOCK = 0;
	public static final int PUSH_TYPE_LOCK_CLEAR = 1;
	
	//
	// ---------------------------------------------------------------------
	// constructor
	// ---------------------------------------------------------------------
	//
	public PushView(Context context) {
		this(context, null);
	}

	public PushView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
		
		// Starts with the button row hidden.
		setType(PUSH_TYPE_LOCK_CLEAR);
	}
	
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// With a parent given and no attach flag, inflate attaches the layout's children to this
		// view.
		inflater.inflate(R.layout.widget_push_view, this);
		
		setOrientation(VERTICAL);
	}

	//
	// ---------------------------------------------------------------------
	// public function
	// ---------------------------------------------------------------------
	//
	public void setType(int type) {
		View btnlayout = findViewById(R.id.push_view_btn_layout);
		// Any value other than PUSH_TYPE_LOCK_CLEAR shows the buttons, not only PUSH_TYPE_LOCK.
		if (type == PUSH_TYPE_LOCK_CLEAR)
			btnlayout.setVisibility(GONE);
		else
			btnlayout.setVisibility(VISIBLE);
	}
	
	public void setElementKey(String key) {
		ElementView elementView = (ElementView) findViewById(R.id.push_view_sender_element);
		// The element is cleared before the new key is applied.
		elementView.clear();
		elementView.setKey(key);
	}
	
	public void setSender(String sender) {
		TextView senderView = (TextView) findViewById(R.id.push_view_sender_name);
		senderView.setText(sender);
	}
	
	public void setMessage(String msg) {
		TextView senderMsg = (TextView) findViewById(R.id.push_view_send_message);
		senderMsg.setText(msg);
	}
}
