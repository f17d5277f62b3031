/*
 * Mutable record classes for friend, gift, shop and talk entries. Their string fields start as
 * empty strings rather than null, so code that reads a field that was never filled gets "" rather
 * than null. SortUtil's name comparators read FriendData.name and GiftData.name, and call
 * toUpperCase on them.
 */
package net.welvabex.android.util;

import android.view.View;

import java.util.Vector;

import net.welvabex.android.app.widget.RemoteImageBgView;

public class DataUtil {
	public static class FriendData {
		public String phone_keyword = "";
		public String user_id = "";
		public String account = "";
		public String name = "";
		public String memo = "";
		public String equip_item_id = "";
		public String expression_id = "";
		public String expression_url = "";
		public String ink = "";
		public String cash = "";
		public boolean check = false;
		/**
		 * Holds the view currently showing this friend, if any.
		 */
		public View view = null;
	}
	
	public static class GiftData {
		public String phone_keyword = "";
		public String user_id = "";
		public String account = "";
		public String name = "";
		public String memo = "";
		public String equip_item_id = "";
		public String expression_id = "";
		public String expression_url = "";
		public String ink = "";
		public String cash = "";
		public boolean check = false;
		/**
		 * Counts are kept as strings like the other fields, so callers parse them before doing
		 * arithmetic.
		 */
		public String product_item_count = "";
		public String possess_count = "";
	}
	
	public static class ShopData {
		public String product_id = "";
		public String name = "";
		public String description = "";
		public String artist = "";
		public String unit = "";
		public String price = "";
		public String title_icon_url = "";
		public String thumbnail_url = "";
		public String preview_url = "";
		public String provide_cash = "";
		public RemoteImageBgView remoteView = null;
		/**
		 * The element type is Object, so callers cast what they take out.
		 */
		public Vector<Object> item_list = new Vector<Object>();
	}
	
	public static class TalkData {
		public String user_id = "";
		public String account = "";
		public String name = "";
		public String expression_id = "";
		public String expression_url = "";
	}
}
