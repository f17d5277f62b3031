/*
 * Robolectric tests drive the shop screen from the main tabs against a running service: a fresh
 * user signs up, opens the shop tab, then browses, buys, gifts and pays for ink. The helpers
 * chain: signUp gives the main tabs, tab switches and returns the shown screen, and openShop or
 * openedShop waits until the product list has rows. Because screens fill asynchronously, every
 * check polls with AppHost.waitFor, while settle runs pending main-looper work. Paid billing is
 * switched on with BillingService.setUserPaysForTest and switched back off in a finally block, so
 * later steps and tests see the non-paying default.
 */
package net.welvabex.android.app.shop;

import static net.welvabex.android.app.AppHost.click;
import static net.welvabex.android.app.AppHost.confirm;
import static net.welvabex.android.app.AppHost.dialogText;
import static net.welvabex.android.app.AppHost.next;
import static net.welvabex.android.app.AppHost.returnResult;
import static net.welvabex.android.app.AppHost.settle;
import static net.welvabex.android.app.AppHost.type;
import static net.welvabex.android.app.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.android.vending.billing.inapp.BillingService;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.Chatting;
import net.welvabex.android.app.R;
import net.welvabex.android.app.friends.Contacts;
import net.welvabex.android.app.friends.Peer;
import net.welvabex.android.app.widget.IKImageTabHeader;
import net.welvabex.android.app.widget.InkDialog;
import net.welvabex.android.app.widget.SetupButtonGroup;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.DataUtil;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	/** Taps a main tab and returns its screen. */
	static Activity tab(TabActivity main, int index) throws Exception {
		// The click only changes the tab; settle then lets the tab host bring up that tab's
		// activity before getCurrentActivity is read, so the screen returned is the one just
		// selected.
		main.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		settle();
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** Opens the shop tab of the main tabs; waits for the first corner's products. */
	static ShopActivity openShop(TabActivity main) throws Exception {
		// Index 3 of the tab widget is the shop tab.
		return openedShop(tab(main, 3));
	}

	/**
	 * Used directly for shops opened from elsewhere, such as a talk; the cast fails at once if the
	 * started screen is not a shop, and the wait allows up to 20000 ms for the first rows.
	 */
	static ShopActivity openedShop(Activity opened) throws Exception {
		final ShopActivity shop = (ShopActivity) opened;
		waitFor("products", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return list(shop).getCount() > 0;
			}
		});
		return shop;
	}

	/** A new user (a phone number the service does not know yet) signs up. */
	static TabActivity signUp(String name) throws Exception {
		// AppHost.signUp receives the new number without its first character; the cast holds
		// because sign-up ends on the main tabs.
		return (TabActivity) AppHost.signUp(Peer.newPhone().substring(1), name);
	}

	static ListView list(ShopActivity shop) {
		return (ListView) shop.findViewById(R.id.shop_listview);
	}

	/**
	 * Joins the row names in list order with commas and no spaces, so rows Cat and Bear give
	 * "Cat,Bear" and an empty list gives "".
	 */
	static String names(ShopActivity shop) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list(shop).getCount(); i++) {
			b.append(i == 0 ? "" : ",").append(((DataUtil.ShopData) list(shop).getItemAtPosition(i)).name);
		}
		return b.toString();
	}

	/**
	 * Matches the whole joined string, so it waits for the right order as well as the right set,
	 * which lets it detect a re-sort.
	 */
	static void waitForNames(final ShopActivity shop, final String names) throws Exception {
		waitFor("products " + names, 20000, new Callable<Boolean>() {
			public Boolean call() {
				return names(shop).equals(names);
			}
		});
	}

	@Test
	public void cornersProductsSearchAndDetail() throws Exception {
		final ShopActivity shop = openShop(signUp("Shopper"));
		// The scroll header has four tabs: child 2 is another product corner and child 3 is the
		// cash tab that buyFirstInkPackage uses.
		assertEquals(4, shop.mScrollTabHeader.layer.getChildCount());
		assertEquals("Cat,Bear", names(shop));
		shop.mScrollTabHeader.layer.getChildAt(2).performClick();
		// The wait succeeds only once the first corner's rows are fully replaced by the four rows
		// of this corner.
		waitForNames(shop, "Cloud balloon,Night set,Night sky,Stars");
		((Spinner) shop.findViewById(R.id.shop_combo)).setSelection(2);
		// Choosing spinner entry 2 keeps the same four products but changes their order.
		waitForNames(shop, "Stars,Cloud balloon,Night sky,Night set");
		type(shop, R.id.shop_search_bar, "night");
		click(shop, R.id.shop_search_button);
		// The search for "night" keeps two of the four rows.
		waitForNames(shop, "Night sky,Night set");
		list(shop).performItemClick(null, 0, 0);
		// Tapping row 0 swaps the list for the detail scroll view.
		assertEquals(View.VISIBLE, shop.findViewById(R.id.shop_detailview_scrollview).getVisibility());
	}

	static String ink(ShopActivity shop) {
		return ((TextView) shop.findViewById(R.id.shop_ink_contents_text)).getText().toString();
	}

	@Test
	public void buyWithInkLowersInkAndOwnsItem() throws Exception {
		final ShopActivity shop = openShop(signUp("Shopper"));
		// A new user starts with 500 ink; buying the first product leaves 200, so that product
		// costs 300.
		assertEquals("500", ink(shop));
		list(shop).performItemClick(null, 0, 0);
		click(shop, R.id.shop_detailview_buy_button);
		// Accepts the purchase prompt.
		confirm(5000);
		waitFor("ink after buying", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return ink(shop).equals("200");
			}
		});
		// Once the ink has dropped, the next dialog is the purchase-success alert.
		assertEquals(shop.getString(R.string.shop_detail_alert_buy_03), dialogText(5000));
		// The bought item's resources arrive as a zip under the element path, downloaded after the
		// purchase, so its arrival is polled.
		final File pack = new File(new IStatus(shop).getElementPath() + "cat_01.zip");
		waitFor("the bought item's resources", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return pack.isFile();
			}
		});
		// Tab 4 is settings; row 2 of its first group opens the owned-items screen, whose rows are
		// JSONObjects with a "name" key.
		Activity setup = tab((TabActivity) shop.getParent(), 4);
		((SetupButtonGroup) setup.findViewById(R.id.setup_group_00)).getRow(2).performClick();
		final ListView items = (ListView) next(setup, 5000).findViewById(R.id.setup_item_listview);
		waitFor("Cat among the owned items", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (int i = 0; i < items.getCount(); i++) {
					if (((JSONObject) items.getItemAtPosition(i)).getString("name").equals("Cat")) return true;
				}
				return false;
			}
		});
	}

	/** Signs up a user whose phone knows the friend's number; the friends tab syncs the friend in. */
	static TabActivity signUpWithFriend(Peer friend) throws Exception {
		// The friend's dialed number is put into the phone's contacts before sign-up so that the
		// friends tab's contact sync finds it.
		Contacts.supply(Peer.dial(friend.phone), friend.name);
		TabActivity main = signUp("Gifter");
		final ListView friends = (ListView) tab(main, 1).findViewById(R.id.friend_listview);
		waitFor("the synced friend", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// Counts the friend as synced once the adapter exists and holds at least two rows.
				return friends.getAdapter() != null && friends.getAdapter().getCount() >= 2;
			}
		});
		return main;
	}

	/** Gifts the open detail's product (300 ink) to the only friend listed, as the detail's gift button does. */
	static void giftToOnlyFriend(final ShopActivity shop) throws Exception {
		// click returns the shop, and next returns the gift chooser that the gift button started.
		final ShopGiftListActivity gift = (ShopGiftListActivity) next(click(shop, R.id.shop_detailview_gift_button), 5000);
		final ListView chooser = (ListView) gift.findViewById(R.id.shop_gift_listview);
		waitFor("friends to choose", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one row: the single friend synced by signUpWithFriend.
				return chooser.getCount() == 1;
			}
		});
		chooser.performItemClick(null, 0, 0);
		click(gift, R.id.titlebar_right_btn);
		// Hands the chooser's result back to the shop the way the system would when the chooser
		// finishes.
		returnResult(shop, gift);
		confirm(5000);
		// The gift costs the same 300 ink as a purchase, so 500 becomes 200.
		waitFor("ink after the gift", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return ink(shop).equals("200");
			}
		});
		// The second confirm closes the dialog shown after the gift succeeds.
		confirm(5000);
		// the gift's chat notice comes back to the sender before the test ends (AppHost.App ends the chat connection with the test)
		final Map<?, ?> echoes = ReflectionHelpers.getField(Chatting.getInstance(), "echoTable");
		waitFor("the gift notice sent", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return echoes.isEmpty();
			}
		});
	}

	@Test
	public void giftToAFriend() throws Exception {
		// The friend signs up first so the service knows the number that signUpWithFriend puts in
		// the contacts.
		final Peer ben = Peer.signUp("Ben");
		TabActivity main = signUpWithFriend(ben);
		final ShopActivity shop = openShop(main);
		list(shop).performItemClick(null, 0, 0);
		giftToOnlyFriend(shop);
		waitFor("Ben's gift mail", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// MAIL0000 returns the friend's mail list; the gift shows up as a mail titled with
				// the product name.
				return ben.call("MAIL0000").getJSONArray("mail_list").getJSONObject(0).getString("title").equals("Cat");
			}
		});
	}

	/** Opens the cash tab and taps the first ink package (100 ink). */
	static void buyFirstInkPackage(final ShopActivity shop) throws Exception {
		shop.mScrollTabHeader.layer.getChildAt(3).performClick();
		final LinearLayout cash = (LinearLayout) shop.findViewById(R.id.shop_cash_linearlayout);
		waitFor("ink packages", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return cash.getChildCount() > 0;
			}
		});
		((SetupButtonGroup) cash.getChildAt(0)).getRow(0).performClick();
	}

	/** Buys the first ink package with the billing stand-in set to pay, until the receipt raises the ink to the given amount. */
	private static void buyPaidInk(final ShopActivity shop, final String ink) throws Exception {
		// With payment switched on, the billing flow reports a paid purchase, so the app sends a
		// receipt to the service.
		BillingService.setUserPaysForTest(true);
		try {
			buyFirstInkPackage(shop);
			waitFor("ink after the receipt", 20000, new Callable<Boolean>() {
				public Boolean call() {
					return ink(shop).equals(ink);
				}
			});
			// The receipt dialog reports the 100 ink added.
			assertEquals("100 ink was added.", dialogText(1000));
		} finally {
			BillingService.setUserPaysForTest(false);
		}
	}

	@Test
	public void buyInkThroughBilling() throws Exception {
		final ShopActivity shop = openShop(signUp("Shopper"));
		// Without payment the purchase ends in the buy_04 alert and the balance stays at 500; the
		// paid purchase then gives 500 + 100 = 600.
		buyFirstInkPackage(shop);
		assertEquals(shop.getString(R.string.shop_detail_alert_buy_04), dialogText(20000));
		confirm(1000);
		assertEquals("500", ink(shop));
		buyPaidInk(shop, "600");
	}

	/** A receipt saved after a failed check is sent once, though the user goes to the settings tab and back while its answer is pending. */
	@Test
	public void savedReceiptIsSentOnceWhileItsAnswerIsPending() throws Exception {
		TabActivity main = signUp("Shopper");
		final ShopActivity shop = openShop(main);
		// standin.Service keeps a static map from request code to handler; SHOP0005 is the receipt
		// check wrapped here.
		final Class<?> service = Class.forName("standin.Service");
		final Map<String, Object> codes = ReflectionHelpers.getStaticField(service, "codes");
		final Object check = codes.get("SHOP0005");
		final AtomicInteger sent = new AtomicInteger();
		// The proxy implements the same interfaces as the original handler, so the service calls
		// it in the original's place and each call is counted.
		codes.put("SHOP0005", Proxy.newProxyInstance(check.getClass().getClassLoader(), check.getClass().getInterfaces(), new InvocationHandler() {
			public Object invoke(Object proxy, Method run, Object[] args) throws Throwable {
				if (sent.incrementAndGet() == 1) {
					// The first receipt check fails with the service's own error built by fail,
					// which makes the app save the receipt for a later resend.
					throw (Throwable) ReflectionHelpers.callStaticMethod(service, "fail", ClassParameter.from(String.class, "app.shop.receipt.error"), ClassParameter.from(String.class, "Not confirmed yet."));
				}
				try {
					// Makes the reflective call work even when the original handler's class is not
					// public.
					run.setAccessible(true);
					return run.invoke(check, args);
				} catch (InvocationTargetException e) {
					// Rethrows the handler's own exception, so the service sees the same failure
					// it would get without the proxy.
					throw e.getCause();
				}
			}
		}));
		BillingService.setUserPaysForTest(true);
		try {
			buyFirstInkPackage(shop);
			// The failed check shows the cash-failure dialog.
			assertEquals(shop.getString(R.string.shop_cash_failed_00), dialogText(20000));
			// Cancel: PaymentCheck sends the saved receipt; its answer waits on the main looper while the tabs change.
			ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
			// Switching to settings and back while the answer is pending: if returning to the shop
			// sent the saved receipt again, there would be a third call and 700 ink.
			main.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
			main.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
			waitFor("the receipt's ink", 20000, new Callable<Boolean>() {
				public Boolean call() {
					return new MyInfo(shop).getInk().equals("600");
				}
			});
			// The sleep and settle give any duplicate send time to arrive before the calls are
			// counted.
			Thread.sleep(500);
			settle();
			// Two calls: the failed first check and exactly one resend of the saved receipt.
			assertEquals(2, sent.get());
			assertEquals("600", new MyInfo(shop).getInk());
		} finally {
			BillingService.setUserPaysForTest(false);
			// Puts the original handler back even when an assertion fails, so later tests get the
			// real check.
			codes.put("SHOP0005", check);
		}
	}

	@Test
	public void rewardInAReplyShowsTheInkDialog() throws Exception {
		Activity setup = tab(signUp("Shopper"), 4);
		((SetupButtonGroup) setup.findViewById(R.id.setup_group_00)).getRow(0).performClick();
		// Row 0 of the first settings group opens the profile screen.
		Activity profile = next(setup, 5000);
		// SYST0004 returns another user's recommend code; entering it earns a reward.
		type(profile, R.id.setup_profile_recommend_edit, Peer.signUp("Ben").call("SYST0004").getString("recommend_code"));
		click(profile, R.id.setup_profile_recommend_button);
		// A one-element array lets the anonymous Callable store the dialog it finds.
		final InkDialog[] ink = new InkDialog[1];
		waitFor("the ink dialog", 20000, new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					if (d instanceof InkDialog && d.isShowing()) ink[0] = (InkDialog) d;
				}
				return ink[0] != null;
			}
		});
		ListView rows = (ListView) ink[0].findViewById(R.id.ink_dialog_list);
		// The reward row ends with a new line followed by the 30-ink marker.
		assertTrue(((String) rows.getItemAtPosition(0)).endsWith("\n ※ INK x 30"));
	}

	@Test
	public void reviewRewardShowsItsToast() throws Exception {
		Activity setup = tab(signUp("Reviewer"), 4);
		((SetupButtonGroup) setup.findViewById(R.id.setup_group_03)).getRow(0).performClick();
		Activity notices = next(setup, 5000);
		click(notices, R.id.notification_review_btn);
		// the user reviews in the store and comes back
		Instrumentation in = new Instrumentation();
		// The store visit is replayed: pause, a cancelled result for the intent the review button
		// started, then resume, which is when the reward is checked.
		in.callActivityOnPause(notices);
		shadowOf(notices).receiveResult(shadowOf(notices).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		in.callActivityOnResume(notices);
		waitFor("the review reward", 20000, new Callable<Boolean>() {
			public Boolean call() {
				// 500 starting ink plus the 50-ink review reward gives 550.
				return ShadowToast.getLatestToast() != null && new MyInfo(AppHost.app()).getInk().equals("550");
			}
		});
		assertEquals("Thank you for your review! You got 50 ink.  ※ INK x 50", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}

	@Test
	public void shopAndGiftFromATalk() throws Exception {
		Peer ben = Peer.signUp("Ben");
		TabActivity main = signUpWithFriend(ben);
		final ShopActivity tabShop = openShop(main);
		Activity friends = tab(main, 1);
		ListView rows = (ListView) friends.findViewById(R.id.friend_listview);
		// Row 1 of the friends list is the synced friend, whose profile opens next.
		rows.performItemClick(null, 1, 0);
		// The profile's left button opens the talk with that friend.
		Activity talk = next(click(next(friends, 5000), R.id.profile_left_button), 5000);
		((IKImageTabHeader) talk.findViewById(R.id.input_control_item_tab)).getTabHeader(4).performClick();
		ShopActivity shop = (ShopActivity) next(talk, 5000);
		assertEquals(View.VISIBLE, shop.findViewById(R.id.title_bar).getVisibility());
		click(shop, R.id.titlebar_left_btn);
		// Leaving with the title bar's left button sets RESULT_OK for the talk.
		assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
		// Robolectric does not destroy a finished activity by itself, so the shop is destroyed by
		// hand before the next one is opened.
		new Instrumentation().callActivityOnDestroy(shop);
		// The gift button in the talk opens the shop for gifting, where the buy button is
		// disabled.
		click(talk, R.id.input_control_extra_gift);
		shop = openedShop(next(talk, 5000));
		list(shop).performItemClick(null, 0, 0);
		assertFalse(shop.findViewById(R.id.shop_detailview_buy_button).isEnabled());
		giftToOnlyFriend(shop);
		// After a gift sent from the talk, the shop finishes itself.
		assertTrue(shop.isFinishing());
		new Instrumentation().callActivityOnDestroy(shop);
		assertEquals("Cat", ben.call("MAIL0000").getJSONArray("mail_list").getJSONObject(0).getString("title"));
		tab(main, 3);
		// The gift left 200 ink and the paid package adds 100, giving 300.
		buyPaidInk(tabShop, "300");
		// The receipt dialog must belong to the tab's shop, not to the destroyed shop opened from
		// the talk.
		assertEquals(tabShop, ShadowDialog.getLatestDialog().getOwnerActivity());
	}
}
