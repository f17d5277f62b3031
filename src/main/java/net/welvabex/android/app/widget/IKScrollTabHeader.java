/*
 * Wraps an IKScrollView between two arrow buttons, all inflated from a layout resource into this
 * view. An arrow tap asks the scroll view to move by one child. When each animated move ends, the
 * scroll view calls onScroll, which recomputes which arrows are shown.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.welvabex.android.app.R;

public class IKScrollTabHeader extends LinearLayout implements View.OnClickListener, IKScrollView.OnScrollListener {

    public IKScrollView layer;
    private ImageButton mLeftMove;
    private ImageButton mRightMove;

    public IKScrollTabHeader(Context context) {
        this(context, null);
    }

    public IKScrollTabHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Must run after init, because the views it looks up exist only after inflation.
        setUpView();
    }

    private void init() {
        // attachToRoot true puts the inflated children directly into this layout.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_scroll_tab_header, this, true);
    }

    private void setUpView() {
        layer = (IKScrollView) findViewById(R.id.scroll_header_layer);
        layer.setOnScrollListener(this);

        mLeftMove = (ImageButton) findViewById(R.id.scroll_header_left);
        mRightMove = (ImageButton) findViewById(R.id.scroll_header_right);

        mLeftMove.setOnClickListener(this);
        mRightMove.setOnClickListener(this);
        setLeftAndRight(layer);
    }

    /**
     * GONE frees the arrow's space, unlike the INVISIBLE that setLeftAndRight uses; the next
     * scroll callback can make the arrow visible again.
     */
    public void leftEnable(boolean enable) {
        if (enable) {
            mLeftMove.setVisibility(View.VISIBLE);
        } else {
            mLeftMove.setVisibility(View.GONE);
        }
    }

    public void rightEnable(boolean enable) {
        if (enable) {
            mRightMove.setVisibility(View.VISIBLE);
        } else {
            mRightMove.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The left arrow shows earlier items, which moves the content to the right
        switch (v.getId()) {
            case R.id.scroll_header_left:
                onRight();
                break;
            case R.id.scroll_header_right:
                onLeft();
                break;
        }
    }

    private void onLeft() {
        layer.left();
    }

    private void onRight() {
        layer.right();
    }

    /**
     * The left arrow shows when the first visible child is not 0. The right arrow shows while
     * children remain past the visible window: with first 2, 4 visible and 6 children, 6 < 6 is
     * false, so it is hidden. INVISIBLE keeps each arrow's space, so the strip does not shift.
     */
    public void setLeftAndRight(IKScrollView layer) {
        int first = layer.getVisibleFirst();
        int visible = layer.getVisibleCount();
        if (first == 0) {
            mLeftMove.setVisibility(View.INVISIBLE);
        } else {
            mLeftMove.setVisibility(View.VISIBLE);
        }

        int count = layer.getChildCount();
        if ((first + visible) < count) {
            mRightMove.setVisibility(View.VISIBLE);
        } else {
            mRightMove.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onScroll(IKScrollView layer) {
        setLeftAndRight(layer);
    }

}
