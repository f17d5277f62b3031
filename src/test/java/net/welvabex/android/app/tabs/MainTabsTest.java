/*
 * Checks the main tab screen of a newly signed-up user and shows that a settings flow closing its
 * own screens leaves the tabs open. The first test reads each of the five tabs' titles, waits for
 * the settings tab's unread badge, and clicks each tab in turn. It then checks that the right
 * activity runs inside the tab host's content view. The second test walks from settings through
 * login to account creation and checks which activities are finishing. badge reads a tab's badge
 * text view by index.
 */
package net.welvabex.android.app.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.R;
import net.welvabex.android.app.friend.FriendActivity;
import net.welvabex.android.app.recommend.RecommendFriendActivity;
import net.welvabex.android.app.setup.SetupActivity;
import net.welvabex.android.app.shop.ShopActivity;
import net.welvabex.android.app.talk.TalkListActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	/** Five tabs with titles; SYST0022 badges; each tab opens its screen. */
	@Test
	public void mainTabsShowBadgesAndOpenEachScreen() throws Exception {
		final TabActivity main = (TabActivity) AppHost.signUp("2025557101", "Tabby");
		final TabWidget tabs = main.getTabWidget();
		// titles and screens are parallel arrays: entry i is the expected title and activity class
		// of tab i.
		String[] titles = {"Talks", "Friends", "Recommended", "Shop", "Settings"};
		Class<?>[] screens = {TalkListActivity.class, FriendActivity.class, RecommendFriendActivity.class, ShopActivity.class, SetupActivity.class};
		assertEquals(5, tabs.getTabCount());
		// the stand-in has three notices the new user has not read: the settings tab shows them
		AppHost.waitFor("the settings badge", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return badge(tabs, 4).getVisibility() == View.VISIBLE;
			}
		});
		// The badge shows the count of unread notices as text.
		assertEquals("3", badge(tabs, 4).getText().toString());
		for (int i = 0; i < 5; i++) {
			assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.menu_title)).getText());
			tabs.getChildTabViewAt(i).performClick();
			// settle lets the tab switch finish, so getCurrentActivity returns the newly shown
			// screen.
			AppHost.settle();
			assertEquals(screens[i], main.getCurrentActivity().getClass());
			// The activity's decor view being a child of the tab content view shows it is embedded
			// in the tab host, not in a window of its own.
			assertEquals(main.getTabHost().getTabContentView(), main.getCurrentActivity().getWindow().getDecorView().getParent());
		}
	}

	/** A settings flow that closes its own screens ("action_not_main_finish") leaves the main tabs open. */
	@Test
	public void closingTheOtherScreensKeepsTheMainTabs() throws Exception {
		TabActivity main = (TabActivity) AppHost.signUp("2025557106", "Keepy");
		main.getTabWidget().getChildTabViewAt(4).performClick();
		Activity settings = main.getCurrentActivity();
		((ViewGroup) settings.findViewById(R.id.setup_group_01)).findViewWithTag(1).performClick();
		// Tag 1 in setup_group_01 opens the login screen.
		Activity login = AppHost.next(settings, 5000);
		// AppHost.click returns the activity, which AppHost.next then waits on for the account
		// creation screen.
		Activity create = AppHost.next(AppHost.click(login, R.id.login_create_account_btn), 5000);
		AppHost.type(create, R.id.setup_create_account_edit, "keepy@example.com");
		AppHost.type(create, R.id.setup_create_pwd00_edit, "keepy1234");
		AppHost.type(create, R.id.setup_create_pwd01_edit, "keepy1234");
		AppHost.click(create, R.id.setup_create_account_btn);
		// Accepts the dialog that follows account creation, waiting up to 20000 ms for it.
		AppHost.confirm(20000);
		// The flow finishes both screens it opened, while main and settings stay open.
		assertTrue(create.isFinishing() && login.isFinishing());
		assertFalse(main.isFinishing() || settings.isFinishing());
	}

	/**
	 * Looks up menu_badge inside the tab's view at index; the cast fails if that view is not a
	 * TextView.
	 */
	static TextView badge(TabWidget tabs, int index) {
		return (TextView) tabs.getChildTabViewAt(index).findViewById(R.id.menu_badge);
	}
}
