/*
 * A node in a tree of drawable elements, each placed by a target centre, scale and mirror
 * direction relative to its parent. setElement or setResourceKey supplies the TTElement that gives
 * the natural size, and applyTransform turns the target values into absolute bounds for this node
 * and, recursively, its children. draw renders the element through ElementRenderer inside the
 * bounds, mirrored by toDirection. touch and longPress hit-test those same bounds and pass the
 * event down the tree. When a download finishes, the element is applied and the listener is
 * notified through a static Handler.
 */
package net.welvabex.android.sketchbook;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.LinkedList;

import net.welvabex.android.app.widget.ElementRenderer;
import net.welvabex.android.network.TTElement;

public abstract class SketchSupplies extends Drawable implements TTElement.OnDownloadListener {
	public interface OnSuppliesListener {
		void onDownloadCompleted(SketchSupplies supplies);
	};
	
	/**
	 * Handler created with the no-argument constructor, so it delivers on the Looper of the thread
	 * that first initialised this class. The listener is read again at delivery, so it may have
	 * changed since the message was sent.
	 */
	private static final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (((SketchSupplies)msg.obj).listener != null) {
					((SketchSupplies)msg.obj).listener.onDownloadCompleted(((SketchSupplies)msg.obj));
				}
				break;
			}
		};
	};
	
	OnSuppliesListener listener = null;
	
	public enum Alignment {
		TOP(1),
		BOTTOM(2),
		LEFT(4),
		CENTER(8),
		RIGHT(16);
		public int value;
		Alignment() {}
		Alignment(int _value) {
			value = _value;
		}
	};
	
	protected Context context;
	protected SketchPaper paper = null;
	protected SketchSupplies parent = null;
	/**
	 * Children are positioned relative to this node's target origin and are transformed, touched
	 * and long-pressed in insertion order.
	 */
	protected LinkedList<SketchSupplies> child = new LinkedList<SketchSupplies>();

	// 资源对象
	protected TTElement element;
	
	// 对于属性的公共参考
	protected float criterionRatio = 1.0f;
	// 水平对齐方式
	protected Alignment alignment = Alignment.CENTER;
	
	// 进入或者是出场在渲染逻辑中创建不同的效果
	protected Boolean incomming = true;
	// 到指定的位置
	protected PointF toTranslate = new PointF(0, 0);
	protected PointF toScale = new PointF(1.0f, 1.0f);
	// 对象的朝向 不同于 Alignment
	protected float toDirection = 1.0f;
	// 渲染标志
	protected int flags = 0;
	
	protected RectF area = new RectF();
	// 原始大小支持, 通过 setElement() 设置原始大小
	protected PointF size = new PointF();
	
	public void setContext(Context ctx) {
		context = ctx;
	}
	
	public void setPaper(SketchPaper value) {
		paper = value;
	}
	
	public void setElement(TTElement value) {
		element = value;
		// onApplyElement runs only for a non-null element, after size has been updated.
		if (element != null) {
			size.set(element.getSize());
			onApplyElement(element);
		} else {
			size.set(0, 0);
		}
	}
	
	public TTElement getElement() {
		return element;
	}
	
	public void setCriterionRatio(float ratio) {
		this.criterionRatio = ratio;
	}
	
	public float getCriterionRatio() {
		return this.criterionRatio;
	}
	
	public void setListener(OnSuppliesListener theListener) {
		this.listener = theListener;
	}
	
	public void setAlignment(Alignment alim) {
		this.alignment = alim;
	}
	
	// 自带的库存尺寸，例如图片，就是图片的真实大小
	@Override
	public int getIntrinsicWidth() {
		return (int) size.x;
	}
	@Override
	public int getIntrinsicHeight() {
		return (int) size.y;
	}
	
	public RectF getArea() {
		return this.area;
	}
	
	public void setFlags(int falgs) {
		flags = falgs;
	}
	
	public void setIncomming(Boolean flag) {
		this.incomming = flag;
	}
	
	public Boolean isIncomming() {
		return this.incomming;
	}
	
	public void setToPosition(float x, float y) {
		toTranslate.x = x;
		toTranslate.y = y;
	}
	
	public PointF getToPosition() {
		return toTranslate;
	}
	
	public void setToScale(float x, float y) {
		toScale.x = x;
		toScale.y = y;
	}
	
	public PointF getToScale() {
		return this.toScale;
	}
	
	public void setToDirection(float value) {
		toDirection = value;
	}
	
	public float getToDirection() {
		return toDirection;
	}
	
	public float getInheritanceX() {
		// The parent's target.left already holds its absolute origin. A root node has origin 0.
		return parent == null ? 0 : parent.target.left;
	}
	
	public float getInheritanceY() {
		return parent == null ? 0 : parent.target.top;
	}
	
	public RectF calculateBounds() {
		// Bounds relative to the parent's origin, without the inheritance offset. Size 100×50,
		// criterionRatio 2, scale 1 and centre (300,200) give (200,150,400,250).
		float w = size.x * criterionRatio * toScale.x;
		float h = size.y * criterionRatio * toScale.y;
		float left = toTranslate.x - w * 0.5f;
		float top = toTranslate.y - h * 0.5f;
		return new RectF(left, top, left + w, top + h);
	}
	
	public void setResourceKey(String key) {
		TTElement ele = TTElement.getElement(context, key, this);
		setElement(ele);
	}
	
	public abstract void onApplyElement(TTElement value);
	public abstract void onApplyTransform();

	
	
	// 应用变换，在 setToScale() 或者 setToPosition() 之后，必须 applyTransform(), 才有效果
	// 此函数中，父容器，也会对所有的子容器进行 applyTransform()
	public void applyTransform() {
		// Without an element nothing is recomputed, and the children are not updated either.
		if (element != null) {
			float left = getInheritanceX();
			float top = getInheritanceY();
			float w = size.x * criterionRatio * toScale.x;
			float h = size.y * criterionRatio * toScale.y;
			
			left += toTranslate.x - w * 0.5f;
			top += toTranslate.y - h * 0.5f;
			
			// The parent's target is set before the loop below, so each child's getInheritanceX/Y
			// reads the updated origin. setBounds truncates the edges to int.
			target.set(left, top, left + w, top + h);
			setBounds((int) target.left, (int) target.top, (int) target.right, (int) target.bottom);
			onApplyTransform();
			
			// 父容器也需要递归
			for (SketchSupplies supplies : child) {
				supplies.applyTransform();
			}
		}
	}
	
	// add 在 remove 之后，他的渲染将会按照他的父对象的坐标系统进行渲染
	public void addSubSupplies(SketchSupplies supplies) {
		// Re-adding to the same parent does nothing, so a child appears only once; a child moved
		// from another parent is detached from it first.
		if (supplies.parent != this) {
			if (supplies.parent != null) {
				supplies.parent.removeSubSupplies(supplies);
			}
			supplies.parent = this;
			child.add(supplies);
		}
	}
	
	public void removeSubSupplies(SketchSupplies supplies) {
		if (supplies.parent != null) {
			// Only the current parent can detach a child; a call on any other node is ignored.
			if (supplies.parent == this) {
				child.remove(supplies);
				supplies.parent = null;
			}
		}
	}
	
	public abstract void onDraw(Canvas c);
	/**
	 * Absolute bounds, written only by applyTransform and read by draw and by the children's
	 * inheritance getters.
	 */
	private RectF target = new RectF();
	
	public void draw(Canvas c) {
		if (element != null) {
			// 不管这标志如何设置，都居中显示
			int flags = this.flags | 3;
			switch (alignment) {
			case LEFT:
				flags |= ElementRenderer.Flags.Left;
				break;
			case CENTER:
				flags |= ElementRenderer.Flags.Center;
				break;
			case RIGHT:
				flags |= ElementRenderer.Flags.Right;
				break;
			}
			int count = 0;
			count = c.save();
			// Scaling x by toDirection around the target's centre mirrors the drawing in place
			// when it is −1, without moving it.
			c.scale(toDirection, 1, target.centerX(), target.centerY());
			ElementRenderer.draw(c, element, target, flags);
			onDraw(c);
			// Restores the canvas to its state before the save, removing the mirror so later
			// drawing on c is unaffected.
			c.restoreToCount(count);
		}
	}

	public Boolean touch(MotionEvent event) {
		float left = getInheritanceX();
		float top = getInheritanceY();
		float w = size.x * criterionRatio * toScale.x;
		float h = size.y * criterionRatio * toScale.y;
		
		left += toTranslate.x - w * 0.5f;
		top += toTranslate.y - h * 0.5f;
		
		RectF area = new RectF(left, top, left + w, top + h);
		// The area is recomputed from the current values rather than taken from target, and edges
		// count as hits.
		if (area.right < event.getX() || area.left > event.getX()) {
			return false;
		}
		if (area.bottom < event.getY() || area.top > event.getY()) {
			return false;
		}
		onTouchEvent(event);
		
		// 触及父对象，会向所有的子容器 touch
		for (SketchSupplies supplies : child) {
			supplies.touch(event);
		}
		
		return true;
	}
	
	public void onTouchEvent(MotionEvent event) {};
	
	public Boolean longPress(MotionEvent event) {
		float left = getInheritanceX();
		float top = getInheritanceY();
		
		float w = size.x * criterionRatio * toScale.x;
		float h = size.y * criterionRatio * toScale.y;
		
		left += toTranslate.x - w * 0.5f;
		top += toTranslate.y - h * 0.5f;
		
		RectF area = new RectF(left, top, left + w, top + h);
		if (area.right < event.getX() || area.left > event.getX()) {
			return false;
		}
		if (area.bottom < event.getY() || area.top > event.getY()) {
			return false;
		}
		onLongPress(event);
		
		// 触及父对象，会向所有的子容器 touch
		for (SketchSupplies supplies : child) {
			// Same propagation as touch: children are tried only after this node's area contains
			// the event point.
			supplies.longPress(event);
		}
		
		return true;
	}
	
	public void onLongPress(MotionEvent event) {
		
	}
	
	
	/**
	 * 网络元素下载完毕之后的回调。会在子线程中回调，请预留UI线程。
	 */
	@Override
	public void onDownloadCompleted(TTElement ele) {
		// Runs on whichever thread delivers the download. The element and bounds are updated
		// there, and only the listener call is passed to the handler's thread.
		setElement(ele);
		if (element != null) {
			applyTransform();
		}
		if (this.listener != null) {
			// Carries this node as msg.obj; what 0 is the case the handler dispatches to
			// onDownloadCompleted.
			final android.os.Message msg = handler.obtainMessage(0, this);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onDownloadFailed(Exception ex) {}

	
	@Override
	public void setAlpha(int alpha) {}
	@Override
	public void setColorFilter(ColorFilter cf) {}
	
	@Override
	public int getOpacity() {
		return 0;
	}
	
	
}
