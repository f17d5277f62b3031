/*
 * Custom view that shows one element identified by a key. setKey asks for the element and draws at
 * once if it is already available; otherwise the view waits for the download callback. Completed
 * downloads are passed through a shared handler, so initialize and invalidate run on that
 * handler's thread. onDraw hands the element, the full view bounds and the flags to
 * ElementRenderer.
 */
package net.welvabex.android.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import net.welvabex.android.network.TTElement;

@SuppressLint("NewApi")
public class ElementView extends View implements TTElement.OnDownloadListener {
	/**
	 * Render flags passed to ElementRenderer. The default is FitVertical, so elements scale to the
	 * view height and keep their aspect ratio.
	 */
	public int flags;
	TTElement element;
	String key;
	
	
	public ElementView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		flags = ElementRenderer.Flags.FitVertical;
	}
	public ElementView(Context context) {
		this(context, null);
	}
	
	public ElementView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TTElement getElement() {
		return element;
	}
	
	/**
	 * This view registers itself as the download listener. A null result means the element arrives
	 * later through onDownloadCompleted.
	 */
	public void setKey(String key) {
		this.key = key;
		element = TTElement.getElement(getContext(), key, this);
		
		if(element != null) {
			initialize();
			invalidate();
		}
	}
	
	public void setKey(String key, String URL) {
		this.key = key;
		element = TTElement.getElement(getContext(), key, URL, this);
		
		if(element != null) {
			initialize();
			invalidate();
		}
	}
	
	public void clear() {
		
	}
	
	public void initialize() {
		if(element == null)
			return;
		
		switch(element.getType()) {
		case ACTION:
			break;
		case BACKGROUND:
			break;
		case BALLOON:
			// Balloons are drawn with Canvas.drawPicture, so on API 11 and later the view switches
			// to a software layer for that drawing.
			if(Build.VERSION.SDK_INT >= 11) 
				setLayerType(LAYER_TYPE_SOFTWARE, null);
			break;
		case EXPRESSION:
			break;
		}
	}

	/**
	 * Results for a different key are dropped. This matters when setKey was called again before an
	 * older download finished.
	 */
	@Override
	public void onDownloadCompleted(TTElement element) {
		//	다른 키다.
		if(element.getKey() != null && !element.getKey().equals(this.key))
			return;
		
		this.element = element;
		
		if(element != null) {
			Message message = handler.obtainMessage(CommandElementInitialize, this);
			
			handler.sendMessage(message);
		}
	}

	@Override
	public void onDownloadFailed(Exception e) {

	}

	static final int CommandElementInitialize = 0x0000;
	
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that loads this class. Each message carries its target view as obj.
	 */
	private static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case CommandElementInitialize :
				((ElementView)msg.obj).initialize();
				((ElementView)msg.obj).invalidate();
				break;
			}
		}
	};
	
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
		if(getWidth() == 0 || getHeight() == 0 || element == null)
			return;
		
		RectF bounds = new RectF(0, 0, getWidth(), getHeight());
		
		// A local copy, so the action layer bits are added for each draw without changing the
		// public flags field.
		int flags = this.flags;
		
		switch(element.getType()) {
		case ACTION:
			flags |= ElementRenderer.Flags.Background;
			flags |= ElementRenderer.Flags.Foreground;
			break;
		case BACKGROUND:
			break;
		case BALLOON:
			break;
		case EXPRESSION:
			break;
		}
		
		ElementRenderer.draw(canvas, element, bounds, flags);			
	  
	}	
}
