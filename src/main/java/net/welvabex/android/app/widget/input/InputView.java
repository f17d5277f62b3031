/*
 * Chat input bar: an edit box plus extra, item and send buttons that drive an InputCountrol panel.
 * The extra and item buttons toggle the panel or switch its visible type and, when they open it,
 * hide every view registered through setHideView. Sending copies the message and the selections of
 * the character, bubble, effect and background views into public fields and hands this view to the
 * send listener. It then clears the character and effect selections and the text, and hides the
 * panel. When a TalkActivity is set, opening a panel and sending first pass its tutorialProcess
 * check, and setInputControl must be called before any button is used.
 */
package net.welvabex.android.app.widget.input;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.app.talk.TalkActivity;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.info.MyInfo;

public class InputView extends LinearLayout {

	public EditText edit;

	public InputCountrol mControl;

	public OnSendListener sendListener;
	public OnEffectClickListener effectListener;

	private MyInfo mMyinfo;
	private IStatus mStatus;

	/**
	 * These fields hold the values captured at the last send for the send listener to read; they
	 * keep those values until the next send.
	 */
	public int mChacterSelectIndex = -1;
	public String mChacterId = "";
	public String mChacterBalloonId = "";
	public String mSpeechbubleId = "";
	public String mEffectId = "";
	public String mBackgroundId = "";
	public String mMessage = "";

	/**
	 * When null, the item and send buttons skip the tutorial check, while the extra button does
	 * nothing on a closed panel.
	 */
	public TalkActivity mTalkActivity = null;

	/**
	 * Views hidden whenever a panel opens; nothing here makes them visible again.
	 */
	private Vector<View> mHideViews = new Vector<View>();

	public InputView(Context context) {
		this(context, null);
	}

	public InputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		setUpView();
	}

	private void init() {
		mMyinfo = new MyInfo(getContext());
		// Created before setUpView runs, because setEnterKey reads the preference from it.
		mStatus = new IStatus(getContext());
		LayoutInflater.from(getContext()).inflate(R.layout.widget_input_view, this, true);

		setBackgroundResource(R.drawable.common_image_input_tool_bg);

		mHideViews.removeAllElements();
	}

	private void setUpView() {
		this.edit = (EditText) findViewById(R.id.input_view_edit);
		findViewById(R.id.input_view_extra_btn).setOnClickListener(mClickListener);
		findViewById(R.id.input_view_item_btn).setOnClickListener(mClickListener);
		findViewById(R.id.input_view_send_btn).setOnClickListener(mClickListener);

		setEnterKey();
	}

	/**
	 * Reads the enter-to-send preference once, at construction. When it is on, the edit is
	 * single-line and the editor action sends; when it is off, the edit wraps up to 3 lines and
	 * the action listener is removed.
	 */
	private void setEnterKey() {
		boolean enterkey = mStatus.getEnterkeySend();
		if (enterkey) {
			edit.setImeOptions(EditorInfo.IME_ACTION_NONE);
			edit.setOnEditorActionListener(mEditorActionListener);
			edit.setSingleLine(true);
		} else {
			edit.setImeOptions(EditorInfo.IME_ACTION_NONE);
			edit.setOnEditorActionListener(null);
			edit.setSingleLine(false);
			edit.setMaxLines(3);
		}
	}

	public void setInputControl(InputCountrol control) {
		mControl = control;
	}

	public void setTalkActivity(TalkActivity activity) {
		mTalkActivity = activity;
	}

	/**
	 * Views accumulate; registering the same view twice only hides it twice.
	 */
	public void setHideView(View view) {
		mHideViews.addElement(view);
	}

	private void hide() {
		int size = mHideViews.size();
		for (int i = 0; i < size; i++) {
			mHideViews.elementAt(i).setVisibility(View.GONE);
		}
	}

	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.input_view_extra_btn:
				onExtra();
				break;

			case R.id.input_view_item_btn:
				onItem();
				break;

			case R.id.input_view_send_btn:
				onSend();
				break;
			}
		}
	};

	/**
	 * INPUT_CONTROL_TYPE_EXTRA panel. An open panel of another type switches to
	 * INPUT_CONTROL_TYPE_EXTRA. A closed panel opens only through a TalkActivity whose tutorial
	 * allows _TUTORIAL_ACTION_PLUS. Without a TalkActivity this button does nothing.
	 */
	private void onExtra() {
		boolean visible = mControl.isShow();
		int type = mControl.getVisibleType();
		if (visible){
			if (type == InputCountrol.INPUT_CONTROL_TYPE_EXTRA){
				mControl.hide();
			}else{
				mControl.setVisibleType(InputCountrol.INPUT_CONTROL_TYPE_EXTRA);
			}
		}else {
			if(mTalkActivity != null){
				if(mTalkActivity.tutorialProcess(TalkActivity._TUTORIAL_ACTION_PLUS)){
					mControl.show();
					mControl.setVisibleType(InputCountrol.INPUT_CONTROL_TYPE_EXTRA);
					hide();
				}
			}
		}
	}

	/**
	 * INPUT_CONTROL_TYPE_ITEM panel, gated by tutorial action _TUTORIAL_ACTION_ITEM. Without a
	 * TalkActivity it opens directly.
	 */
	private void onItem() {
		boolean visible = mControl.isShow();
		int type = mControl.getVisibleType();

		// An open panel of the same type closes; an open panel of another type switches without
		// hiding the registered views again.
		if (visible){
			if (type == InputCountrol.INPUT_CONTROL_TYPE_ITEM){
				mControl.hide();
			} else {
				mControl.setVisibleType(InputCountrol.INPUT_CONTROL_TYPE_ITEM);
			}
		}else {
			if(mTalkActivity != null){
				if(mTalkActivity.tutorialProcess(TalkActivity._TUTORIAL_ACTION_ITEM)){
					mControl.show();
					mControl.setVisibleType(InputCountrol.INPUT_CONTROL_TYPE_ITEM);
					hide();
				}
			}else{
				mControl.show();
				mControl.setVisibleType(InputCountrol.INPUT_CONTROL_TYPE_ITEM);
				hide();
			}
		}
	}

	public String getMessage(){
		return this.edit.getText().toString();
	}
	
	/**
	 * These getters read the live selections from the panel views, unlike the fields that onSend
	 * captures.
	 */
	public String getExpression(){
		return mControl.getCharView().getItemId();
	}
	
	public String getCharacterBalloon(){
		return mControl.getCharView().getBalloonId();
	}

	public String getBalloon(){
		return mControl.getBubleView().getItemId();
	}

	public String getAction(){
		return mControl.getEffectView().getItemId();
	}

	public String getItemBackground(){
		return mControl.getBackgroundtView().getItemId();
	}

	/**
	 * Both branches run the same steps; with a TalkActivity, nothing happens unless
	 * tutorialProcess allows _TUTORIAL_ACTION_SEND.
	 */
	private void onSend(){
		if(mTalkActivity != null){
			if(mTalkActivity.tutorialProcess(TalkActivity._TUTORIAL_ACTION_SEND)){
				mChacterSelectIndex = mControl.getCharView().getChacterSelectIndex();
				// An empty character selection falls back to the user's expression id from MyInfo,
				// so sending with no character pick stores getExpressionId().
				mChacterId = mControl.getCharView().getItemId().length() <= 0 ? mMyinfo.getExpressionId(): mControl.getCharView().getItemId();
				mChacterBalloonId = mControl.getCharView().getBalloonId();
				mSpeechbubleId = mControl.getBubleView().getItemId();
				mEffectId = mControl.getEffectView().getItemId();
				mBackgroundId = mControl.getBackgroundtView().getItemId();
				mMessage = this.edit.getText().toString();

				// The listener runs before the resets below, so it sees the filled fields and the
				// edit text still in place.
				if(sendListener != null){
					sendListener.onSend(this);
				}

				// Only the character and effect selections reset; bubble and background choices
				// carry over to the next message.
				mControl.getCharView().clearData();
				mControl.getEffectView().clearData();

				this.edit.setText("");
				mControl.hide();
			}
		}else{
			mChacterSelectIndex = mControl.getCharView().getChacterSelectIndex();
			mChacterId = mControl.getCharView().getItemId().length() <= 0 ? mMyinfo.getExpressionId(): mControl.getCharView().getItemId();
			mChacterBalloonId = mControl.getCharView().getBalloonId();
			mSpeechbubleId = mControl.getBubleView().getItemId();
			mEffectId = mControl.getEffectView().getItemId();
			mBackgroundId = mControl.getBackgroundtView().getItemId();
			mMessage = this.edit.getText().toString();
			
			if(sendListener != null){
				sendListener.onSend(this);
			}
			
			mControl.getCharView().clearData();
			mControl.getEffectView().clearData();

			this.edit.setText("");
			mControl.hide();

		}
	}

	public void setOnSendListener(OnSendListener listener) {
		sendListener = listener;
	}

	public void setOnEffectClickListener(OnEffectClickListener listener) {
		effectListener = listener;
	}

	/**
	 * Returning false lets the default editor action handling run after the send.
	 */
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// a soft keyboard action arrives without a key event
			if (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				onSend();
			}
			return false;
		}
	};

	/**
	 * Called from onSend with this view; the captured message and id fields are read from it.
	 */
	public interface OnSendListener {
		void onSend(InputView input);
	}

	public interface OnEffectClickListener {
		void onEffectClick(InputView input);
	}

}
