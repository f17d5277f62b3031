/*
 * Supplies screen placements for up to four tellers: for a given teller count, each slot has a
 * pivot, a scale and an alignment. lineupForKey builds the table, and the accessors read it by
 * teller count and slot order. The string-returning lookups return a fixed code.
 */
package net.welvabex.android.sketchbook;

import java.util.Vector;

public class Lineup {

	public static String randomizedLineup() {
		return "001";
	}
	
	public static String lineupForKey(String key, int numberOfTeller) {
		return "001";
	}
	
	/**
	 * The key is ignored, and an identical table is rebuilt on each call. Slot order within a
	 * teller count is the order of the addLineup calls, and all pivots and scales lie between 0
	 * and 1.
	 */
	public static Lineup lineupForKey(String key) {
		Lineup lineup = new Lineup();
		
		lineup.addLineup(1, (float)0.3, (float)0.7, (float)1.0, (float)1.0, SketchSupplies.Alignment.LEFT);
		
		lineup.addLineup(2, (float)0.2, (float)0.75, (float)0.9, (float)0.9, SketchSupplies.Alignment.LEFT);
		lineup.addLineup(2, (float)0.8, (float)0.75, (float)0.9, (float)0.9, SketchSupplies.Alignment.RIGHT);
		
		lineup.addLineup(3, (float)0.14, (float)0.54, (float)0.7, (float)0.7, SketchSupplies.Alignment.LEFT);
		lineup.addLineup(3, (float)0.86, (float)0.40, (float)0.7, (float)0.7, SketchSupplies.Alignment.RIGHT);
		lineup.addLineup(3, (float)0.66, (float)0.74, (float)0.7, (float)0.7, SketchSupplies.Alignment.RIGHT);
				
		lineup.addLineup(4, (float)0.14, (float)0.56, (float)0.6, (float)0.6, SketchSupplies.Alignment.LEFT);
		lineup.addLineup(4, (float)0.86, (float)0.45, (float)0.6, (float)0.6, SketchSupplies.Alignment.RIGHT);
		lineup.addLineup(4, (float)0.75, (float)0.80, (float)0.6, (float)0.6, SketchSupplies.Alignment.RIGHT);
		lineup.addLineup(4, (float)0.37, (float)0.80, (float)0.6, (float)0.6, SketchSupplies.Alignment.LEFT);
		
		return lineup;
	}
	
	public static class Element {
		public float pivotX;
		public float pivotY;
		public float scaleX;
		public float scaleY;
		public SketchSupplies.Alignment alignment;
	}
	
	/**
	 * Holds one group per teller count, at index numberOfTeller - 1. The constructor creates
	 * exactly four groups, so only counts 1 to 4 are valid.
	 */
	Vector<Vector<Element>> vector = new Vector<Vector<Element>>();
	
	public Lineup() {
		vector.add(new Vector<Element>());
		vector.add(new Vector<Element>());
		vector.add(new Vector<Element>());
		vector.add(new Vector<Element>());
	}
	
	/**
	 * Out-of-range counts are silently dropped; for example, 5 gives index 4, which fails the size
	 * check of 4.
	 */
	public void addLineup(int numberOfTeller, float pivotX, float pivotY, float scaleX, float scaleY, SketchSupplies.Alignment alignment) {
		if (numberOfTeller - 1 >= 0 && numberOfTeller - 1 < vector.size()) {
			Vector<Element> vect = vector.get(numberOfTeller - 1);
			Element element = new Element();
			element.pivotX = pivotX;
			element.pivotY = pivotY;
			element.scaleX = scaleX;
			element.scaleY = scaleY;
			element.alignment = alignment;
			vect.add(element);
		}	
	}
	
	
	/**
	 * Returns 0 when the count or the order is out of range. For example, pivotX(2, 1) is 0.8 from
	 * the second two-teller slot, while pivotX(2, 2) is 0.
	 */
	public float pivotX (int numberOfTeller, int order) {
		float x = 0;
		if (numberOfTeller - 1 >= 0 && numberOfTeller - 1 < vector.size()) {
			Vector<Element> vect = vector.get(numberOfTeller - 1);
			if (order >= 0 && order < vect.size()) {
				Element elem = vect.get(order);
				x = elem.pivotX;
			}
		}
		return x;
	}
	
	public float pivotY (int numberOfTeller, int order) {
		float y = 0;
		if (numberOfTeller - 1 >= 0 && numberOfTeller - 1 < vector.size()) {
			Vector<Element> vect = vector.get(numberOfTeller - 1);
			if (order >= 0 && order < vect.size()) {
				Element elem = vect.get(order);
				y = elem.pivotY;
			}
		}
		return y;
	}
	
	public float scaleX (int numberOfTeller, int order) {
		float scaleX = 0;
		if (numberOfTeller - 1 >= 0 && numberOfTeller - 1 < vector.size()) {
			Vector<Element> vect = vector.get(numberOfTeller - 1);
			if (order >= 0 && order < vect.size()) {
				Element elem = vect.get(order);
				scaleX = elem.scaleX;
			}
		}
		return scaleX;
	}
	
	public float scaleY (int numberOfTeller, int order) {
		float scaleY = 0;
		if (numberOfTeller - 1 >= 0 && numberOfTeller - 1 < vector.size()) {
			Vector<Element> vect = vector.get(numberOfTeller - 1);
			if (order >= 0 && order < vect.size()) {
				Element elem = vect.get(order);
				scaleY = elem.scaleY;
			}
		}
		return scaleY;
	}
	
	/**
	 * Falls back to LEFT rather than null when the lookup is out of range.
	 */
	public SketchSupplies.Alignment alignment (int numberOfTeller, int order) {
		SketchSupplies.Alignment alignment = SketchSupplies.Alignment.LEFT;
		if (numberOfTeller - 1 >= 0 && numberOfTeller - 1 < vector.size()) {
			Vector<Element> vect = vector.get(numberOfTeller - 1);
			if (order >= 0 && order < vect.size()) {
				Element elem = vect.get(order);
				alignment = elem.alignment;
			}
		}
		return alignment;
	}
	
	/**
	 * Returns the stored instance itself, so changes made to it alter the table. Returns null when
	 * the lookup is out of range.
	 */
	public Element element (int numberOfTeller, int order) {
		Element returnElem = null;
		if (numberOfTeller - 1 >= 0 && numberOfTeller - 1 < vector.size()) {
			Vector<Element> vect = vector.get(numberOfTeller - 1);
			if (order >= 0 && order < vect.size()) {
				Element elem = vect.get(order);
				returnElem = elem;
			}
		}
		return returnElem;
	}
}
