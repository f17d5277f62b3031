package net.welvabex.android.app.friends;

import static net.welvabex.android.app.AppHost.app;
import static net.welvabex.android.app.AppHost.waitFor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.ActivityGroup;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.widget.SwitchButton;
import net.welvabex.android.database.DBInfo;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.network.SyncFriends;
import net.welvabex.android.util.DataUtil.FriendData;

/** Steps the friends tests share: a signed-up user with an address book, its tabs, rows and local friends. */
class Friends {
	/**
	 * Signs up a new user through the app with these contacts in the phone (number, name pairs) and
	 * returns the main tabs. The test is a new app process, so SyncFriends starts empty.
	 */
	static Activity signUp(String name, String... contacts) throws Exception {
		Field instance = SyncFriends.class.getDeclaredField("sInstaance");
		instance.setAccessible(true);
		instance.set(null, null);
		Contacts.supply(contacts);
		return AppHost.signUp(Peer.newPhone().substring(1), name);
	}

	/** Taps a main tab and returns its screen. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(Activity main, int index) throws Exception {
		TabHost host = main.findViewById(android.R.id.tabhost);
		host.getTabWidget().getChildTabViewAt(index).performClick();
		AppHost.settle();
		return (T) ((ActivityGroup) main).getLocalActivityManager().getCurrentActivity();
	}

	/** The row the list shows for this name (FriendData rows). */
	static View row(ListView list, String name) throws Exception {
		AppHost.settle();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((FriendData) list.getAdapter().getItem(i)).name)) {
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Taps the row, as the list delivers it. */
	static void tap(ListView list, View row) throws Exception {
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		AppHost.settle();
	}

	/**
	 * Slides a switch's thumb across to its other side with a finger. A slide to the edge ends at
	 * once; a tap would start the thumb's animation, which the paused test clock never finishes.
	 */
	static void slide(SwitchButton s) throws Exception {
		float from = s.getPosition() == 0 ? 1 : s.getWidth() - 1, to = s.getWidth() - from, y = s.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
		AppHost.settle();
	}

	static void waitForCount(final ListView list, final int count) throws Exception {
		waitFor(count + " rows", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	/** Names of the signed-in user's friends in the local friends provider. */
	static List<String> stored() {
		List<String> names = new ArrayList<String>();
		Cursor c = app().getContentResolver().query(DBInfo.Friends.CONTENT_URI, new String[] { "name" }, "user_id = ?",
				new String[] { new MyInfo(app()).getUserId() }, "name");
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}
}
