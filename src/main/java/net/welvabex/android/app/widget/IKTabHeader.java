/*
 * Builds a horizontal row of text tabs at runtime over a patterned background, each a black-text
 * Button whose tag holds its index, with 5 dp between tabs by default. The Vector mViews keeps the
 * tabs in index order for lookup, selection and restyling, while the LinearLayout holds them in
 * the order they were added. A tap selects the tapped tab and then tells the listener.
 * updateLayout must be called after tabs are added so that equal widths and spacing are applied.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.util.GraphicsUtil;

public class IKTabHeader extends LinearLayout {

    private static final int IKTABHEADER_TAB_BG = R.drawable.shop_image_button_tab_bg_selector;

    private int mTabImage = IKTABHEADER_TAB_BG;
    private int mSelectIndex = 0;
    private int mSpace = 0;
    private Vector<View> mViews = new Vector<View>();
    private Context mContext;

    private OnTabHeaderChangeListner mListener;

    public IKTabHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    public IKTabHeader(Context context) {
        this(context, null);
    }

    private void init() {
        // Converted to pixels once here; setSpace later takes a pixel value, which applies at the
        // next updateLayout.
        mSpace = GraphicsUtil.makeDipToPixel(mContext, 5);
        setBackgroundResource(R.drawable.common_image_pattern_center);
    }

    /**
     * The Vector insert requires index to be no larger than the tab count, while addView always
     * appends, so adding 0, 1 and 2 in order keeps the two orders matched.
     */
    public void addTabHeader(int index, String title) {
        Button view = createTab(index, title);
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
     * Marks only the tab at index as selected; an index out of range leaves all tabs unselected
     * but is still stored.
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

    public void setSpace(int _space) {
        mSpace = _space;
    }

    /**
     * Every tab gets fill-parent size with weight 1, so three tabs split the row into equal thirds
     * less the margins; only the first tab has no left margin.
     */
    public void updateLayout() {
        int count = mViews.size();
        View v;
        for (int i = 0; i < count; i++) {
            v = mViews.elementAt(i);
            if (i == 0) {
                updateViewLayout(v, createLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1, 0));
            } else {
                updateViewLayout(v, createLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1, mSpace));
            }
        }
    }

    private Button createTab(int index, String name) {
        Button button = new Button(mContext);
        button.setTag(index);
        button.setText(name);
        button.setTextColor(Color.BLACK);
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
        LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
        param.leftMargin = spece;
        return param;
    }

    private OnClickListener mClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag set in createTab is cast back to Integer, and the selection is updated
            // before the listener reads mSelectIndex.
            setSelectIndex((Integer) v.getTag());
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
