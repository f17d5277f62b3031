/*
 * A Button that acts as a checkbox by swapping its background between two drawables according to a
 * boolean state. setCheck is the one place that stores the state and picks the drawable, and both
 * setImage and onClick go through it. Taps are ignored after construction until
 * setClickEnable(true) is called. Only a tap notifies the OnCheckListener; calling setCheck does
 * not.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import net.welvabex.android.app.R;

public class IKCheckView extends Button implements View.OnClickListener {

    private static final int RESOURE_ID_CHECK = R.drawable.common_image_checkbox_check_selector;
    private static final int RESOURE_ID_NOMAL = R.drawable.common_image_checkbox_selector;

    private boolean mCheck;
    private boolean mClickEnable;
    private int mNomalId = RESOURE_ID_NOMAL;
    private int mCheckId = RESOURE_ID_CHECK;

    private OnCheckListener mListener;

    public IKCheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public IKCheckView(Context context) {
        this(context, null);
    }

    public IKCheckView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Starts unchecked and not clickable, so a new view shows the normal drawable and ignores
     * taps.
     */
    private void init() {
        setCheck(false);
        setClickEnable(false);
    }

    public void setOnCheckListener(OnCheckListener listener) {
        mListener = listener;
    }

    /**
     * Re-applies the current state so the new drawables show at once instead of at the next
     * toggle.
     */
    public void setImage(int nomalResId, int checkResId) {
        mNomalId = nomalResId;
        mCheckId = checkResId;
        setCheck(mCheck);
    }

    public void setCheck(boolean enable) {
        mCheck = enable;
        if (enable) {
            setBackgroundResource(mCheckId);
        } else {
            setBackgroundResource(mNomalId);
        }
    }

    public boolean isCheck() {
        return mCheck;
    }

    public void setClickEnable(boolean enable) {
        mClickEnable = enable;
        setClick(enable);
    }

    public boolean isClickEnable() {
        return mClickEnable;
    }

    /**
     * The view is its own click listener only while enabled; clearing the listener on disable
     * means onClick cannot run.
     */
    private void setClick(boolean enable) {
        if (enable) {
            setClickable(true);
            setFocusable(true);
            setOnClickListener(this);
        } else {
            setClickable(false);
            setFocusable(false);
            setOnClickListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        // Flips the state, redraws through setCheck, then reports the new value: false becomes
        // true, the check drawable is shown, and then onCheck(this, true) is called.
        mCheck = !mCheck;
        setCheck(mCheck);
        if (mListener != null) {
            mListener.onCheck(this, mCheck);
        }
    }

    public interface OnCheckListener {
        public void onCheck(View v, boolean check);
    }

}
