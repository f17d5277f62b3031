/*
 * Lays out its children side by side, each sized so that mVisibleCount of them fill the width, and
 * pages through them one whole child at a time. When scrolling is enabled, gestures reach a
 * GestureDetector through onInterceptTouchEvent. A drag shifts the children directly, a fling or a
 * left/right call animates to a neighbouring child through FlingRunnable, and a release without a
 * fling snaps to the child nearest the left edge. Movement uses offsetLeftAndRight on the children
 * rather than scrolling the view, and mVisibleFirstPosition records which child is aligned at x 0.
 * A tap selects a child by the index in its tag, and the scroll listener is told when each
 * animated move ends.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class IKScrollView extends FrameLayout implements GestureDetector.OnGestureListener {

	private static final int VISIBLE_COUNT = 4;

	private Scroller mScroller;
	private GestureDetector mGestureDetector;

	private OnSelectListener mSelectListener;
	private OnScrollListener mScrollListener;

	private int mVisibleCount = VISIBLE_COUNT;
	private int mSpace = 0;

	private boolean mScrollEnable = false;

	private int mVisibleFirstPosition = 0;

	/**
	 * Index of the selected child, written by taps, setSelection and removeViewAt.
	 */
	public int selection = 0;

	/**
	 * True while an animation runs; left and right ignore calls until it ends.
	 */
	private boolean mScrolling;

	private FlingRunnable mFlingRunnable = new FlingRunnable();
	private int mVelocity = 0;

	public IKScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public IKScrollView(Context context) {
		this(context, null);
	}

	public IKScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		mGestureDetector = new GestureDetector(getContext(), this);
	}

	@Override
	public void addView(View child) {
		super.addView(child);
		// Each child added through this overload becomes tappable for selection; the other addView
		// overloads are not overridden and attach no listener.
		child.setOnClickListener(mClickListener);
	}

	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
		// If the removed child was the selected last one, the index steps back by one so it stays
		// within the new count.
		if (selection == getChildCount()) {
			selection--;
		}
		setSelection(selection);
	}

	public void setScrollEnable(boolean enable) {
		this.mScrollEnable = enable;
	}

	public void setSpace(int space) {
		this.mSpace = space;
		requestLayout();
	}

	public int getSpace() {
		return this.mSpace;
	}

	public void setVisibleCount(int count) {
		this.mVisibleCount = count;
		requestLayout();
	}

	public int getVisibleCount() {
		return this.mVisibleCount;
	}

	public void setSelection(int position) {
		int count = getChildCount();
		selection = position;
		View view;
		for (int i = 0; i < count; i++) {
			view = getChildAt(i);
			if (selection == i) {
				view.setSelected(true);
			} else {
				view.setSelected(false);
			}
		}
	}

	public int getVisibleFirst() {
		return this.mVisibleFirstPosition;
	}

	public void left() {
		if (!mScrolling) {
			// Moving the content left brings the next child to the front; an index past the end
			// gives a null child, and smoothMove then does nothing.
			smoothMove(mVisibleFirstPosition + 1);
		}
	}

	public void right() {
		if (!mScrolling) {
			smoothMove(mVisibleFirstPosition - 1);
		}
	}

	public void setOnSelectListener(OnSelectListener listener) {
		mSelectListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getChildCount() == 0) {
			return;
		}
		// Children are first placed at their natural positions and then shifted so that
		// mVisibleFirstPosition is at x 0 again; without the shift, every relayout would jump back
		// to the first child.
		layout();
		move(mVisibleFirstPosition);
	}

	private void layout() {
		int left = 0;
		int right = 0;
		View view;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			view = getChildAt(i);
			view.setTag(i);
			left = right;
			makeChild(view, i, left);
			// The next child starts at this one's right edge plus mSpace, and the tag set above
			// gives each child its index for selection.
			right = view.getRight() + mSpace;
		}
	}

	private void makeChild(View view, int position, int left) {
		measureChild(view);
		layoutChild(view, position, left);
	}

	private void measureChild(View child) {

		// With fewer children than the visible count, the count drops to the child count so they
		// fill the width; this path never raises it again.
		if (getChildCount() <= mVisibleCount) {
			mVisibleCount = getChildCount();
		}
		// For example, width 400, space 10 and 4 visible gives (400 - 30) / 4 = 92, so the
		// children start at 0, 102, 194 and 286.
		int width = (getMeasuredWidth() - (mSpace * (mVisibleCount - 1))) / mVisibleCount;
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.EXACTLY);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.EXACTLY);

		child.measure(widthMeasureSpec, heightMeasureSpec);
	}

	private void layoutChild(View view, int position, int left) {
		int right = left + view.getMeasuredWidth();
		int top = getPaddingTop();
		int bottom = top + view.getMeasuredHeight();

		view.layout(left, top, right, bottom);
	}

	private void childOffsetLeftAndRight(int move) {
		int count = getChildCount();
		View view;
		for (int i = 0; i < count; i++) {
			view = getChildAt(i);
			view.offsetLeftAndRight(move);
			invalidate();
		}
	}

	private int moveValue(int x) {
		// Clamps a drag so the content cannot pass either end. Dragging left by -80 when the last
		// child's right edge is at 450 in a 400-wide view gives max(-50, -80) = -50. Dragging
		// right by 50 when the first child is at -30 gives min(30, 50) = 30.
		boolean isLeft = (x < 0 ? true : false);

		int count = getChildCount();
		int move = 0;
		View view;
		if (isLeft) {
			view = getChildAt(count - 1);
			move = getWidth() - view.getRight();
			move = Math.max(move, x);
		} else {
			view = getChildAt(0);
			move = -view.getLeft();
			move = Math.min(move, x);
		}

		return move;
	}

	private void onUp(MotionEvent event) {
		moveUp();
	}

	private void moveFling() {
		int position = 0;
		// A positive velocity is a rightward fling and goes back one child. Otherwise the strip
		// advances only while a full window remains: with 6 children, 4 visible and first 1, 1 + 1
		// + 4 <= 6 holds, so it moves to 2.
		if (mVelocity > 0) {
			if (mVisibleFirstPosition - 1 >= 0) {
				position = mVisibleFirstPosition - 1;
				smoothMove(position);
			}
		} else {
			if (mVisibleFirstPosition + 1 + mVisibleCount <= getChildCount()) {
				position = mVisibleFirstPosition + 1;
				smoothMove(position);
			}
		}
	}

	private void moveUp() {
		int position = calculateMovePosition();
		smoothMove(position);
	}

	private void smoothMove(int position) {
		View view = getChildAt(position);
		if (view != null) {
			// The new first position is set at once, and the animation covers the distance that
			// brings that child's left edge to 0.
			mVisibleFirstPosition = position;
			int move = -view.getLeft();
			mFlingRunnable.startUsingDistance(move);
		}
	}

	private void move(int position) {
		View view = getChildAt(position);
		if (view != null) {
			mVisibleFirstPosition = position;
			int move = -view.getLeft();
			childOffsetLeftAndRight(move);
		}
	}

	/**
	 * Picks the child whose left edge is closest to 0; on a tie the lower index wins because the
	 * comparison is strict.
	 */
	private int calculateMovePosition() {
		int position = 0;
		int count = getChildCount();
		View view;

		int currMove = 0;
		int move = 10000;
		for (int i = 0; i < count; i++) {
			view = getChildAt(i);
			currMove = Math.abs(view.getLeft());
			if (move > currMove) {
				move = currMove;
				position = i;
			}
		}
		return position;
	}

	private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onSelect(v);
		}
	};

	private void onSelect(View view) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).setSelected(false);
		}
		view.setSelected(true);
		selection = (Integer) view.getTag();
		if (mSelectListener != null) {
			mSelectListener.onSelect(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		boolean retValue = super.onInterceptTouchEvent(ev);
		if (mScrollEnable) {
			final int action = ev.getAction();
			// If the detector does not consume the up event, onTouchEvent runs so the strip snaps
			// to the nearest child; in every other case the parent's intercept result is returned.
			if (!mGestureDetector.onTouchEvent(ev)) {
				if (action == MotionEvent.ACTION_UP) {
					retValue = onTouchEvent(ev);
				}
			}
		}

		return retValue;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retValue = super.onTouchEvent(event);
		if (mScrollEnable) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
				onUp(event);
				break;
			}
		}
		return retValue;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceX is measured as old position minus new, so it is negated to get the drag
		// direction.
		int deltaX = (int) -distanceX;
		int move = moveValue(deltaX);
		childOffsetLeftAndRight(move);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Read by moveFling, and reset to 0 when the animation ends.
		mVelocity = (int) velocityX;
		moveFling();
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	public interface OnSelectListener {
		public void onSelect(IKScrollView layer);
	}

	private class FlingRunnable implements Runnable {

		private int mLeft = 0;

		public FlingRunnable() {
			mScroller = new Scroller(getContext());
		}

		public void startUsingDistance(int distance) {
			// A zero distance starts nothing, so mScrolling stays false and no end callback is
			// sent. Otherwise any pending frame is removed before a new 300 ms scroll from 0 to
			// distance begins.
			if (distance == 0) {
				return;
			}
			mScrolling = true;
			removeCallbacks(this);
			mLeft = 0;
			mScroller.startScroll(0, 0, distance, 0, 300);
			post(this);
		}

		@Override
		public void run() {
			boolean isScroll = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			// mLeft holds how far the children have already moved, so each frame offsets them only
			// by the new part, x minus mLeft; over all frames the offsets add up to the requested
			// distance.
			int deltaX = mLeft - x;

			childOffsetLeftAndRight(-deltaX);

			if (isScroll && !mScroller.isFinished()) {
				mLeft = x;
				post(this);
			} else {
				// On the last frame the state is reset and the scroll listener is told the new
				// position.
				mScrolling = false;
				mScroller.forceFinished(true);
				mVelocity = 0;
				endScroll();
			}
		}

	}

	private void endScroll() {
		if (mScrollListener != null) {
			mScrollListener.onScroll(this);
		}
	}

	public interface OnScrollListener {
		public void onScroll(IKScrollView layer);
	}

}
