/*
 * Builds a framed image cell: the layout inflated into this RelativeLayout holds a
 * RemoteImageView, a border view and a caption TextView, and the setters restyle them. Every
 * constructor ends in the three-argument one, which must inflate before setUpView, because
 * setUpView finds the children by id in the inflated content. The border and caption styles are
 * picked by the integer constants, and the caption starts hidden. Callers load a picture through
 * download, which blanks the old image before starting a new fetch.
 */
package net.welvabex.android.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.welvabex.android.app.R;

public class RemoteImageBgView extends RelativeLayout {
	public static final int REMOTE_BG_VIEW_LINE_TYPE_DEFAULT = 0;
	public static final int REMOTE_BG_VIEW_LINE_TYPE_BLACK = 1;
	public static final int REMOTE_BG_VIEW_BOTTOM_TYPE_BLACK = 4096;
	public static final int REMOTE_BG_VIEW_BOTTOM_TYPE_GRAY = 4097;

	private Context mContext;

	/**
	 * Applied by setUpView, so a new cell always starts with the default border.
	 */
	private int mLineType = REMOTE_BG_VIEW_LINE_TYPE_DEFAULT;
	/**
	 * Used only as the initial argument to setBottom, where it has no effect while the caption is
	 * disabled.
	 */
	private int mBottomType = REMOTE_BG_VIEW_BOTTOM_TYPE_BLACK;

	/**
	 * Public so callers can set a listener or otherwise reach the image view directly.
	 */
	public RemoteImageView remote;
	private View mLineView;
	private TextView mBottomView;

	public RemoteImageBgView(Context context) {
		this(context, null);
	}
	public RemoteImageBgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RemoteImageBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;

		init();
		setUpView();
	}

	private void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);

		// With attachToRoot set to true, the inflated views become children of this layout, which
		// is what lets findViewById on this view find them.
		inflater.inflate(R.layout.widget_remote_bg_view, this, true);
	}

	private void setUpView() {
		remote = (RemoteImageView)findViewById(R.id.remote_bg_view_remote);
		// White shows through while no bitmap is set, for example right after download clears the
		// image.
		remote.setBackgroundColor(Color.WHITE);
		mLineView = findViewById(R.id.remote_bg_view_line);
		mBottomView = (TextView)findViewById(R.id.remote_bg_view_bottom_text);

		setLineType(mLineType);

		setBottom(false, mBottomType, "", Color.WHITE);
	}

	public void download(String URL) {
		// RemoteImageView.clear takes a not-yet-started fetch off its queue and sets a null
		// bitmap, so the previous picture does not stay visible while the new one loads.
		remote.clear();
		remote.download(URL);
	}

	/**
	 * Any value other than the two constants is still stored, but the border keeps whatever
	 * background it had.
	 */
	public void setLineType(int linType) {
		mLineType = linType;

		if(linType == REMOTE_BG_VIEW_LINE_TYPE_DEFAULT) {
			mLineView.setBackgroundResource(R.drawable.drawable_defalut_corners_box);
		} else if(linType == REMOTE_BG_VIEW_LINE_TYPE_BLACK) {
			mLineView.setBackgroundResource(R.drawable.drawable_black_corners_box);
		}
	}

	/**
	 * With enable false the caption is only hidden, and title, color and type are ignored. With
	 * enable true, an unknown bottomType keeps the previous background. For example,
	 * setBottom(true, REMOTE_BG_VIEW_BOTTOM_TYPE_GRAY, "New", Color.WHITE) shows "New" in white on
	 * the second half-box drawable.
	 */
	public void setBottom(boolean enable, int bottomType, String title, int color) {
		if(enable == false) {
			mBottomView.setVisibility(View.GONE);
		} else {
			mBottomView.setVisibility(View.VISIBLE);

			mBottomView.setText(title);
			mBottomView.setTextColor(color);
			if(bottomType == REMOTE_BG_VIEW_BOTTOM_TYPE_BLACK) {
				mBottomView.setBackgroundResource(R.drawable.drawable_black_corners_half_box);
			} else if(bottomType == REMOTE_BG_VIEW_BOTTOM_TYPE_GRAY) {
				mBottomView.setBackgroundResource(R.drawable.drawable_black_alpha_corners_half_box);
			}
		}
	}
}
