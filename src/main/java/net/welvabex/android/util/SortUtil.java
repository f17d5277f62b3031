/*
 * Sorts vectors in place with a shared Collator for the default locale. Both strings are
 * upper-cased before they are compared, so case does not affect the order. Sort reads the token
 * key from JSONObject or HashMap items. The friend and gift sorts compare the name fields of
 * DataUtil records and ignore their token.
 */
package net.welvabex.android.util;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SortUtil {
	/**
	 * The Collator is created once, when the class loads, so it keeps that moment's default locale
	 * even if the locale changes later.
	 */
	private static Collator sCollator = Collator.getInstance();
	
	/**
	 * Collections.sort is stable, so items with equal keys keep their relative order.
	 */
	public static void sort(Vector<Object> items, String token) {
		Collections.sort(items, new Sort(token));
	}
	
	public static void sortFriendsByName(Vector<Object> items, String token) {
		Collections.sort(items, new FriendNameSort(token));
	}
	
	public static void sortGiftsByName(Vector<Object> items, String token) {
		Collections.sort(items, new GiftNameSort(token));
	}
	
	static class Sort implements Comparator<Object> {
		String token;
		
		public Sort(String token) {
			this.token = token;
		}
		
		public final int compare(Object first, Object second) {
			String abjad1 = null;
			String abjad2 = null;
			
			// Only the first item's type is checked, so every item in the vector must be of the
			// same kind. A HashMap value under token must be a String.
			if(first instanceof JSONObject) {
				try {
					abjad1 = ((JSONObject) first).getString(token).toUpperCase();
					abjad2 = ((JSONObject) second).getString(token).toUpperCase();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				abjad1 = ((String)((HashMap<String, Object>) first).get(token)).toUpperCase();
				abjad2 = ((String)((HashMap<String, Object>) second).get(token)).toUpperCase();
			}
			
			return sCollator.compare(abjad1, abjad2);	
		}
	}
	
	static class FriendNameSort implements Comparator<Object> {
		String token;
		
		public FriendNameSort(String token) {
			this.token = token;
		}
		
		public final int compare(Object first, Object second) {
			String abjad1 = null;
			String abjad2 = null;
			
			// The token is not used here. Items are ordered by their name alone.
			if(first instanceof DataUtil.FriendData) {
				abjad1 = ((DataUtil.FriendData) first).name.toUpperCase();
				abjad2 = ((DataUtil.FriendData) second).name.toUpperCase();
			}
			
			return sCollator.compare(abjad1, abjad2);	
		}
	}
	
	static class GiftNameSort implements Comparator<Object> {
		String token;
		
		public GiftNameSort(String token) {
			this.token = token;
		}
		
		public final int compare(Object first, Object second) {
			String abjad1 = null;
			String abjad2 = null;
			
			if(first instanceof DataUtil.GiftData) {
				abjad1 = ((DataUtil.GiftData) first).name.toUpperCase();
				abjad2 = ((DataUtil.GiftData) second).name.toUpperCase();
			}
			
			return sCollator.compare(abjad1, abjad2);
		}
	}
}
