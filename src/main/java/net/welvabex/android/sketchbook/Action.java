/*
 * Holds a pivot point and a criterion width that a drawing piece takes from a network element's
 * status, and leaves its draw and transform hooks empty.
 */
package net.welvabex.android.sketchbook;

import android.graphics.Canvas;
import android.graphics.PointF;

import net.welvabex.android.network.TTElement;

public class Action extends SketchSupplies {
	public PointF pivot = new PointF();
	public float criterionWidth = 0.0f;
		
	public void onDraw(Canvas canvas) {
		
	}

	public void onApplyTransform() {
		
	}
	
	/**
	 * Each key is read in its own try, so a missing or unparsable key leaves only that field at
	 * its previous value.
	 */
	public void onApplyElement(TTElement elem) {
		if (elem != null) {
			try {pivot.x = (float)elem.getStatus().getDouble("pivot_x");} catch (Exception e) {}
			try {pivot.y = (float)elem.getStatus().getDouble("pivot_y");} catch (Exception e) {}
			try {criterionWidth = (float)elem.getStatus().getDouble("criterion_width");} catch (Exception e) {}
		}
	}
}
