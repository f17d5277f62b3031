/*
 * Abstract View that lays out and draws a Message in one of two styles. generateLayout, layout and
 * apply each dispatch on style to story* or tag* methods; only the tag style does work here,
 * drawing a rounded box holding wrapped text. Nothing is laid out until readyToPainting is true,
 * which applyWidth sets once both width and height are non-zero. paintIn runs the full sequence
 * generateLayout → layout → apply → invalidate, and onDraw then paints the fields that tagLayout
 * filled in.
 */
package net.welvabex.android.sketchbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Vector;

public abstract class SketchPaper extends View {
	public interface Callback {
		public void onReload(SketchPaper paper);
	}
	
	protected Callback callback = null;
	
	public enum Style {
		STORY(0),
		TAG(1);
		
		public int value;
		Style() {
			
		}
		Style(int v) {
			value = v;
		}
	}
	
	// 标签风格
	protected RectF tagBounds;
	protected RectF tagTextBounds;
	protected String tagStory;
	protected Paint tagPaint;
	protected Paint tagTextPaint;
	protected PointF tagMargin;
	protected float tagRound;
	protected Vector<String> tagLines; 
	
	/**
	 * Guards layout, apply and onDraw; it stays false until applyWidth or setReadyToPainting
	 * enables it.
	 */
	protected Boolean readyToPainting = false;
	
	protected Point size = new Point();
	protected Style style = Style.STORY;
	
	public void setCallback(Callback cb) {
		callback = cb;
	}
	
	/**
	 * Set by layout. Cleared by requestPainting and repainting, so onLayout lays out again on the
	 * next changed layout pass.
	 */
	protected Boolean painted = false;
	public Boolean isPainted() {
		return painted;
	}
	public void requestPainting()  {
		painted = false;
	}
	public void repainting() {
		painted = false;
		painting();
	}
	public void setReadyToPainting(Boolean ready) {
		readyToPainting = ready;
	}
	
	public int getIntrinsicWidth() {
		return size.x;
	}
	
	public int getIntrinsicHeight() {
		return size.y;
	}
	
	public float absoluteX(float radio) {
		return size.x * radio;
	}
	public float absoluteY(float radio) {
		return size.y * radio;
	}
	public float criterionRatio() {
		// Scale factor relative to a 620px-wide reference, e.g. width 1240 gives 2.0; a zero width
		// yields 0 instead of dividing.
		return size.x == 0 ? 0.0f : (size.x / 620.0f);
	}
	
	public void applyWidth(int width) {
		// Height follows from a fixed aspect ratio: width 620 gives (int)(620 / 1.94) = 319.
		double ratio = 1.94f;
		size.x = width;
		size.y = (int) (1.0 / ratio * width);
		
		if (size.x != 0 && size.y != 0) {
			readyToPainting = true;
		}
	}
	
	// 生成对文章的排版逻辑
	public void generateLayout(Message message) {
		// Any other style string leaves the previously chosen style in place; a new paper starts
		// as STORY.
		if (message.style.equals("story")) {
			style = Style.STORY;
		}
		if (message.style.equals("tag")) {
			style = Style.TAG;
		}
		switch (style) {
		case STORY:
			storyGenerateLayout(message);
			break;
		case TAG:
			tagGenerateLayout(message);
			break;
		}
	}
	
	// 执行排版布局
	public void layout() {
		// painted is set before dispatching, so a repeated onLayout does not lay out again until
		// painting is requested.
		if (readyToPainting) {
			painted = true;
			switch (style) {
			case STORY:
				storyLayout();
				break;
			case TAG:
				tagLayout();
				break;
			}
		}
	}
	
	public void apply(Boolean animated) {
		if (readyToPainting) {
			switch (style) {
			case STORY:
				storyApply(animated);
				break;
			case TAG:
				tagApply(animated);
				break;
			}
		}
	}
	
	public SketchPaper(Context context) {
		this(context, null);
	}
	
	public SketchPaper(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SketchPaper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	public static int irisout(float parent, float child) {
		// Offset that centres child within parent, truncated toward zero: parent 572 and child 300
		// give 136.
		return (int) (0.5f * parent - 0.5f * child);
	}
	
	// 以下是布局排版
	public void storyGenerateLayout(Message message) {
	}
	
	public void storyLayout() {
	}
	
	public void storyApply(Boolean animated) {
	}
	
	public void tagGenerateLayout(Message message) {
		// The text scale uses the smaller screen dimension, so rotating the device does not change
		// the font size.
		int minlen = getContext().getResources().getDisplayMetrics().widthPixels;
		int height = getContext().getResources().getDisplayMetrics().heightPixels;
		
		if (minlen > height) {
			minlen = height;
		}
		float _criterionRatio = (float) minlen / 720.0f;
		
		tagPaint = new Paint();
		tagPaint.setStrokeWidth(2);
		tagPaint.setColor(Color.argb(255, 178, 178, 178));
		tagPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		tagPaint.setAntiAlias(true);
		tagPaint.setStrokeCap(Paint.Cap.ROUND);
		tagPaint.setStrokeJoin(Paint.Join.ROUND);
		
		tagTextPaint = new Paint();
		tagTextPaint.setStrokeWidth(1);
		tagTextPaint.setColor(Color.WHITE);
		tagTextPaint.setStyle(Paint.Style.FILL);
		// Text size is 26px at a 720px reference; for a 1080×1920 screen the ratio is 1.5, giving
		// 39px.
		tagTextPaint.setTextSize((int) (26.0f * _criterionRatio) );
		tagTextPaint.setAntiAlias(true);
		
		tagStory = message.story;
	}
	
	public void tagLayout() {
		if (readyToPainting) {
			tagBounds = new RectF();
			tagTextBounds = new RectF();
			tagMargin = new PointF();
			tagMargin.x = this.criterionRatio() * 5.0f;
			tagMargin.y = this.criterionRatio() * 10.0f;
			tagRound = this.criterionRatio() * 24.0f;
			float tagPadding = this.criterionRatio() * 24.0f;
			
			PointF frac = new PointF();
			if (tagStory != null) {
				// Wraps inside the width minus padding on both sides; when tagStory is null,
				// tagLines keeps its previous value and frac stays (0,0).
				tagLines = SketchKits.separateString(tagStory, tagTextPaint, size.x - tagPadding * 2, frac);
			}
			
			// Overwrites the height set by applyWidth, so the paper grows to fit the wrapped text
			// plus padding.
			size.y = (int) (tagPadding * 2 + frac.y);
			
			float textLeftTop = tagPadding;
			
			// 文字较窄时水平居中
			if (size.x - 2 * tagPadding > frac.x) {
				// Example at width 620 with criterionRatio 1: padding 24, available width 572,
				// text 300 wide gives a left edge of 24 + irisout(572, 300) = 160.
				textLeftTop += irisout(size.x - textLeftTop * 2, frac.x);
			}
			
			tagBounds.set(tagMargin.x, tagMargin.y, size.x - tagMargin.x, size.y - tagMargin.y);
			tagTextBounds.set(textLeftTop, tagPadding, textLeftTop + frac.x , size.y - tagPadding);
		}
	}
	
	public void tagApply(Boolean animated) {
	}
	
	public void paintIn(Message message) {
		this.paintIn(message, true);
	}
	
	/**
	 * The order matters: apply and onDraw read the bounds and lines that layout derives from
	 * generateLayout's paints and text.
	 */
	public void paintIn(Message message, Boolean stolen) {
		generateLayout(message);
		layout();
		apply(stolen);
		invalidate();
	}
	
	public void painting() {
		layout();
		apply(false);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Lays out only on a real size change and only when no layout has run since painting was
		// last requested.
		if (changed && !this.isPainted()) {
			layout();
			apply(false);
		}
	}
	
	/**
	 * 绘画逻辑实现
	 */
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		if (readyToPainting) {
			switch (style) {
			case TAG:
				if (tagBounds != null && tagPaint != null) {
					c.drawRoundRect(tagBounds, tagRound, tagRound, tagPaint);
				}
				if (tagLines != null && tagTextBounds != null) {
					Paint.FontMetrics fm = tagTextPaint.getFontMetrics();
					// drawText takes a baseline, so −ascent moves the first line down until its
					// top sits at tagTextBounds.top. Each later line is one truncated line height
					// lower.
					int yoffset = ((int) fm.ascent) * -1;
					int lineHight = (int) (fm.descent - fm.ascent);
					for (int layer = 0; layer < tagLines.size(); ++layer) {
						String line = tagLines.get(layer);
						c.drawText(line, tagTextBounds.left, tagTextBounds.top + yoffset + layer * lineHight, tagTextPaint);
					}
				}
				break;
			}
		}
	}
	
	
}
