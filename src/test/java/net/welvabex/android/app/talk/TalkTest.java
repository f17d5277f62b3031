package net.welvabex.android.app.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.IKImageTabHeader;
import net.welvabex.android.sketchbook.Topic;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {

	/** Al starts a talk with Bo from the list; Bo's list shows it with its last text and unread badge; Bo deletes it. */
	@Test
	public void talkListShowsNewTalkWithBadgeAndDeletesIt() throws Exception {
		Talks.send(Talks.newTalk(Talks.alAndBo(), "Bo"), "Hi Bo");
		TabActivity bo = Talks.pickUp("bo", "al");
		int row = Talks.row(bo, Talks.topic(), 10000);
		View view = Talks.rowView(bo, row);
		assertEquals("Al", text(view, R.id.talklist_name_textview));
		assertEquals("Hi Bo", text(view, R.id.talklist_contents_textview));
		assertEquals("1", text(view, R.id.talklist_badge));

		ListView rows = (ListView) Talks.list(bo).findViewById(R.id.talklist_listview);
		rows.getOnItemLongClickListener().onItemLongClick(rows, view, row, row);
		Talks.rowView(bo, row).findViewById(R.id.talklist_delete_button).performClick();
		assertEquals(-1, Talks.row(bo, Talks.topic(), 0));
		assertFalse(Topic.existTopic(bo, Talks.topic(), Talks.bo));
	}

	/** Al sends a text with a character, balloon and background; it comes back, is stored and drawn as a cut, then as a row; Bo gets it too. */
	@Test
	public void textWithItemsIsStoredAndDrawnOnBothPhones() throws Exception {
		TalkActivity talk = Talks.newTalk(Talks.alAndBo(), "Bo");
		AppHost.click(talk, R.id.input_view_item_btn);
		pick(talk, 0, R.id.input_control_char_item_list, 1);
		pick(talk, 1, R.id.input_control_buble_item_list, 0);
		pick(talk, 3, R.id.input_control_background_item_list, 0);
		Talks.send(talk, "Hello Bo");
		JSONObject sent = Talks.last(Talks.topic());
		assertEquals("Hello Bo bear_02 02 balloon_round bg_park", fields(sent));
		// the cut as the screen draws it, the words in a balloon (a cut with an action, never picked, draws none)
		assertTrue(drawnInBalloon(talk));
		assertEquals(1, Talks.sketchbook(talk).getChildCount());

		Talks.popup(talk, R.string.talk_popup_button_02);
		AppHost.confirm(5000);
		View row = Talks.sketchbook(talk).getAdapter().getView(0, null, Talks.sketchbook(talk));
		assertEquals("Hello Bo", text(row, R.id.cell_chatting_contents_text));

		TalkActivity bo = Talks.open(Talks.pickUp("bo", "al"), Talks.topic());
		Talks.waitDrawn(bo, "Al : Hello Bo");
		assertEquals(fields(sent), fields(Talks.last(Talks.topic())));
		assertTrue(drawnInBalloon(bo));
	}

	/** Al's new talk with Bo becomes a group when Al adds Joon; Al sees the members and leaves; Bo's talk shows the invite, the text and Al leaving. */
	@Test
	public void groupTalkAddsFriendsListsMembersAndLeaving() throws Exception {
		TabActivity al = Talks.alAndBo("Joon", "+1 202-555-0142");
		TalkActivity talk = Talks.newTalk(al, "Bo");
		Talks.popup(talk, R.string.talk_popup_button_00);
		Talks.invite(talk, "Joon");
		Talks.send(talk, "Hi all");
		AppHost.click(talk, R.id.titlebar_title_text);
		assertEquals(3, ((ListView) talk.findViewById(R.id.talk_userlist_listview)).getCount());
		String group = null;
		for (String id : Topic.topics(talk, Talks.al)) {
			if (new Topic(talk, id, Talks.al).getStatus().groupID.length() > 0) group = id;
		}
		Talks.popup(talk, R.string.talk_popup_button_05);
		AppHost.confirm(5000);
		assertEquals(-1, Talks.row(al, group, 0));

		TalkActivity bo = Talks.open(Talks.pickUp("bo", "al"), group);
		Talks.waitDrawn(bo, "Al" + bo.getString(R.string.talk_exit_message));
		String log = Talks.sketchbook(bo).toString();
		assertTrue(log, log.contains("Al" + bo.getString(R.string.talk_invite_message_head)) && log.contains("Al : Hi all"));
		assertEquals(2, ((ListView) bo.findViewById(R.id.talk_userlist_listview)).getCount());
	}

	/** Bo's phone gets Al's message while it is not in the talk: a notification, and the talk's badge in the list and on the tab; the tab counts the unread talks after a start and after reading one. */
	@Test
	public void newMessageElsewhereNotifiesAndBadges() throws Exception {
		Talks.send(Talks.newTalk(Talks.alAndBo(), "Bo"), "Are you there?");
		TabActivity bo = Talks.pickUp("bo", "al");
		int row = Talks.row(bo, Talks.topic(), 10000);
		assertEquals("1", text(Talks.rowView(bo, row), R.id.talklist_badge));
		NotificationManager nm = (NotificationManager) bo.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Are you there?", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
		// the phone starts again with two unread talks, the tutorial's and Al's; Bo reads Al's and goes back
		bo = Talks.pickUp("bo", "bo");
		assertEquals("2", tabBadge(bo));
		TalkActivity talk = Talks.open(bo, Talks.topic());
		talk.onBackPressed();
		assertEquals("1", tabBadge((TabActivity) AppHost.next(talk, 5000)));
	}

	static void pick(TalkActivity talk, int tab, int grid, int cell) throws Exception {
		IKImageTabHeader tabs = (IKImageTabHeader) talk.findViewById(R.id.input_control_item_tab);
		if (tabs.getSelectIndex() != tab) tabs.getTabHeader(tab).performClick();
		GridView cells = (GridView) talk.findViewById(grid);
		AppHost.settle();
		assertTrue(cells.isShown());
		shadowOf(cells).performItemClick(cell);
		AppHost.settle();
	}

	/** Draws the talk's screen; whether its last cut draws the balloon. */
	static boolean drawnInBalloon(TalkActivity talk) {
		View screen = talk.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, screen.getWidth(), screen.getHeight());
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		ViewGroup row = (ViewGroup) Talks.sketchbook(talk).getChildAt(Talks.sketchbook(talk).getChildCount() - 1);
		return ReflectionHelpers.<Boolean>getField(row.getChildAt(0), "balloonEnabled");
	}

	/** The talk tab's badge as shown ("" while hidden). */
	static String tabBadge(TabActivity tabs) {
		TextView badge = (TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.menu_badge);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	static String fields(JSONObject m) {
		return m.optString("story") + " " + m.optString("expression") + " " + m.optString("code") + " " + m.optString("balloon") + " " + m.optString("background");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
