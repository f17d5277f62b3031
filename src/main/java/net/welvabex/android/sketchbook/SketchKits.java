/*
 * Static helpers for two jobs: 2D vector math on PointF values, and wrapping text into lines no
 * wider than a pixel width as measured by a Paint. The vector helpers build on each other: vector
 * gives the difference p1 − p0, normalize makes it unit length, and verticalityVector and
 * controlVector turn that into a perpendicular or an offset point. substringWithPixel cuts one
 * line off the front of a string. textSize, separateString and countLineOfString call it
 * repeatedly until the text is used up, and count or collect the lines.
 */
package net.welvabex.android.sketchbook;

import android.graphics.Paint;
import android.graphics.PointF;

import java.util.Vector;

public class SketchKits {
	/**
	 * Divides each component by the Euclidean length. A zero vector is returned as the same
	 * object, not a new point, so callers must not assume a fresh instance.
	 */
	public static PointF normalize(PointF vector) {
		float len = vector.x * vector.x + vector.y * vector.y;
		len = (float) Math.sqrt(len);
		if (len != 0) {
			return new PointF(vector.x / len, vector.y / len);
		} else {
			return vector;
		}
	}
	
	// d.y / d.x
	public static float slope(PointF fixed, PointF moving) {
		// A vertical pair (equal x) returns 0, the same as a horizontal pair, so the result cannot
		// tell the two apart.
		if ((moving.x - fixed.x) != 0.0f) {
			return (moving.y - fixed.y) / (moving.x - fixed.x);
		} else {
			return 0.0f;
		}
	}
	
	public static float distance(PointF fixed, PointF moving) {
		float p0 = (fixed.x - moving.x) * (fixed.x - moving.x);
		float p1 = (fixed.y - moving.y) * (fixed.y - moving.y);
		return (float) Math.sqrt(p0 + p1);
	}
	
	public static float distance(float fix_x, float fix_y, float mov_x, float mov_y) {
		float p0 = (fix_x - mov_x) * (fix_x - mov_x);
		float p1 = (fix_y - mov_y) * (fix_y - mov_y);
		return (float) Math.sqrt(p0 + p1);
	}
	
	public static float length(PointF vector) {
		float len = vector.x * vector.x + vector.y * vector.y;
		return (float) Math.sqrt(len);
	}
	
	public static PointF vector(PointF fixed, PointF moving) {
		PointF vector = new PointF(moving.x - fixed.x, moving.y - fixed.y);
		return vector;
	}
	
	public static PointF vectorMultiply(PointF vector, float ratio) {
		return new PointF(vector.x * ratio, vector.y * ratio);
	}
	
	// 法线向量
	public static PointF verticalityVector(PointF p0, PointF p1, float direction) {
		PointF vector = SketchKits.vector(p0, p1);
		PointF normal = SketchKits.normalize(vector);
		
		// Rotates the unit vector to (n.y·d, −n.x·d); for p0=(0,0), p1=(10,0) and direction 1 this
		// gives (0,−1), and direction −1 flips it to the other side.
		PointF v = new PointF(normal.y * direction - 0, 0 - normal.x * direction);
		return v;
	}
	
	// 算法：a + b * r + (a + b * r)' * length
	public static PointF controlVector(PointF p0, PointF p1, float direction, float ratio, float length) {
		// 得到 p0 -> p1 的向量
		PointF vector = SketchKits.vector(p0, p1);
		// Example: p0=(0,0), p1=(10,0), direction 1, ratio 0.5, length 2 gives distance 10, normal
		// (1,0), neoPoint (5,0), perpendicular (0,−1), result (5,−2).
		float distance = SketchKits.length(vector);
		// 向量 p0 -> p1 的单位向量
		PointF normal = SketchKits.normalize(vector);
		// 得到 p0 -> p1 distance * ratio处一点的新位置
		PointF neoPoint = new PointF(p0.x + normal.x * (distance * ratio), p0.y + normal.y * (distance * ratio));
		// 带方向的垂直向量
		PointF verticality = new PointF(normal.y * direction - 0, 0 - normal.x * direction);
		PointF v = new PointF(neoPoint.x + verticality.x * length, neoPoint.y + verticality.y * length);
		return v;
	}
	
	public static PointF textSize(String text, Paint paint, float width) {
		PointF size;
		// A non-positive width cannot fit any text, so the size is reported as (0,0) without
		// measuring.
		if (width <= 0) {
			size = new PointF();
			return size;
		}
		
		size = new PointF();
		int line = 0;
		String frac;
		// Each pass removes one line and, if the next character is a newline, that newline too.
		// The widest line measured becomes size.x.
		while(text.length() > 0) {
			frac = SketchKits.substringWithPixel(text, paint, width);
			
			text = text.substring(frac.length());
			if (text.length() > 0) {
				if (text.charAt(0) == '\n') {
					text = text.substring(1);
				}
			}
			line += 1;
			
			float _width = paint.measureText(frac);
			if (size != null) {
				size.x = Math.max(size.x, _width);
			}
		}
		
		Paint.FontMetrics fm = paint.getFontMetrics();
		float h = fm.descent - fm.ascent;
		// Height is line count times the font's descent − ascent, so three lines at a 30px line
		// height give 90.
		size.y = line * h;
		
		return size;
	}
	
	public static String substringWithPixel(String text, Paint paint, float width) {
		int length = text.length();
		float _width = paint.measureText(text);
		// Drops one character at a time from the end until the measured prefix fits; when the
		// whole string already fits, no character is dropped.
		while (_width > width) {
			_width = paint.measureText(text, 0, --length);
		}
		String frac = text.substring(0, length);
		// Only a truncated line is moved back to its last space, and the space stays on this line.
		// A space at index 0 is ignored, so a leading space does not yield an empty line.
		if (length != text.length()) {
			int seek = frac.lastIndexOf(' ');
			if (seek > 0) {
				frac = text.substring(0, seek + 1);
			}
		}
	
		// A newline inside the fitted part ends the line there; the newline itself is left in the
		// text, and callers skip it.
		int escape = frac.indexOf("\n");
		if (escape >= 0) {
			frac = frac.substring(0, escape);
		}
		return frac;
	}
	
	public static Vector<String> separateString(String text, Paint paint, float width, PointF size) {
		Vector<String> lines = new Vector<String>();
		
		String frac;
		while (text.length() > 0) {
			frac = SketchKits.substringWithPixel(text, paint, width);
			// If not even one character fits, one is taken anyway so the loop always makes
			// progress. An empty result is accepted only when the text starts with a newline,
			// which produces a blank line.
			if (frac.length() == 0 && text.charAt(0) != '\n') {
				frac = text.substring(0, 1);
			}
			text = text.substring(frac.length());
			if (text.length() > 0) {
				if (text.charAt(0) == '\n') {
					text = text.substring(1);
				}
			}
			
			lines.addElement(frac);
			float _width = paint.measureText(frac);
			// size is optional; when it is null, only the list of lines is returned.
			if (size != null) {
				size.x = Math.max(size.x, _width);
			}
		}
		
		if (text.length() > 0) {
			int escape = text.indexOf("\n");
			if (escape >= 0) {
				frac = text.substring(0, escape);
			} else {
				frac = text;
			}
			lines.addElement(frac);
		}
		
		Paint.FontMetrics fm = paint.getFontMetrics();
		float h = fm.descent - fm.ascent;
		if (size != null) {
			// size.y uses the same line-height rule as textSize: number of lines × (descent −
			// ascent).
			size.y = lines.size() * h;
		}
		
		return lines;
		
	}
	
	/**
	 * Counts lines the same way textSize does, but with an integer width and without measuring
	 * line widths.
	 */
	public static int countLineOfString(String text, Paint paint, int width) {
		int line = 0;
		
		String frac;
		while(text.length() > 0) {
			frac = substringWithPixel(text, paint, width);
			text = text.substring(frac.length());
			
			if (text.length() > 0 && text.charAt(0) == '\n') {
				text = text.substring(1);
			}
			line += 1;
		}
		
		if (text.length() > 0) {
			line += 1;
		}
		return line;
	}

}
