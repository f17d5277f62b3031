/*
 * Draws an element onto a canvas inside given bounds, choosing a routine by element type.
 * Expression, background and action elements read named textures with pivots from the element's
 * status JSON. Each texture's drawable is scaled and placed relative to the centre of the bounds.
 * Balloon elements instead pick one picture or bitmap for a requested side and stretch it over the
 * bounds. The flags are combined bit values that select the fit axes, the balloon side and, for
 * actions, which layers to draw.
 */
package net.welvabex.android.app.widget;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import net.welvabex.android.network.TTElement;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementRenderer {
	/**
	 * Bit flags. The fit bits pick the scaling axis, the side bits pick the balloon variant, and
	 * the layer bits pick which action texture lists are drawn.
	 */
	public static class Flags {
		public static final int None = 0x0000;
		public static final int FitHorizontal = 0x0001;
		public static final int FitVertical = 0x0002;
		
		public static final int Left = 0x0004;
		public static final int Center = 0x0008;
		public static final int Right = 0x0010;
		
		public static final int Foreground = 0x0020;
		public static final int Background = 0x0040;
			
	}
	
	/**
	 * A null element draws nothing, and so does any type not listed in the switch.
	 */
	public static void draw(Canvas canvas, TTElement element, RectF bounds, int flags) {
		if(element == null)
			return;
		
		switch(element.getType()) {
		case EXPRESSION:
			drawExpression(canvas, element, bounds, flags);
			break;
		case BACKGROUND:
			drawBackground(canvas, element, bounds, flags);
			break;
		case ACTION:
			drawAction(canvas, element, bounds, flags);
			break;
		case BALLOON:
			drawBalloon(canvas, element, bounds, flags);				
			break;
		}
	}
	
	/**
	 * Scale factors start at -1 to mark them unset. For example, FitVertical with a bounds height
	 * of 300 and an element height of 150 gives scaleY 2. scaleX stays -1 and is copied from
	 * scaleY, which keeps the aspect ratio. Flags of exactly None draw at native size.
	 */
	private static void drawExpression(Canvas canvas, TTElement element, RectF bounds, int flags) {
		if(canvas == null || element == null || bounds == null || element.getSize().x <= 0f || element.getSize().y <= 0f)
			return;
		
		float scaleX = -1f, scaleY = -1f;
		float x = bounds.centerX(), y = bounds.centerY();
		
		if(flags == Flags.None) {
			scaleX = 1f;
			scaleY = 1f;
		}
		
		if((flags & Flags.FitHorizontal) == Flags.FitHorizontal) {
			scaleX = bounds.width() / element.getSize().x; 
		}

		if((flags & Flags.FitVertical) == Flags.FitVertical) {
			scaleY = bounds.height() / element.getSize().y;
		}
		
		if(scaleX <= 0f)
			scaleX = scaleY;
		
		if(scaleY <= 0f)
			scaleY = scaleX;

		// Textures are drawn in array order, so later entries paint over earlier ones.
		JSONArray array = net.fenvedex.android.util.JSONUtil.getSafeArray(element.getStatus(), "textures");		
		
		if(array == null)
			return;
		
		int count = array.length();
		
		for (int i = 0; i < count; i++) {
			try {
				JSONObject textureObject = array.getJSONObject(i);
				
				String name = textureObject.getString("name");
				
				if(name == null)
					continue;
				
				// The pivot is a fraction of the texture's scaled size, placed at the bounds
				// centre. With width 200, pivot_x 0.5 and centre x 150, the texture spans 50 to
				// 250; with pivot_x 0, its left edge would sit on the centre.
				float pivotX = (float) textureObject.getDouble("pivot_x");
				float pivotY = (float) textureObject.getDouble("pivot_y");
				
				Drawable drawable = element.getData(name);
				
				float width = drawable.getIntrinsicWidth() * scaleX;
				float height = drawable.getIntrinsicHeight() * scaleY;
			
				RectF rect = new RectF(x - width * pivotX, y - height * pivotY, x - width * pivotX + width, y - height * pivotY + height);
			
				// Bounds are truncated to whole pixels, so fractional edges round toward zero.
				drawable.setBounds((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
				drawable.draw(canvas);
							
			} catch (Exception e) {
				// Any exception in one entry, such as a missing key or a missing drawable, stops
				// drawing all remaining textures.
				return;
			}
			
		}
	}
	
	/**
	 * Uses the same scaling and pivot placement as drawExpression, applied to the background
	 * element's texture list.
	 */
	private static void drawBackground(Canvas canvas, TTElement element, RectF bounds, int flags) {
		if(canvas == null || element == null || bounds == null || element.getSize().x <= 0f || element.getSize().y <= 0f)
			return;
		
		float scaleX = -1f, scaleY = -1f;
		float x = bounds.centerX(), y = bounds.centerY();
		
		if(flags == Flags.None) {
			scaleX = 1f;
			scaleY = 1f;
		}
		
		if((flags & Flags.FitHorizontal) == Flags.FitHorizontal) {
			scaleX = bounds.width() / element.getSize().x; 
		}

		if((flags & Flags.FitVertical) == Flags.FitVertical) {
			scaleY = bounds.height() / element.getSize().y;
		}
		
		if(scaleX <= 0f)
			scaleX = scaleY;
		
		if(scaleY <= 0f)
			scaleY = scaleX;

		JSONArray array = net.fenvedex.android.util.JSONUtil.getSafeArray(element.getStatus(), "textures");		
		
		if(array == null)
			return;
		
		int count = array.length();
		
		for (int i = 0; i < count; i++) {
			try {
				JSONObject textureObject = array.getJSONObject(i);
				
				String name = textureObject.getString("name");
				
				if(name == null)
					continue;
				
				float pivotX = (float) textureObject.getDouble("pivot_x");
				float pivotY = (float) textureObject.getDouble("pivot_y");
				
				Drawable drawable = element.getData(name);
				
				float width = drawable.getIntrinsicWidth() * scaleX;
				float height = drawable.getIntrinsicHeight() * scaleY;
			
				RectF rect = new RectF(x - width * pivotX, y - height * pivotY, x - width * pivotX + width, y - height * pivotY + height);
			
				drawable.setBounds((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
				drawable.draw(canvas);					
			} catch (Exception e) {
				return;
			}
			
		}
	}

	private static void drawAction(Canvas canvas, TTElement element, RectF bounds, int flags) {
		if(canvas == null || element == null || bounds == null || element.getSize().x <= 0f || element.getSize().y <= 0f)
			return;
		
		float scaleX = -1f, scaleY = -1f;
		float x = bounds.centerX(), y = bounds.centerY();
		
		// Unlike the other routines, only the fit bits are checked here. The layer bits that
		// ElementView adds therefore do not prevent native-size drawing.
		if((flags & (Flags.FitHorizontal | Flags.FitVertical)) == Flags.None) {
			scaleX = 1f;
			scaleY = 1f;
		}
		
		if((flags & Flags.FitHorizontal) == Flags.FitHorizontal) {
			scaleX = bounds.width() / element.getSize().x; 
		}

		if((flags & Flags.FitVertical) == Flags.FitVertical) {
			scaleY = bounds.height() / element.getSize().y;
		}
		
		if(scaleX <= 0f)
			scaleX = scaleY;
		
		if(scaleY <= 0f)
			scaleY = scaleX;

		JSONArray array = null;
		int count;
		
		// Backgrounds are drawn before foregrounds, so the foreground layer ends up on top.
		if((flags & Flags.Background) == Flags.Background) {
			array = net.fenvedex.android.util.JSONUtil.getSafeArray(element.getStatus(), "backgrounds");		
			
			if(array != null) {
				count = array.length();
				
				for (int i = 0; i < count; i++) {
					try {
						JSONObject textureObject = array.getJSONObject(i);
						
						String name = textureObject.getString("name");
						
						if(name == null)
							continue;
						
						float pivotX = (float) textureObject.getDouble("pivot_x");
						float pivotY = (float) textureObject.getDouble("pivot_y");
						
						Drawable drawable = element.getData(name);
						
						float width = drawable.getIntrinsicWidth() * scaleX;
						float height = drawable.getIntrinsicHeight() * scaleY;
					
						RectF rect = new RectF(x - width * pivotX, y - height * pivotY, x - width * pivotX + width, y - height * pivotY + height);
					
						drawable.setBounds((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
						drawable.draw(canvas);													
					} catch (Exception e) {
						// A failing background entry ends only the background loop; the foreground
						// pass still runs.
						break;
					}
				}				
			}
		}

		if((flags & Flags.Foreground) == Flags.Foreground) {
			array = net.fenvedex.android.util.JSONUtil.getSafeArray(element.getStatus(), "foregrounds");		
			
			if(array != null) {
				count = array.length();
				
				for (int i = 0; i < count; i++) {
					try {
						JSONObject textureObject = array.getJSONObject(i);
						
						String name = textureObject.getString("name");
						
						if(name == null)
							continue;
						
						float pivotX = (float) textureObject.getDouble("pivot_x");
						float pivotY = (float) textureObject.getDouble("pivot_y");
						
						Drawable drawable = element.getData(name);
						
						float width = drawable.getIntrinsicWidth() * scaleX;
						float height = drawable.getIntrinsicHeight() * scaleY;
					
						RectF rect = new RectF(x - width * pivotX, y - height * pivotY, x - width * pivotX + width, y - height * pivotY + height);
					
						drawable.setBounds((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
						drawable.draw(canvas);									
					} catch (Exception e) {
						// A failing foreground entry ends the whole method.
						return;
					}
					
				}
			}				
		}
		
	}
	
	/**
	 * Picks one drawable and stretches it over the whole bounds, ignoring pivots and the fit
	 * flags.
	 */
	private static void drawBalloon(Canvas canvas, TTElement element, RectF bounds, int flags) {
		if(canvas == null || element == null || bounds == null || element.getSize().x <= 0f || element.getSize().y <= 0f)
			return;
		
		Drawable drawable = null;

		JSONArray array = net.fenvedex.android.util.JSONUtil.getSafeArray(element.getStatus(), "elements");		
		
		if(array == null)
			return;
		
		int count = array.length();

		try {
			// First pass: each entry is tested against Left, then Center, then Right. The first
			// entry whose side matches a requested side bit is used.
			for (int i = 0; i < count; i++) {
				JSONObject elementObject = array.getJSONObject(i);
				
				String side = elementObject.getString("side");
				String svg = elementObject.getString("svg");
				
				if(side == null || svg == null)
					continue;
				
				if((flags & Flags.Left) == Flags.Left && side.equals("left"))
					drawable = element.getData(svg);
				else if((flags & Flags.Center) == Flags.Center && side.equals("center"))					
					drawable = element.getData(svg);
				else if((flags & Flags.Right) == Flags.Right && side.equals("right"))
					drawable = element.getData(svg);
				else
					continue;
				
				// the first element matching the requested side is used
				break;
			}

			// Fallback when no side matched: the first entry whose drawable exists is used,
			// whatever its side.
			if(drawable == null) {
				for (int i = 0; i < count; i++) {
					JSONObject elementObject = array.getJSONObject(i);
					
					String side = elementObject.getString("side");
					String svg = elementObject.getString("svg");
					
					if(side == null || svg == null)
						continue;
					
					drawable = element.getData(svg);
					
					if(drawable != null)
						break;
				}
			}
		} catch(Exception e) {
		}
		
		// Exceptions while scanning are swallowed, leaving whatever drawable was found before the
		// failure. Nothing is drawn unless a drawable with positive intrinsic size was found.
		if(drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return;

		// Pictures are scaled into the bounds by the canvas, and bitmaps get the bounds directly.
		// Drawables of any other class are not drawn.
		if(drawable instanceof PictureDrawable) {
			Picture picture = ((PictureDrawable)drawable).getPicture();
			canvas.drawPicture(picture, bounds);
		}
		
		if(drawable instanceof BitmapDrawable) {
			drawable.setBounds((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
			drawable.draw(canvas);			
		}
		
	}
}
