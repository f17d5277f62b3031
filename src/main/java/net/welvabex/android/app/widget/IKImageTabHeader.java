/*
 * Builds a horizontal row of image tabs at runtime, each an ImageButton whose tag holds its index.
 * The Vector mViews keeps the tabs in index order for lookup, selection and restyling, while the
 * LinearLayout holds them in the order they were added. A tap records the tapped index and tells
 * the listener. updateLayout must be called after tabs are added so that their sizes and spacing
 * are applied.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.util.GraphicsUtil;

public class IKImageTabHeader extends LinearLayout {

    private static final int IKTABHEADER_TAB_BG = R.drawable.inputcontrol_image_keypad_button_press;

    private int mTabImage = IKTABHEADER_TAB_BG;
    private int mSelectIndex = 0;
    private int mSpace = 0;
    private Vector<View> mViews = new Vector<View>();
    private Context mContext;

    private OnTabHeaderChangeListner mListener;

    public IKImageTabHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public IKImageTabHeader(Context context) {
        this(context, null);
    }

    private void init() {
        mSpace = GraphicsUtil.makeDipToPixel(mContext, 0);
    }

    /**
     * The Vector insert needs index to be no larger than the current tab count, while addView
     * always appends, so adding indexes 0, 1 and 2 in order keeps both orders the same.
     */
    public void addTabHeader(int index, int icon) {
        ImageButton view = createTab(index, icon);
        mViews.insertElementAt(view, index);
        addView(view);
    }

    public View getTabHeader(int index) {
        return mViews.elementAt(index);
    }

    /**
     * Restyles the existing tabs at once and is also the drawable used for tabs created later.
     */
    public void setTabImage(int res) {
        mTabImage = res;
        changeTabHeaderBg();
    }

    public int getTabImage() {
        return mTabImage;
    }

    /**
     * Marks only the tab at index as selected; an index outside 0 to count-1 leaves every tab
     * unselected but is still stored.
     */
    public void setSelectIndex(int index) {
        mSelectIndex = index;
        int count = mViews.size();
        View v;
        for (int i = 0; i < count; i++) {
            v = mViews.elementAt(i);
            if (i == index) {
                v.setSelected(true);
            } else {
                v.setSelected(false);
            }
        }
    }

    public int getSelectIndex() {
        return mSelectIndex;
    }

    /**
     * Takes effect only at the next updateLayout call.
     */
    public void setSpace(int _space) {
        mSpace = _space;
    }

    /**
     * The first tab gets no left margin and each later tab gets mSpace, so the gaps fall only
     * between tabs: three tabs with a space of 4 get margins of 0, 4 and 4.
     */
    public void updateLayout(int width, int height, int weight) {
        int count = mViews.size();
        View v;
        for (int i = 0; i < count; i++) {
            v = mViews.elementAt(i);
            if (i == 0) {
                updateViewLayout(v, createLayoutParams(width, height, weight, 0));
            } else {
                updateViewLayout(v, createLayoutParams(width, height, weight, mSpace));
            }
        }
    }

    private ImageButton createTab(int index, int icon) {
        ImageButton button = new ImageButton(mContext);
        // The click listener reads this index back, so it must match the tab's position in mViews.
        button.setTag(index);
        button.setImageResource(icon);
        button.setBackgroundResource(mTabImage);
        button.setOnClickListener(mClickListener);
        return button;
    }

    private void changeTabHeaderBg() {
        int count = mViews.size();
        View v;
        for (int i = 0; i < count; i++) {
            v = mViews.elementAt(i);
            v.setBackgroundResource(mTabImage);
        }
    }

    private LinearLayout.LayoutParams createLayoutParams(int width, int height, int weight, int spece) {
        LayoutParams param = new LayoutParams(width, height, (float) weight);
        param.leftMargin = spece;
        return param;
    }

    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stores the tapped index and notifies the listener, but leaves the tabs' selected
            // state unchanged; the listener can call setSelectIndex to show the selection.
            mSelectIndex = (Integer) v.getTag();
            if (mListener != null) {
                mListener.onTabChange(v, mSelectIndex);
            }
        }
    };

    public void setOnTabChangeListner(OnTabHeaderChangeListner listner) {
        mListener = listner;
    }

    public interface OnTabHeaderChangeListner {
        public void onTabChange(View v, int index);
    }

}
