/*
 * Shows a four-step progress strip: four labelled text cells separated by three arrow images, laid
 * out left to right. The views are built in the constructor but are added to the layout only on
 * the first setStep call. setStep lights the cell for the given step and swaps the drawables of
 * the arrows on either side of it.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.welvabex.android.app.R;
import net.welvabex.android.util.GraphicsUtil;

public class StepView extends LinearLayout {

	/**
	 * Arrow width in pixels, passed straight to LayoutParams without dip conversion.
	 */
	private final static int RIGHT_WIDTH = 19;

	private Context mContext;

	private TextView[] mBackground;

	private ImageView[] mRight;

	private String[] mTitles = { "STEP.01", "STEP.02", "STEP.03", "STEP.04" };

	public StepView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	public StepView(Context context) {
		this(context, null);
	}

	/**
	 * Creates four cells and three arrows; mRight has four slots, but setStep and addStep read
	 * only indices 0 to 2.
	 */
	private void init() {
		mBackground = new TextView[4];
		mRight = new ImageView[4];
		
		for (int i = 0; i < 4; i++) {
			mBackground[i] = createBackground(mTitles[i]);
		}

		for (int i = 0; i < 3; i++) {
			mRight[i] = createRight();
		}

	}

	/**
	 * Changes only the cell and arrows next to the given step, so earlier cells keep the state
	 * they were given. Calling 0 and then 1 leaves cells 0 and 1 lit and arrow 0 on the off_on
	 * drawable. Values outside 0 to 3 change no drawables but still add the views.
	 */
	public void setStep(int step) {

		switch (step) {
		case 0:
			// first step
			mBackground[0]
					.setBackgroundResource(R.drawable.common_image_stepview_bg_on);
			mBackground[0].setTextColor(Color.WHITE);
			mRight[0]
					.setBackgroundResource(R.drawable.common_image_stepview_right_on_off);
			break;
		case 1:
			// second step
			mBackground[1]
					.setBackgroundResource(R.drawable.common_image_stepview_bg_on);
			mBackground[1].setTextColor(Color.WHITE);
			mRight[0]
					.setBackgroundResource(R.drawable.common_image_stepview_right_off_on);
			mRight[1]
					.setBackgroundResource(R.drawable.common_image_stepview_right_on_off);
			break;
		case 2:
			// third step
			mBackground[2]
					.setBackgroundResource(R.drawable.common_image_stepview_bg_on);
			mBackground[2].setTextColor(Color.WHITE);
			mRight[1]
					.setBackgroundResource(R.drawable.common_image_stepview_right_off_on);
			mRight[2]
					.setBackgroundResource(R.drawable.common_image_stepview_right_on_off);
			break;
		case 3:
			// fourth step
			mBackground[3]
					.setBackgroundResource(R.drawable.common_image_stepview_bg_on);
			mBackground[3].setTextColor(Color.WHITE);
			mRight[2]
					.setBackgroundResource(R.drawable.common_image_stepview_right_off_on);
			break;
		}
		// The parent check means the views are added once; adding a view that already has a parent
		// would throw IllegalStateException.
		if (mBackground[0].getParent() == null) {
			addStep();
		}

	}

	/**
	 * Alternates cell, arrow, cell. Each cell has width 0 and weight 1, so the four cells split
	 * equally whatever width is left after the three fixed arrows.
	 */
	private void addStep() {
		
		this.addView(mBackground[0], new LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		this.addView(mRight[0], new LayoutParams(RIGHT_WIDTH,
				LayoutParams.MATCH_PARENT));

		this.addView(mBackground[1], new LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		this.addView(mRight[1], new LayoutParams(RIGHT_WIDTH,
				LayoutParams.MATCH_PARENT));

		this.addView(mBackground[2], new LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		this.addView(mRight[2], new LayoutParams(RIGHT_WIDTH,
				LayoutParams.MATCH_PARENT));

		this.addView(mBackground[3], new LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));

	}

	/**
	 * Each cell starts gray on the off background; GraphicsUtil converts 10 dip to pixels, which
	 * are applied as raw pixel units.
	 */
	private TextView createBackground(String title) {
		TextView text = new TextView(mContext);
		text.setTextColor(Color.GRAY);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, GraphicsUtil.makeDipToPixel(mContext, 10));
		text.setBackgroundResource(R.drawable.common_image_stepview_bg_off);
		text.setText(title);
		text.setGravity(Gravity.CENTER);
		return text;
	}

	private ImageView createRight() {
		ImageView right = new ImageView(mContext);
		right.setBackgroundResource(R.drawable.common_image_stepview_right_off_off);
		return right;

	}

}
