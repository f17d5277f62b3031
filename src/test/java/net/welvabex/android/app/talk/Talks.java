package net.welvabex.android.app.talk;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.Chatting;
import net.welvabex.android.app.GCMIntentService;
import net.welvabex.android.app.HostProvider;
import net.welvabex.android.app.NoticeActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.network.TTElement;
import net.welvabex.android.sketchbook.Sketchbook;
import net.welvabex.android.sketchbook.Topic;
import net.welvabex.android.util.DataUtil;

/**
 * Talks between users of the stand-in on one host: every user has a phone of their own (the app's
 * preferences; data files are kept per user by the app itself), and the test hands the host from
 * one phone to another.
 */
class Talks {
	static final String[] PREFS = {"Preferences_user", "Preferences_toontalk", "Preferences_notification", "Preferences_cash", "TTElement"};
	static final Map<String, Map<String, Map<String, ?>>> phones = new HashMap<String, Map<String, Map<String, ?>>>();
	static final Random random = new Random();
	/** User ids of the phones' owners. */
	static String al, bo;

	static String number() {
		return "2025" + (700000 + random.nextInt(300000));
	}

	/** A new user signs up on a new phone (the app's first start in this process). */
	static TabActivity signUp(String number, String name) throws Exception {
		ReflectionHelpers.setStaticField(TTElement.class, "cacheTable", null);
		return (TabActivity) AppHost.signUp(number, name);
	}

	/** Signs up Bo, then Al on another phone that has Bo (and the other name, number pairs given) in its address book; returns Al's main tabs once they are Al's friends. */
	static TabActivity alAndBo(String... contacts) throws Exception {
		String bos = number();
		bo = new MyInfo(signUp(bos, "Bo")).getUserId();
		putAway("bo");
		Phone.rows.clear();
		Phone.add("contact", "Bo", "+1 " + bos);
		for (int i = 0; i < contacts.length; i += 2) Phone.add("contact", contacts[i], contacts[i + 1]);
		Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
		final TabActivity tabs = (TabActivity) AppHost.signUp(number(), "Al");
		al = new MyInfo(tabs).getUserId();
		tabs.getTabHost().setCurrentTab(1);
		final TextView title = (TextView) tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.titlebar_title_text);
		final String friends = tabs.getString(R.string.friend_list_title) + " (";
		AppHost.waitFor("the contacts among Al's friends", 30000, new Callable<Boolean>() {
			public Boolean call() {
				String t = title.getText().toString();
				return t.startsWith(friends) && Integer.parseInt(t.substring(friends.length()).replaceAll("\\D.*", "")) >= Phone.rows.size();
			}
		});
		tabs.getTabHost().setCurrentTab(0);
		AppHost.settle();
		return tabs;
	}

	static TalkListActivity list(TabActivity tabs) {
		return (TalkListActivity) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/** A new talk from the talk list: the invite screen, friends picked by name, back to the list, which opens the talk, returned once the service's items are in its item panel. */
	static TalkActivity newTalk(TabActivity tabs, String... names) throws Exception {
		TalkListActivity list = list(tabs);
		invite(AppHost.click(list, R.id.titlebar_right_btn), names);
		TalkActivity talk = (TalkActivity) AppHost.next(list, 5000);
		final GridView items = (GridView) talk.findViewById(R.id.input_control_char_item_list);
		AppHost.waitFor("the talk's items", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return items.getCount() > 0;
			}
		});
		return talk;
	}

	/** On the invite screen the caller opened: the friends picked by name, once listed, then back with them. */
	static void invite(Activity caller, String... names) throws Exception {
		Activity invite = AppHost.next(caller, 5000);
		final ListView friends = (ListView) invite.findViewById(R.id.invite_listview);
		AppHost.waitFor("the friends to invite", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return friends.getCount() > 0;
			}
		});
		List<String> left = new ArrayList<String>(Arrays.asList(names));
		for (int i = 0; i < friends.getCount(); i++) {
			if (left.remove(((DataUtil.FriendData) friends.getItemAtPosition(i)).name)) shadowOf(friends).performItemClick(i);
		}
		AppHost.click(invite, R.id.titlebar_right_btn);
		back(invite, caller);
	}

	/** Waits for the app's message dialog with the text and taps its OK button. */
	static void confirm(final String text) throws Exception {
		AppHost.waitFor("the dialog '" + text + "'", 10000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && text.equals(((TextView) d.findViewById(R.id.message)).getText().toString());
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		AppHost.settle();
	}

	/** Hands the finished activity's result to the one that started it, which comes back to the front, as the system does. */
	static void back(Activity finished, Activity caller) throws Exception {
		new Instrumentation().callActivityOnPause(finished);
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		new Instrumentation().callActivityOnResume(caller);
		AppHost.settle();
	}

	/** The talk list's row of the topic, once it shows (-1 if it does not within the time). */
	static int row(TabActivity tabs, final String topicId, long timeoutMs) throws Exception {
		final ListView rows = (ListView) list(tabs).findViewById(R.id.talklist_listview);
		final int[] row = {-1};
		try {
			AppHost.waitFor("the talk in the list", timeoutMs, new Callable<Boolean>() {
				public Boolean call() {
					for (row[0] = rows.getCount() - 1; row[0] >= 0 && !((Topic.Status) rows.getItemAtPosition(row[0])).topicID.equals(topicId); row[0]--);
					return row[0] >= 0;
				}
			});
		} catch (AssertionError none) {
		}
		return row[0];
	}

	/** The row's view as the list shows it. */
	static View rowView(TabActivity tabs, int row) {
		ListView rows = (ListView) list(tabs).findViewById(R.id.talklist_listview);
		return rows.getAdapter().getView(row, null, rows);
	}

	static TalkActivity open(TabActivity tabs, String topicId) throws Exception {
		ListView rows = (ListView) list(tabs).findViewById(R.id.talklist_listview);
		shadowOf(rows).performItemClick(row(tabs, topicId, 10000));
		return (TalkActivity) AppHost.next(list(tabs), 5000);
	}

	/** Types and sends the text, and waits until it comes back from the chat server and is drawn. */
	static void send(TalkActivity talk, String text) throws Exception {
		AppHost.type(talk, R.id.input_view_edit, text);
		AppHost.click(talk, R.id.input_view_send_btn);
		waitDrawn(talk, " : " + text);
	}

	/** Taps an entry of the talk's settings popup. */
	static void popup(TalkActivity talk, int text) throws Exception {
		AppHost.click(talk, R.id.titlebar_right_btn);
		ViewGroup buttons = (ViewGroup) ((ViewGroup) talk.findViewById(R.id.talk_popup_bg_layout)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((TextView) buttons.getChildAt(i)).getText().equals(talk.getString(text))) buttons.getChildAt(i).performClick();
		}
		AppHost.settle();
	}

	static Sketchbook sketchbook(Activity talk) {
		return (Sketchbook) talk.findViewById(R.id.talk_sketchbook);
	}

	/** Waits until the talk draws a line with the text (Sketchbook.toString is the log of what it draws). */
	static void waitDrawn(final Activity talk, final String line) throws Exception {
		AppHost.waitFor("'" + line + "' drawn", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return sketchbook(talk).toString().contains(line);
			}
		});
	}

	/** The id of the talk between Al and Bo. */
	static String topic() {
		return Topic.generateID(AppHost.app(), new Vector<String>(Arrays.asList(al, bo)));
	}

	/** The messages stored for the talk on the phone in hand, oldest first. */
	static List<JSONObject> stored(String topicId) throws Exception {
		File dir = new File(new IStatus(AppHost.app()).getRootPath() + "topic/" + topicId.replace("|", "") + "/message/");
		List<JSONObject> list = new ArrayList<JSONObject>();
		String[] names = dir.exists() ? dir.list() : new String[0];
		Arrays.sort(names);
		for (String n : names) list.add(new JSONObject(new String(Files.readAllBytes(new File(dir, n).toPath()), "UTF-8")));
		return list;
	}

	static JSONObject last(String topicId) throws Exception {
		List<JSONObject> list = stored(topicId);
		return list.isEmpty() ? new JSONObject() : list.get(list.size() - 1);
	}

	/** Puts the phone in hand away under a name; the host then holds a new phone with nothing on it. */
	static void putAway(String name) throws Exception {
		// what the phone is still sending goes out first: the chat server answers each message to its sender
		final Map<?, ?> echoes = ReflectionHelpers.getField(Chatting.getInstance(), "echoTable");
		AppHost.waitFor("the phone's messages sent", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return echoes.isEmpty();
			}
		});
		Map<String, Map<String, ?>> saved = new HashMap<String, Map<String, ?>>();
		for (String p : PREFS) {
			SharedPreferences prefs = AppHost.app().getSharedPreferences(p, Context.MODE_PRIVATE);
			saved.put(p, new HashMap<String, Object>(prefs.getAll()));
			prefs.edit().clear().commit();
		}
		phones.put(name, saved);
		// the app on that phone goes on without this one: its connection and the talk it shows
		Chatting.terminate();
		Chatting.reset();
		GCMIntentService.sTopicId = "";
	}

	/** Puts the phone in hand away as 'current' and picks up the named one: the app starts from the launcher to its main tabs. */
	static TabActivity pickUp(String name, String current) throws Exception {
		putAway(current);
		for (Map.Entry<String, Map<String, ?>> prefs : phones.get(name).entrySet()) {
			SharedPreferences.Editor editor = AppHost.app().getSharedPreferences(prefs.getKey(), Context.MODE_PRIVATE).edit();
			for (Map.Entry<String, ?> v : prefs.getValue().entrySet()) editor.putString(v.getKey(), (String) v.getValue());
			editor.commit();
		}
		while (shadowOf(AppHost.app()).getNextStartedActivity() != null);
		Activity front = AppHost.next(AppHost.launch(), 20000);
		if (front instanceof NoticeActivity) front = AppHost.next(AppHost.click(front, R.id.popup_notice_close_all_btn), 5000);
		return (TabActivity) front;
	}

	/** Answers the app's ACTION_PICK as the gallery or contacts app would: the picked item's content uri. */
	static void pick(Activity activity, Uri item) throws Exception {
		Robolectric.setupContentProvider(Phone.class, item.getAuthority());
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(item));
		AppHost.settle();
	}

	/** The phone's address book and media store: rows of contacts (name, number) and media files (path). */
	public static class Phone extends HostProvider {
		static final List<String[]> rows = new ArrayList<String[]>();

		static void add(String... row) {
			rows.add(row);
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			String kind = uri.getAuthority().equals("media") ? "file" : "contact";
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : rows) {
				if (!r[0].equals(kind)) continue;
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) row[i] = projection[i].equals("data1") ? r[2] : r[1];
				c.addRow(row);
			}
			return c;
		}

		/** A saved image: a new media file named as given. */
		public Uri insert(Uri uri, ContentValues values) {
			File file = new File(Environment.getExternalStorageDirectory(), "Pictures/" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			file.getParentFile().mkdirs();
			add("file", file.getPath());
			return ContentUris.withAppendedId(uri, rows.size() - 1);
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(rows.get((int) ContentUris.parseId(uri))[1]), ParcelFileDescriptor.parseMode(mode));
		}
	}
}
