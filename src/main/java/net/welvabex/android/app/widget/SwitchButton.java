/*
 * Implements a two-position toggle whose single child, a TextView controller, slides over a
 * background image. Dragging moves the controller through GestureDetector.onScroll, clamped to the
 * view's bounds. On up or cancel, leftOrRightdMove picks the target side, and FlingRunnable
 * animates there with a Scroller reposted each frame, then stores the side and calls the listener.
 * mPosition decides where onLayout puts the controller, and mDownChildLeft, recorded in onDown,
 * tells a drag from a tap.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import net.welvabex.android.app.R;

public class SwitchButton extends ViewGroup implements
		GestureDetector.OnGestureListener {

	public static final int LEFT_POSITION = 0;
	public static final int RIGHT_POSITION = 1;

	private static final int LEFT_MOVE_TYPE = 0;
	private static final int RIGHT_MOVE_TYPE = 1;

	private static final int BACKGROUND_IMAGE = R.drawable.common_image_switch_backgroud;
	private static final int CONTROL_IMAGE = R.drawable.common_image_switch_control;

	private static final int CONTROLLER_WIDTH_RATE = 2;

	private static final int SCROLL_DURATION = 200;

	private static final int VIEW_WIDTH = 0;
	private static final int VIEW_HEIGHT = 1;

	private Context mContext;

	/**
	 * mPosition is the settled side that onLayout uses; mToPosition is the side the current settle
	 * is heading for.
	 */
	private int mPosition = LEFT_POSITION;
	private int mControllerRate = CONTROLLER_WIDTH_RATE;
	private int mToPosition = LEFT_POSITION;
	private int mDownChildLeft = 0;

	private int mConImagId = CONTROL_IMAGE;

	private TextView mController;

	private GestureDetector mGestureDetector;
	private SwitchListener mListener;

	private Scroller mScroller;

	/**
	 * This initializer runs before the constructor body, and FlingRunnable's constructor assigns
	 * mScroller; mScroller has no initializer of its own, so that value survives.
	 */
	private FlingRunnable mFlingRunnable = new FlingRunnable();

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mGestureDetector = new GestureDetector(context, this);
		// The controller must exist before init, because setControllerImage sets its background.
		mController = new TextView(mContext);
		init();
	}

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {

		setBackgroundResource(BACKGROUND_IMAGE);
		setControllerImage(mConImagId);

	}

	public void setOnChangeListener(SwitchListener listener) {
		this.mListener = listener;
	}

	public void setControllerImage(int resId) {
		mConImagId = resId;
		if (mConImagId != 0) {
			mController.setBackgroundResource(mConImagId);
		}
		requestLayout();
	}

	public void setPosition(int leftOrRight) {
		mPosition = leftOrRight;
		requestLayout();
	}

	public int getPosition() {
		return mPosition;
	}

	public void setControllerWidthRate(int rate) {
		mControllerRate = rate;
		requestLayout();
	}

	/**
	 * With wrap_content (AT_MOST) and a 120 by 40 background, the view measures 120 by 40 whatever
	 * the parent allows; EXACTLY and UNSPECIFIED take the spec size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heighSize = MeasureSpec.getSize(heightMeasureSpec);
		int width = getSize(widthMode, widthSize, VIEW_WIDTH);
		int height = getSize(heightMode, heighSize, VIEW_HEIGHT);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The controller is added on the first layout, when getWidth is already known, so its
		// width can be derived from it.
		int childCount = getChildCount();
		int offset = 0;
		if (childCount == 0) {
			makeChild(offset);
		}

		// Every layout pass puts the controller back on the side in mPosition. With width 100 and
		// rate 2 the controller is 50 px wide, so RIGHT_POSITION places it at 50.
		if (mPosition == LEFT_POSITION) {

			offset = 0;
		} else {
			View child = getChildAt(0);
			offset = getWidth() - child.getWidth();
		}
		positionChild(offset);
	}

	private void makeChild(int offset) {
		View child = mController;
		addChild(child);
		measureChild(child);
		layoutChild(child, offset);
	}

	private void addChild(View child) {
		addView(child);
	}

	private void measureChild(View child) {
		// This is integer division: width 101 with rate 2 gives 50, and a rate of 0 throws
		// ArithmeticException.
		int width = getWidth() / mControllerRate;
		int height = getHeight();

		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.EXACTLY);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.EXACTLY);

		child.measure(widthMeasureSpec, heightMeasureSpec);
	}

	private void layoutChild(View child, int offset) {
		int left = offset;
		int top = 0;
		int right = left + child.getMeasuredWidth();
		int bottom = top + child.getMeasuredHeight();
		child.layout(left, top, right, bottom);
	}

	private void positionChild(int offset) {
		View child = getChildAt(0);
		measureChild(child);
		layoutChild(child, offset);
	}

	private int getSize(int mode, int measureSize, int widthOrheight) {
		int size = 0;
		switch (mode) {
		case MeasureSpec.AT_MOST:
			size = backDrawableSize(widthOrheight);
			break;

		case MeasureSpec.EXACTLY:
			size = measureSize;
			break;

		case MeasureSpec.UNSPECIFIED:
			size = measureSize;
			break;

		}
		return size;

	}

	private int backDrawableSize(int widthOrheight) {
		int size = 0;
		if (getBackground() != null) {
			switch (widthOrheight) {
			case VIEW_WIDTH:
				size = getBackground().getIntrinsicWidth();
				break;
			case VIEW_HEIGHT:
				size = getBackground().getIntrinsicHeight();
				break;
			}

		}
		return size;
	}

	/**
	 * Returns the offset that brings the controller flush with one edge. With width 100 and the
	 * controller spanning 30 to 80, left gives -30 and right gives 20. Callers pass LEFT_POSITION
	 * or RIGHT_POSITION, which share the values 0 and 1 with the move types.
	 */
	private int getMoveTypeDistance(int type) {
		View child = getChildAt(0);
		int tempDis = 0;

		if (type == LEFT_MOVE_TYPE) {
			tempDis = 0 - child.getLeft();
		} else {
			tempDis = getWidth() - child.getRight();
		}

		return tempDis;
	}

	/**
	 * Clamps a drag step so the controller stays inside. A left edge at 10 with step -25 gives
	 * -10; a right edge at 90 of 100 with step 25 gives 10.
	 */
	private int getEndDistance(int distance) {
		boolean isLeft = (distance < 0) ? true : false;
		View child = getChildAt(0);
		int rightMove;
		if (isLeft) {
			int move = -child.getLeft();
			rightMove = Math.max(move, distance);
		} else {
			int move = getWidth() - child.getRight();
			rightMove = Math.min(move, distance);
		}
		return rightMove;
	}

	private void leftOrRightdMove(MotionEvent event) {
		int childLeft = getChildAt(0).getLeft();
		boolean isChileMove = false;
		int delta = 0;
		// Compares against the left recorded in onDown, so even one pixel of movement counts as a
		// drag rather than a tap.
		if (mDownChildLeft != childLeft) {
			isChileMove = true;
		}
		// a drag snaps to the nearer side, a tap toggles to the other side
		if (isChileMove) {

			if (isChildLeftPosition()) {
				mToPosition = LEFT_POSITION;
			} else {
				mToPosition = RIGHT_POSITION;
			}
			mPosition = mToPosition;

			delta = getMoveTypeDistance(mToPosition);

		} else {
			if (isChildLeftPosition()) {
				mToPosition = RIGHT_POSITION;
			} else {
				mToPosition = LEFT_POSITION;
			}

			delta = getMoveTypeDistance(mToPosition);
		}

		mPosition = mToPosition;

		// startUsingDistance returns early on a zero distance and would never reach the listener,
		// so this call covers a controller that already sits at the target.
		if(delta == 0 && mListener != null){
			mListener.onChange(mToPosition);
		}
		
		mFlingRunnable.startUsingDistance(delta);
	}

	private void reFresh() {
		View child = getChildAt(0);
		child.invalidate();
		invalidate();
	}

	/**
	 * A center at or left of the midpoint counts as left: width 100 with a 50-wide controller at
	 * left 25 gives center 50, which is left.
	 */
	private boolean isChildLeftPosition() {
		View child = getChildAt(0);
		boolean isLeft = false;
		int half = getWidth() / 2;
		int childHalf = child.getWidth() / 2;
		int childCenter = child.getLeft() + childHalf;
		isLeft = (half >= childCenter) ? true : false;
		return isLeft;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The detector's result is returned; since onDown returns true, ACTION_DOWN is consumed
		// and the rest of the gesture reaches this view.
		boolean retValue = mGestureDetector.onTouchEvent(event);
		int action = event.getAction();

		switch (action) {

		case MotionEvent.ACTION_UP:
			onUp(event);
			break;

		case MotionEvent.ACTION_CANCEL:
			onUp(event);
			break;

		}
		return retValue;
	}

	private void onUp(MotionEvent event) {
		leftOrRightdMove(event);

	}

	@Override
	public boolean onDown(MotionEvent e) {
		mDownChildLeft = getChildAt(0).getLeft();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		View child = getChildAt(0);
		// distanceX is the previous x minus the current x, so negating it gives the finger's
		// movement; the cast drops fractions.
		int deltaX = (int) -distanceX;
		int move = getEndDistance(deltaX);
		// offsetLeftAndRight moves the child without a layout pass; the next layout resets it from
		// mPosition.
		child.offsetLeftAndRight(move);
		child.invalidate();
		invalidate();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	private class FlingRunnable implements Runnable {

		private int mLeft = 0;

	
		public FlingRunnable() {
			mScroller = new Scroller(getContext());
		}

		public void startUsingDistance(int distance) {

			if (distance == 0) {
				return;
			}
			// Drops a settle still in progress, and mLeft restarts at 0 because the new scroll
			// starts from x 0.
			SwitchButton.this.removeCallbacks(this);
			mLeft = 0;

			mScroller.startScroll(0, 0, distance, 0, SCROLL_DURATION);

			post(this);

		}

		@Override
		public void run() {
			boolean isScroll = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			// For a distance of 50, currX 20 gives deltaX -20 and moves the child 20 right; a next
			// currX of 45 moves it 25 more.
			int deltaX = mLeft - x;

			View child = getChildAt(0);
			child.offsetLeftAndRight(-deltaX);
			reFresh();

			// On the last frame the side is committed and the listener is told; otherwise the
			// runnable reposts itself for the next frame.
			if (!isScroll || mScroller.isFinished()) {
				mScroller.forceFinished(true);
				mPosition = mToPosition;
				if (mListener != null) {
					mListener.onChange(mToPosition);
				}
			} else {
				mLeft = x;
				SwitchButton.this.post(this);

			}

		}

	}

	public interface SwitchListener {
		/**
		 * Receives LEFT_POSITION or RIGHT_POSITION.
		 */
		void onChange(int leftOrright);
	}

}
