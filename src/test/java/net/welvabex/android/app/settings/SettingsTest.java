/*
 * Each test signs up a new user, switches the main screen to the settings tab, and walks one
 * settings job through its screens. It checks what the app keeps in IStatus and MyInfo and what
 * the screens show. Helpers wrap the common moves: open() taps a row of a SetupButtonGroup and
 * returns the started screen, and tapItem() waits for an adapter to hold a row before clicking it.
 * slide() drags a switch with touch events, and comeBack() replays leaving for another app and
 * returning. Gifts, recommend codes and the newest version are set up by reading and changing
 * standin.State directly.
 */
package net.welvabex.android.app.settings;

import static net.welvabex.android.app.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welvabex.android.app.DeviceRingtones;
import net.welvabex.android.app.R;
import net.welvabex.android.app.intro.GateActivity;
import net.welvabex.android.app.intro.StartActivity;
import net.welvabex.android.app.setup.SetupActivity;
import net.welvabex.android.app.setup.SetupItemDetailActivity;
import net.welvabex.android.app.widget.IKTabHeader;
import net.welvabex.android.app.widget.NotificationCell;
import net.welvabex.android.app.widget.SetupButton;
import net.welvabex.android.app.widget.SetupButtonGroup;
import net.welvabex.android.app.widget.SwitchButton;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.info.MyInfo;
import standin.State;

/** Settings tab jobs, each from the settings tab of a newly signed-up user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Shared counter, so every sign-up in this class gets a distinct number: 4155550110, then
	 * 4155550111, and so on.
	 */
	private static int sPhone = 10;

	static SetupActivity settings() throws Exception {
		// The number is built before the counter moves, e.g. "41555501" + 10.
		TabActivity main = (TabActivity) signUp("41555501" + sPhone++, "Tester");
		// Switches the tab host to index 4 directly rather than clicking the tab view; the
		// settings screen is that tab's current activity.
		main.getTabHost().setCurrentTab(4);
		settle();
		return (SetupActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Returns the row without clicking it, for checks on its views and state.
	 */
	static SetupButton row(Activity a, int group, int row) {
		return ((SetupButtonGroup) a.findViewById(group)).getRow(row);
	}

	/** Taps a row of a settings group and opens the screen it starts. */
	static Activity open(Activity a, int group, int row) throws Exception {
		row(a, group, row).performClick();
		return next(a, 5000);
	}

	static void tapItem(final Activity a, final int listId, final int position) throws Exception {
		// The adapter's count decides, not the visible children: a position can be clicked once
		// the count exceeds it, e.g. a count of 1 for position 0. The click passes no view and
		// uses the position as the id, and settle() runs before the caller continues.
		waitFor("list row " + position, 20000, new Callable<Boolean>() {
			public Boolean call() {
				return ((AdapterView<?>) a.findViewById(listId)).getCount() > position;
			}
		});
		((AdapterView<?>) a.findViewById(listId)).performItemClick(null, position, position);
		settle();
	}

	/** Scrolls the switch into view and slides it to its other side with a finger on the screen (touches sent through its window). */
	static void slide(SwitchButton s) throws Exception {
		// Scrolls the switch into view first, since the touches go to the root view at window
		// positions and must land on the switch.
		s.requestRectangleOnScreen(new Rect(0, 0, s.getWidth(), s.getHeight()), true);
		int[] at = new int[2];
		s.getLocationInWindow(at);
		// The finger starts one pixel inside the end the knob sits at and moves one width toward
		// the other end. For a switch at x 20 that is 60 wide, position 0 drags from 21 to 81 and
		// any other position from 79 to 19; y is the vertical middle.
		int w = s.getWidth(), from = at[0] + (s.getPosition() == 0 ? 1 : w - 1), to = from + (s.getPosition() == 0 ? w : -w), y = at[1] + s.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Down, move and up share the down time t, with event times 50 and 60 ms later, and go
		// through the root view as touches on the screen would.
		s.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		s.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
		s.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
		settle();
	}

	/** The user leaves for another app's screen (opened for a result) and comes back. */
	static void comeBack(Activity a, Intent opened) throws Exception {
		// A new Instrumentation pauses and resumes the activity. In between, the activity receives
		// a cancelled result with no data for the intent it opened, as when the user backs out of
		// the other app.
		Instrumentation in = new Instrumentation();
		in.callActivityOnPause(a);
		shadowOf(a).receiveResult(opened, Activity.RESULT_CANCELED, null);
		in.callActivityOnResume(a);
		settle();
	}

	@Test
	public void hubShowsTheNoticeBadgeAndSavesTheEnterKeySwitch() throws Exception {
		final SetupActivity hub = settings();
		waitFor("the notice badge", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// The notice row's second icon is the badge; it appears only once the notices
				// arrive, so it is polled.
				return row(hub, R.id.setup_group_03, 0).secondIcon.isShown();
			}
		});
		// The gift row shows no badge for a new user.
		assertFalse(row(hub, R.id.setup_group_00, 1).secondIcon.isShown());
		slide(row(hub, R.id.setup_group_01, 2).switchView);
		// One slide of the enter-key switch turns sending by the enter key on.
		assertTrue(new IStatus(hub).getEnterkeySend());
	}

	@Test
	public void alertOptionsAreStoredAndAlertOffDisablesSoundAndVibrate() throws Exception {
		SetupActivity hub = settings();
		Activity alerts = open(hub, R.id.setup_group_02, 0);
		row(alerts, R.id.setup_group_01, 1).performClick();
		slide(row(alerts, R.id.setup_group_00, 0).switchView);
		IStatus status = new IStatus(hub);
		assertFalse(status.getSoundEnable());
		assertFalse(status.getPushEnable());
		// Picking the first sound stores DeviceRingtones.TITLE as the sound title.
		tapItem(alerts, R.id.setup_alert_sound_list, 0);
		assertEquals(DeviceRingtones.TITLE, status.getSoundTitle());
		slide(row(alerts, R.id.setup_group_01, 0).switchView);
		assertFalse(status.getAlertEnable());
		// Turning alerts off disables a row below it on the same screen.
		assertFalse(row(alerts, R.id.setup_group_01, 2).isEnabled());
		// Reopening the screen shows that the disabled rows come from the stored setting, not only
		// from the earlier screen's state.
		alerts = open(hub, R.id.setup_group_02, 0);
		assertFalse(row(alerts, R.id.setup_group_01, 1).isEnabled());
		assertFalse(row(alerts, R.id.setup_group_01, 2).isEnabled());
	}

	@Test
	public void noticesShowTheirBodyAndAFacebookLikeGivesItsReward() throws Exception {
		SetupActivity hub = settings();
		final Activity notices = open(hub, R.id.setup_group_03, 0);
		final ListView list = (ListView) notices.findViewById(R.id.notification_list);
		waitFor("the notices", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// Checks child views, so the wait ends only once all three notices are laid out.
				return list.getChildCount() == 3;
			}
		});
		((NotificationCell) list.getChildAt(0)).getHeader().performClick();
		// The body view is looked up after the header tap has opened the notice.
		final TextView body = (TextView) notices.findViewById(R.id.notification_cell_body_contents_text);
		waitFor("the notice body", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// The body is filled only once the notice arrives, so both its visibility and its
				// text are polled.
				return body.isShown() && body.getText().toString().startsWith("The Cat character");
			}
		});
		// Reading the notice stores its date in IStatus.
		assertEquals("20240510090000", new IStatus(hub).getNoticeDate());

		click(notices, R.id.notification_facebook_btn);
		// The Facebook button starts another app's screen; comeBack replays returning from it with
		// a cancelled result.
		comeBack(notices, shadowOf(notices).getNextStartedActivity());
		waitFor("the facebook reward", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// The button becomes disabled once the reward is granted, and only then is the ink
				// read.
				return !notices.findViewById(R.id.notification_facebook_btn).isEnabled();
			}
		});
		assertEquals("550", new MyInfo(hub).getInk());
	}

	@Test
	public void acceptingAGiftRaisesTheInkShown() throws Exception {
		final SetupActivity hub = settings();
		// A gift item of 100 ink with an empty thumbnail; below, it is mailed from user u1001
		// through the service's state.
		JSONObject ink = new JSONObject().put("type", "INK").put("amount", "100").put("thumbnail_url", "");
		State.mail(State.users.get("u1001"), State.users.get(new MyInfo(hub).getUserId()), "For you", "Some ink", new JSONArray().put(ink));
		Activity gifts = open(hub, R.id.setup_group_00, 1);
		tapItem(gifts, R.id.setup_gift_listview, 0);
		Activity detail = next(gifts, 5000);
		click(detail, R.id.setup_gift_detail_use_button);
		assertEquals("You accepted the gift \"For you\".", dialogText(20000));
		confirm(1000);
		assertTrue(detail.isFinishing());
		// The detail screen's result is passed to the gift list by hand, because Robolectric does
		// not deliver it.
		shadowOf(gifts).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		settle();
		View cell = ((ListView) gifts.findViewById(R.id.setup_gift_listview)).getChildAt(0);
		// The gift's cell now shows the used label.
		assertEquals(hub.getString(R.string.setup_gift_use), ((TextView) cell.findViewById(R.id.cell_gift_use_text)).getText().toString());
		// The ink is polled until it reads 600, then checked again on the profile screen.
		waitFor("the ink", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return new MyInfo(hub).getInk().equals("600");
			}
		});
		Activity profile = open(hub, R.id.setup_group_00, 0);
		assertEquals("600", ((TextView) profile.findViewById(R.id.setup_profile_ink_text)).getText().toString());
	}

	@Test
	public void equippingACharacterChangesMyExpression() throws Exception {
		SetupActivity hub = settings();
		Activity items = open(hub, R.id.setup_group_00, 2);
		// Opens the first item, then equips the second entry of its detail list.
		tapItem(items, R.id.setup_item_listview, 0);
		Activity detail = next(items, 5000);
		tapItem(detail, R.id.setup_item_detail_list, 1);
		assertEquals("Now in use: Bear.", dialogText(20000));
		confirm(1000);
		// Equipping stores the chosen entry's expression id.
		assertEquals("bear_02", new MyInfo(hub).getExpressionId());
	}

	@Test
	public void profileSavesNameMemoIdFindingAndARecommendCode() throws Exception {
		final SetupActivity hub = settings();
		final Activity profile = open(hub, R.id.setup_group_00, 0);
		EditText name = (EditText) profile.findViewById(R.id.setup_profile_name_edit);
		EditText memo = (EditText) profile.findViewById(R.id.setup_profile_memo_edit);
		// After the name is set, focus moves from the name field to the memo field, and the wait
		// below then polls for the stored name.
		name.requestFocus();
		name.setText("Renamed");
		memo.requestFocus();
		waitFor("the new name", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return new MyInfo(hub).getName().equals("Renamed");
			}
		});
		memo.setText("Busy");
		// The memo is submitted with the IME done action.
		memo.onEditorAction(EditorInfo.IME_ACTION_DONE);
		slide((SwitchButton) profile.findViewById(R.id.setup_profile_account_permit_view));
		waitFor("memo and id finding", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// A new MyInfo is read on each poll, so the check sees the current stored values.
				return new MyInfo(hub).getMemo().equals("Busy") && new MyInfo(hub).getIdFinding().equals("0");
			}
		});
		// The code of user u1001 is typed in lower case, and the test expects it to be accepted
		// that way.
		type(profile, R.id.setup_profile_recommend_edit, State.users.get("u1001").get("recommend_code").toLowerCase());
		click(profile, R.id.setup_profile_recommend_button);
		assertTrue(dialogText(20000).startsWith("Thank you for entering a recommend code"));
		confirm(1000);
		waitFor("the recommend reward", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// After the reward, the ink reads 530 and the code entry layout is hidden.
				return new MyInfo(hub).getInk().equals("530") && !profile.findViewById(R.id.setup_profile_recommend_layout).isShown();
			}
		});
		// The edit button opens a character list that holds one entry and has no tab header.
		Activity characters = next(click(profile, R.id.profile_edit_button), 5000);
		final ListView list = (ListView) characters.findViewById(R.id.setup_item_listview);
		waitFor("my characters", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 1;
			}
		});
		assertEquals(View.GONE, characters.findViewById(R.id.setup_item_tabheader).getVisibility());
	}

	@Test
	public void versionScreenOpensTheStoreForANewerVersion() throws Exception {
		// The service is started before its config is changed.
		standin.Servers.ensureRunning();
		// The newer version is set only for the sign-up. The finally block puts 1.0.0 back even if
		// the sign-up fails, so later tests start from 1.0.0.
		State.config.put("lastest_version", "1.2.0");
		SetupActivity hub;
		try {
			hub = settings();
		} finally {
			State.config.put("lastest_version", "1.0.0");
		}
		Activity version = open(hub, R.id.setup_group_03, 1);
		SetupButton installed = row(version, R.id.setup_version_group, 0);
		assertEquals("1.0.0", installed.second.getText().toString());
		int[] title = new int[2], value = new int[2];
		installed.titleView.getLocationInWindow(title);
		installed.second.getLocationInWindow(value);
		// The value must start at or right of the title's end: a title at x 10 that is 80 wide
		// needs the value at 90 or more.
		assertTrue(installed.titleView.getWidth() > 0 && value[0] >= title[0] + installed.titleView.getWidth());
		assertEquals("1.2.0", row(version, R.id.setup_version_group, 1).first.getText().toString());
		row(version, R.id.setup_version_group, 1).performClick();
		Intent store = shadowOf(version).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Tapping the newer version opens the store page for the app's package.
		assertEquals("http://store.example/apps/net.welvabex.android.app", store.getDataString());
	}

	@Test
	public void resetDeletesTheCacheOrAllDataAndRestartsAtTheGate() throws Exception {
		SetupActivity hub = settings();
		Activity initial = open(hub, R.id.setup_group_03, 3);
		// The first button resets the cache: one confirm, then the clear message, and the user id
		// stays.
		click(initial, R.id.initial_btn1);
		confirm(1000);
		assertEquals(hub.getString(R.string.setup_initial_alert_clear), dialogText(1000));
		confirm(1000);
		assertFalse(new MyInfo(hub).getUserId().isEmpty());
		// The second button deletes all data: after one confirm the gate screen opens, the user id
		// is empty, and the gate goes on to the start screen.
		click(initial, R.id.initial_btn0);
		confirm(1000);
		Activity gate = next(initial, 5000);
		assertEquals(GateActivity.class, gate.getClass());
		assertEquals("", new MyInfo(hub).getUserId());
		assertEquals(StartActivity.class, next(gate, 20000).getClass());
	}

	@Test
	public void backgroundsOpenTheEquipGridAndAnEmptyPurchaseListShowsItsEmptyView() throws Exception {
		SetupActivity hub = settings();
		final Activity items = open(hub, R.id.setup_group_00, 2);
		// Position 3 of the item list opens a SetupItemDetailActivity grid, and its first entry
		// equips a background.
		tapItem(items, R.id.setup_item_listview, 3);
		Activity detail = next(items, 5000);
		assertEquals(SetupItemDetailActivity.class, detail.getClass());
		tapItem(detail, R.id.setup_item_detail_list, 0);
		assertEquals("Now in use: Park.", dialogText(20000));
		confirm(1000);
		((IKTabHeader) items.findViewById(R.id.setup_item_tabheader)).getTabHeader(1).performClick();
		// The purchase tab's empty view is polled; once it shows, the list itself must be gone.
		waitFor("the empty purchase list", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return items.findViewById(R.id.setup_item_list_nolist).isShown();
			}
		});
		assertEquals(View.GONE, items.findViewById(R.id.setup_item_listview).getVisibility());
	}
}
