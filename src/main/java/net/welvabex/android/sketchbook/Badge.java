/*
 * Draws a nickname label in a rounded, outlined box anchored at a point, and hides it again
 * shortly after it is shown. show() sets the visible flag and starts a Timer; after 500 ms the
 * Timer's task posts a message to a static Handler, which calls blind() on the handler's thread
 * instead of the timer thread. draw() paints only while the flag is set. setContext scales the
 * margin and text size to the screen's shorter side.
 */
package net.welvabex.android.sketchbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import net.welvabex.android.network.TTElement;

public class Badge extends SketchSupplies {
	private Paint textPaint = new Paint();
	private Paint outlinePaint = new Paint();
	private Paint fillPaint = new Paint();
	private String nickname = "";
	private PointF point = new PointF();
	private RectF rect = new RectF();
	private float margin = 5.0f;
	/**
	 * Read by draw(); set by show() and cleared by blind().
	 */
	private Boolean show = false;
	private Timer timer = null;
	private Task task = null;
	/**
	 * Message code 0 carries the Badge in obj, so a single static handler can serve every Badge
	 * instance.
	 */
	private static final Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message message) {
			switch (message.what) {
			case 0:
				((Badge)message.obj).blind();
				break;
			}
		}
	};
	
	public Badge() {
		textPaint.setStrokeWidth(1);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(26);
		textPaint.setAntiAlias(true);
		
		fillPaint.setStrokeWidth(2);
		fillPaint.setColor(Color.argb(255, 87, 120, 125));
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		
		outlinePaint.setStrokeWidth(2);
		outlinePaint.setColor(Color.argb(255, 255, 255, 255));
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStrokeCap(Paint.Cap.ROUND);
		outlinePaint.setStrokeJoin(Paint.Join.ROUND);
	}
	
	public void setContext(Context context) {
		super.setContext(context);
		int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
		// Scaling uses the shorter side, so rotating the device gives the same sizes; for example,
		// on a 1080x1920 screen the reference is 1080, the margin is 5*1080/720 = 7.5, truncated
		// to 7, and the text size is 39.
		float referrence = (float)(widthPixels > heightPixels ? heightPixels : widthPixels);
		margin = (int)((float)5 * referrence / (float)720);
		
		textPaint.setTextSize((int)((float)26 * referrence /(float)720));
	}
	
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public void setPoint(float x, float y) {
		point.set(x, y);
	}
	
	/**
	 * Each call restarts the 500 ms countdown. A cancelled java.util.Timer cannot schedule again,
	 * so a fresh Timer is created every time.
	 */
	public void show() {
		show = true;
		
		if (timer != null) {
			timer.cancel();
			task = null;
			task = null;
		}
		task = new Task();
		timer = new Timer("badge_show_timer");
		timer.schedule(task, 500);
	}
	
	/**
	 * Cancelling here stops a pending task from firing a second blind after an early manual hide.
	 */
	public void blind() {
		show = false;
		if (timer != null) {
			timer.cancel();
			task = null;
			task = null;
		}
		invalidateSelf();
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
	}

	@Override
	public void onApplyTransform() {
		
	}

	@Override
	public void onApplyElement(TTElement elem) {
		
	}

	/**
	 * Painting happens here, not in the empty onDraw override.
	 */
	public void draw(Canvas canvas) {
		if (show) {
			Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
			float ascent = -fontMetrics.ascent;
			float textWidth = textPaint.measureText(nickname);
			float lineHeight = fontMetrics.descent - fontMetrics.ascent;
			// LEFT and CENTER put the box's top-left corner at the point; RIGHT puts its top-right
			// corner there. For example, with point.x 500, text width 100 and margin 7, a RIGHT
			// box spans 386 to 500.
			switch (this.alignment) {
			case LEFT:
			case CENTER:
				rect.left = point.x;
				rect.top = point.y;
				rect.right = rect.left + textWidth + margin * 2;
				rect.bottom = rect.top + lineHeight + margin * 2;
				
				break;
			case RIGHT:
				rect.left = point.x - textWidth - margin * 2;
				rect.top = point.y;
				rect.right = rect.left + textWidth + margin * 2;
				rect.bottom = rect.top + lineHeight + margin * 2;
				break;
			}
			
			canvas.drawRoundRect(rect, 10, 10, fillPaint);
			canvas.drawRoundRect(rect, 10, 10, outlinePaint);
			// FontMetrics.ascent is negative, so the negated ascent added to the top places the
			// baseline so that the glyph tops sit one margin below the box edge.
			canvas.drawText(nickname, rect.left + margin, rect.top + ascent + margin, textPaint);
		}
	}

	/**
	 * Runs on the Timer's own thread, so it only posts to the handler and does not touch the badge
	 * directly.
	 */
	private class Task extends TimerTask {
		public void run() {
			android.os.Message message = handler.obtainMessage(0, Badge.this);
			handler.sendMessage(message);
		}
	}
}
