/*
 * Exercises the talk screen's item panel for two users set up by Talks.alAndBo. It covers the
 * owned items listed by category, an action item sent at once, a preselected balloon preview, and
 * a background bought in the shop and then used in the talk. Results are read from the talk's last
 * stored message through Talks.last(Talks.topic()), and from Bo's side through Talks.pickUp and
 * Talks.open. waitStored polls that last message for a key's value, because sending and storing
 * finish asynchronously.
 */
package net.welvabex.android.app.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.ElementView;
import net.welvabex.android.app.widget.IKImageTabHeader;
import net.welvabex.android.app.widget.IKScrollTabHeader;
import net.welvabex.android.app.widget.IKScrollView;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.network.TTElement;
import net.welvabex.android.util.DataUtil;
import standin.State;

@RunWith(RobolectricTestRunner.class)
public class ItemPanelTest {

	/** The panel lists the owned items by category; a cut action goes out at once, its pack downloaded; Bo's talk gets it. */
	@Test
	public void panelListsOwnedItemsAndSendsAnActionAtOnce() throws Exception {
		TalkActivity talk = Talks.newTalk(Talks.alAndBo(), "Bo");
		AppHost.click(talk, R.id.input_view_item_btn);
		// All four grid counts are joined into one string so a failure shows every count: 3
		// characters, then 1 balloon, 1 effect and 1 background.
		assertEquals("3 1 1 1", count(talk, R.id.input_control_char_item_list) + " " + count(talk, R.id.input_control_buble_item_list) + " "
				+ count(talk, R.id.input_control_effect_item_list) + " " + count(talk, R.id.input_control_background_item_list));
		// Picking the first effect item sends the action_shake action at once, without pressing
		// send.
		TalkTest.pick(talk, 2, R.id.input_control_effect_item_list, 0);
		waitStored(talk, "action", "action_shake");
		assertEquals(TTElement.Type.ACTION, TTElement.getElement(talk, "action_shake", null).getType());
		// The action's pack is downloaded as action_shake.zip under the element path.
		assertTrue(new File(new IStatus(talk).getElementPath() + "action_shake.zip").exists());

		TalkActivity bo = Talks.open(Talks.pickUp("bo", "al"), Talks.topic());
		waitStored(bo, "action", "action_shake");
		// An action sent this way carries an empty story, with no text.
		assertEquals("", Talks.last(Talks.topic()).getString("story"));
	}

	/** A balloon the service has in use for a new user is preselected in the panel, and its preview loads though the phone has not cached its pack. */
	@Test
	public void preselectedBalloonPreviewLoadsItsPack() throws Exception {
		TabActivity al = Talks.alAndBo();
		// Before the talk opens, a BALLOON entry is added through reflection to the private
		// "equip" map of Al's record in State.users.
		ReflectionHelpers.<Map<String, String[]>>getField(State.users.get(Talks.al), "equip").put("BALLOON", new String[] {"item_balloon_round", "balloon_round"});
		TalkActivity talk = Talks.newTalk(al, "Bo");
		AppHost.click(talk, R.id.input_view_item_btn);
		((IKImageTabHeader) talk.findViewById(R.id.input_control_item_tab)).getTabHeader(1).performClick();
		final ElementView preview = (ElementView) talk.findViewById(R.id.input_control_buble_item);
		AppHost.waitFor("the balloon's preview", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return preview.getElement() != null;
			}
		});
	}

	/** Al buys a second background in the shop from the talk, picks it for the talk, and his next text carries it to Bo. */
	@Test
	public void chosenBackgroundGoesWithTheNextText() throws Exception {
		TalkActivity talk = Talks.newTalk(Talks.alAndBo(), "Bo");
		Talks.send(talk, "Day");
		// Before buying, the talk's messages carry the background bg_park.
		assertEquals("bg_park", Talks.last(Talks.topic()).getString("background"));
		AppHost.click(talk, R.id.input_view_item_btn);
		((IKImageTabHeader) talk.findViewById(R.id.input_control_item_tab)).getTabHeader(4).performClick();
		Activity shop = AppHost.next(talk, 5000);
		final IKScrollView corners = ((IKScrollTabHeader) shop.findViewById(R.id.shop_tabbar_header)).layer;
		AppHost.waitFor("the shop's corners", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// More than two children are needed before the third corner, index 2, can be
				// clicked.
				return corners.getChildCount() > 2;
			}
		});
		corners.getChildAt(2).performClick();
		final ListView products = (ListView) shop.findViewById(R.id.shop_listview);
		// A one-element array lets the anonymous Callable store the index it found; it stays -1 if
		// "Night sky" is not listed.
		final int[] night = {-1};
		AppHost.waitFor("the night sky in the shop", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// Scans the product list from the end back to index 0 and stops at the first
				// "Night sky", leaving -1 when no row matches.
				for (night[0] = products.getCount() - 1; night[0] >= 0 && !((DataUtil.ShopData) products.getItemAtPosition(night[0])).name.equals("Night sky"); night[0]--);
				return night[0] >= 0;
			}
		});
		shadowOf(products).performItemClick(night[0]);
		AppHost.click(shop, R.id.shop_detailview_buy_button);
		// The buy question, "Night sky" followed by shop_detail_alert_buy_00, is confirmed first,
		// then the message shop_detail_alert_buy_03.
		Talks.confirm("Night sky" + shop.getString(R.string.shop_detail_alert_buy_00));
		Talks.confirm(shop.getString(R.string.shop_detail_alert_buy_03));
		AppHost.click(shop, R.id.titlebar_left_btn);
		Talks.back(shop, talk);

		// Popup option talk_popup_button_01 opens the background chooser.
		Talks.popup(talk, R.string.talk_popup_button_01);
		Activity backgrounds = AppHost.next(talk, 5000);
		final GridView grid = (GridView) backgrounds.findViewById(R.id.talk_background_gridview);
		// Waits until the grid lists two backgrounds: the first one and the one just bought.
		AppHost.waitFor("two backgrounds", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return grid.getCount() == 2;
			}
		});
		for (int i = 0; i < 2; i++) {
			// The grid item is picked by its item_id, item_bg_night, while the message stores the
			// background id bg_night.
			if (((JSONObject) grid.getItemAtPosition(i)).getString("item_id").equals("item_bg_night")) shadowOf(grid).performItemClick(i);
		}
		AppHost.click(backgrounds, R.id.titlebar_right_btn);
		Talks.back(backgrounds, talk);
		Talks.send(talk, "Night");
		assertEquals("bg_night", Talks.last(Talks.topic()).getString("background"));

		TalkActivity bo = Talks.open(Talks.pickUp("bo", "al"), Talks.topic());
		Talks.waitDrawn(bo, "Al : Night");
		// Bo's talk list takes its background id from the received text.
		assertEquals("bg_night", Talks.sketchbook(bo).getBackgroundID());
	}

	/**
	 * Counts a grid's items through its adapter, whether or not they are drawn.
	 */
	static int count(Activity talk, int grid) {
		return ((GridView) talk.findViewById(grid)).getCount();
	}

	static void waitStored(Activity talk, final String key, final String value) throws Exception {
		// Polls for up to 10000 ms; optString gives "" for a missing key, so a message without it
		// simply does not match yet.
		AppHost.waitFor(key + " " + value + " stored", 10000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return value.equals(Talks.last(Talks.topic()).optString(key));
			}
		});
	}
}
