/*
 * Drives the friend screens of the app under Robolectric against a running service, with real
 * taps, typing and waits on views. Each test signs up one or more Peer users over HTTP, then signs
 * the app's own user up with a contact list and opens a tab of the main screen. Peers supply the
 * service-side state the screens must reflect: a member's number in the contacts, an account id,
 * or an address book holding the user's number. Checks are made on row counts, dialog texts, the
 * intents the screens start, and stored(), the friend names kept on the device.
 */
package net.welvabex.android.app.friends;

import static net.welvabex.android.app.AppHost.app;
import static net.welvabex.android.app.AppHost.click;
import static net.welvabex.android.app.AppHost.confirm;
import static net.welvabex.android.app.AppHost.dialogText;
import static net.welvabex.android.app.AppHost.next;
import static net.welvabex.android.app.AppHost.type;
import static net.welvabex.android.app.AppHost.waitFor;
import static net.welvabex.android.app.friends.Friends.row;
import static net.welvabex.android.app.friends.Friends.stored;
import static net.welvabex.android.app.friends.Friends.tap;
import static net.welvabex.android.app.friends.Friends.waitForCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.R;
import net.welvabex.android.app.friend.FriendActivity;
import net.welvabex.android.app.friend.FriendManagerActivity;
import net.welvabex.android.app.invite.InviteActivity;
import net.welvabex.android.app.setup.SetupProfileActivity;
import net.welvabex.android.app.talk.TalkActivity;
import net.welvabex.android.app.widget.SwitchButton;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.info.MyInfo;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	/** The friend tab lists the local friends, finds them by Korean initial sounds, and deletes one (a block on the service). */
	@Test
	public void listSearchAndDelete() throws Exception {
		// Both peers sign up first, so their numbers are members of the service when the app's
		// user syncs a contact list holding them.
		Peer minjun = Peer.signUp("김민준"), cat = Peer.signUp("Cat");
		// Friends.signUp takes the user's name, then pairs of contact number and contact name.
		// Peer.dial writes a stored number the way an address book shows it, so 13035550123
		// becomes "+1 303-555-0123". The last argument picks tab 1 of the main screen.
		FriendActivity tab = Friends.tab(Friends.signUp("Ann", Peer.dial(minjun.phone), "김민준", Peer.dial(cat.phone), "Cat"), 1);
		ListView list = tab.findViewById(R.id.friend_listview);
		// Three rows: the two contacts who are members and the user's own row, which the profiles
		// test finds by name in this same list.
		waitForCount(list, 3);
		// The query holds only Hangul initial consonants: 민 starts with ㅁ and 준 with ㅈ, so "ㅁㅈ"
		// matches 김민준 by its last two syllables, and Cat has nothing to match.
		type(tab, R.id.friend_search_bar, "ㅁㅈ");
		waitForCount(list, 2);
		row(list, "김민준");
		// Clearing the query brings back the full list before the row for Cat is looked up.
		type(tab, R.id.friend_search_bar, "");
		// The left title-bar button is clicked before a row's delete and block buttons are tapped;
		// every test here that removes a row keeps this order.
		click(tab, R.id.titlebar_left_btn);
		// Delete is tapped first and block second, with the row looked up again by name for each
		// tap.
		row(list, "Cat").findViewById(R.id.cel_friend_list_delete_btn).performClick();
		row(list, "Cat").findViewById(R.id.cel_friend_list_block_btn).performClick();
		// The block goes to the service, so the dialog is awaited for up to 10 seconds.
		assertEquals("Cat was blocked.", dialogText(10000));
		// Two rows remain: the user's own and the friend that was not blocked.
		waitForCount(list, 2);
		// The blocked peer is gone from the device's storage as well as from the list.
		assertEquals(Arrays.asList("김민준"), stored());
	}

	/** Contacts sync when the tab opens and by hand (one row per friend, named as in the contacts); the two switches. */
	@Test
	public void syncContacts() throws Exception {
		Peer ben = Peer.signUp("Ben");
		// A number no user has yet; it goes into the contacts before anybody signs up with it, so
		// the first sync can match only one member.
		String later = Peer.newPhone();
		FriendActivity tab = Friends.tab(Friends.signUp("Ann", Peer.dial(ben.phone), "Benny", Peer.dial(later), "Cathy"), 1);
		waitForCount((ListView) tab.findViewById(R.id.friend_listview), 2);
		// Friends are stored under their contact name, "Benny", not the nickname the peer signed
		// up with.
		assertEquals(Arrays.asList("Benny"), stored());
		// The second peer signs up with a number already in the contacts, so only a new sync can
		// turn that contact into a friend.
		Peer.signUp("Cat", later);
		// The sync time is read before the manual sync, so the wait below can tell that a newer
		// sync has finished.
		final long synced = new IStatus(app()).getSyncTime();
		FriendManagerActivity manager = (FriendManagerActivity) next(click(tab, R.id.titlebar_right_image_btn), 5000);
		click(manager, R.id.friend_manager_sync_button);
		// Polls the stored sync time until it passes the value read before the click, for up to 10
		// seconds.
		waitFor("the manual sync", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return new IStatus(app()).getSyncTime() > synced;
			}
		});
		// The new friend is stored as "Cathy", its contact name, not "Cat".
		assertEquals(Arrays.asList("Benny", "Cathy"), stored());
		// The first switch turns automatic sync off, and the stored value is read right after the
		// slide with no wait.
		Friends.slide((SwitchButton) manager.findViewById(R.id.friend_manager_auto_friend));
		assertEquals(false, new IStatus(app()).getAutoSync());
		Friends.slide((SwitchButton) manager.findViewById(R.id.friend_manager_account_permit_view));
		// The permit switch is saved through the service, so the user's id-finding value is polled
		// until it reads "0"; the switch must then still sit at position 0.
		waitFor("SYST0005", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return "0".equals(new MyInfo(app()).getIdFinding());
			}
		});
		assertEquals(0, ((SwitchButton) manager.findViewById(R.id.friend_manager_account_permit_view)).getPosition());
	}

	/** Find a user by account id in the friend manager and add them. */
	@Test
	public void findByIdAndAdd() throws Exception {
		Peer ben = Peer.signUp("Ben"), cat = Peer.signUp("Cat");
		// The peer sets an account id with its own session. The id embeds the peer's random phone
		// number, so it is new in each run.
		ben.call("SYST0005", "account", "ben" + ben.phone + "@example.com");
		FriendActivity tab = Friends.tab(Friends.signUp("Ann", Peer.dial(cat.phone), "Cat"), 1);
		// Two rows: the user's own and Cat. Ben is not in the contacts, so only the account search
		// can add him.
		waitForCount((ListView) tab.findViewById(R.id.friend_listview), 2);
		// The first row of the manager's first group opens the account search screen.
		FriendManagerActivity manager = (FriendManagerActivity) next(click(tab, R.id.titlebar_right_image_btn), 5000);
		((ViewGroup) manager.findViewById(R.id.friend_manager_group_00)).getChildAt(0).performClick();
		final Activity search = next(manager, 5000);
		type(search, R.id.friend_account_search_edit, "ben" + ben.phone + "@example.com");
		// The right title-bar button is clicked twice: the first click searches and shows a
		// preview of the user found, the second adds that user.
		click(search, R.id.titlebar_right_btn);
		// The preview layout becomes visible only after the service answers, so it is polled.
		waitFor("the preview", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return search.findViewById(R.id.friend_account_addition_layout).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Ben", ((TextView) search.findViewById(R.id.friend_account_addition_name)).getText().toString());
		click(search, R.id.titlebar_right_btn);
		assertEquals("Ben is now your friend.", dialogText(10000));
		confirm(1000);
		// Confirming the dialog closes the search screen.
		assertTrue(search.isFinishing());
		assertEquals(Arrays.asList("Ben", "Cat"), stored());
	}

	/** A deleted friend shows in the blocked list of the friend manager and is unblocked there. */
	@Test
	public void blockedListAndUnblock() throws Exception {
		Peer ben = Peer.signUp("Ben");
		FriendActivity tab = Friends.tab(Friends.signUp("Ann", Peer.dial(ben.phone), "Ben"), 1);
		ListView list = tab.findViewById(R.id.friend_listview);
		waitForCount(list, 2);
		// Same order as in listSearchAndDelete: the title-bar button, then delete and block on the
		// row.
		click(tab, R.id.titlebar_left_btn);
		row(list, "Ben").findViewById(R.id.cel_friend_list_delete_btn).performClick();
		row(list, "Ben").findViewById(R.id.cel_friend_list_block_btn).performClick();
		// The block dialog is only confirmed here; listSearchAndDelete checks its text.
		confirm(10000);
		// Below, the first row of the manager's third group opens the blocked list.
		FriendManagerActivity manager = (FriendManagerActivity) next(click(tab, R.id.titlebar_right_image_btn), 5000);
		((ViewGroup) manager.findViewById(R.id.friend_manager_group_02)).getChildAt(0).performClick();
		final Activity blocked = next(manager, 5000);
		ListView blockedList = blocked.findViewById(R.id.friend_block_list);
		waitForCount(blockedList, 1);
		AppHost.settle();
		// Unblocking is one tap on the row with no dialog, and it takes the row off the blocked
		// list.
		blockedList.getChildAt(0).findViewById(R.id.cel_friend_block_btn).performClick();
		waitForCount(blockedList, 0);
		// With no rows left, the screen shows its empty-list view.
		assertEquals(View.VISIBLE, blocked.findViewById(R.id.friend_block_list_nolist).getVisibility());
		// Unblocking brings the peer back among the stored friends.
		assertEquals(Arrays.asList("Ben"), stored());
	}

	/** Invite a phone contact (one row per number) by SMS with the download link and my recommend code. */
	@Test
	@Config(shadows = PostedQueryHandler.class)
	public void inviteByMessage() throws Exception {
		Peer ben = Peer.signUp("Ben");
		// The two Nora entries differ only in how the number is written; either way its digits are
		// 5550100, the address the SMS must go to.
		FriendActivity tab = Friends.tab(Friends.signUp("Ann", Peer.dial(ben.phone), "Ben", "555-0100", "Nora", "555 0100", "Nora home"), 1);
		waitForCount((ListView) tab.findViewById(R.id.friend_listview), 2);
		// The first row of the manager's second group opens the invite screen.
		FriendManagerActivity manager = (FriendManagerActivity) next(click(tab, R.id.titlebar_right_image_btn), 5000);
		((ViewGroup) manager.findViewById(R.id.friend_manager_group_01)).getChildAt(0).performClick();
		Activity invite = next(manager, 5000);
		ListView list = invite.findViewById(R.id.friend_invite_list);
		// PostedQueryHandler, set for this test only through @Config, hands contact query results
		// to the main looper later instead of inside startQuery. The rows therefore appear only
		// after the calling code returns, and the count must be awaited.
		waitForCount(list, 2);
		AppHost.settle();
		// Clicks position 1, the second row, passing that row's own view and 1 as its id.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The typed text starts with a space; that is the single space the body check expects
		// after the closing bracket.
		type(invite, R.id.friend_invite_send_message_edit, " Join me!");
		click(invite, R.id.titlebar_right_btn);
		Intent sms = shadowOf(invite).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// Only digits reach the address, so either way of writing the number gives smsto:5550100.
		assertEquals("smsto:5550100", sms.getDataString());
		String body = sms.getStringExtra("sms_body");
		// The body must hold the download address and end with the recommend code in brackets plus
		// the typed text, e.g. "... [ABC123] Join me!" for a code ABC123. The body itself is the
		// failure message.
		assertTrue(body, body.contains(new IStatus(app()).getDownloadUrl()) && body.endsWith("[" + new MyInfo(app()).getRecommendCode() + "] Join me!"));
	}

	/** The recommended tab lists users who have me in their contacts; one is added, one hidden. */
	@Test
	public void recommended() throws Exception {
		Peer ben = Peer.signUp("Ben"), cat = Peer.signUp("Cat");
		Activity main = Friends.signUp("Ann", Peer.dial(ben.phone), "Ben");
		// The user's phone keyword as the app stores it is what each peer puts into its address
		// book.
		String me = new MyInfo(app()).getPhoneKeyword();
		// knows() syncs the peer's address book holding that number, so the service has a user who
		// knows the app's user.
		ben.knows(me);
		cat.knows(me);
		Activity tab = Friends.tab(main, 2);
		ListView list = tab.findViewById(R.id.recommend_listview);
		// Three rows with two recommended peers. The count is expected to drop to 2 after an add
		// and to 1 after a hide, with the empty-list view shown at one row.
		waitForCount(list, 3);
		// Adding takes the peer off the recommend list and stores it as a friend.
		row(list, "Ben").findViewById(R.id.cel_recommend_list_add_btn).performClick();
		waitForCount(list, 2);
		assertEquals(Arrays.asList("Ben"), stored());
		click(tab, R.id.titlebar_left_btn);
		// Hiding uses the same title-bar, delete, block order as the friend list.
		row(list, "Cat").findViewById(R.id.cel_recommend_list_delete_btn).performClick();
		row(list, "Cat").findViewById(R.id.cel_recommend_list_block_btn).performClick();
		waitForCount(list, 1);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.recommend_list_nolist).getVisibility());
		// The hidden peer is not stored as a friend.
		assertEquals(Arrays.asList("Ben"), stored());
	}

	/** A row opens the profile popup: mine leads to my profile settings, a friend's to a talk or a call. */
	@Test
	public void profiles() throws Exception {
		Peer ben = Peer.signUp("Ben");
		FriendActivity tab = Friends.tab(Friends.signUp("Ann", Peer.dial(ben.phone), "Benny"), 1);
		ListView list = tab.findViewById(R.id.friend_listview);
		waitForCount(list, 2);
		// The user's own row opens the same profile popup that a friend's row opens.
		tap(list, row(list, "Ann"));
		Activity profile = next(tab, 5000);
		assertEquals("Ann", ((TextView) profile.findViewById(R.id.profile_name_text)).getText().toString());
		// On the user's own popup, the left button leads to profile settings.
		click(profile, R.id.profile_left_button);
		assertEquals(SetupProfileActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		// The popup is opened again before each button, because each button click here starts
		// another activity from it.
		tap(list, row(list, "Benny"));
		profile = next(tab, 5000);
		click(profile, R.id.profile_right_button);
		Intent call = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call number is "+" followed by the stored number with its country code: 13035550123
		// gives "tel:+13035550123".
		assertEquals("tel:+" + ben.phone, call.getDataString());
		tap(list, row(list, "Benny"));
		profile = next(tab, 5000);
		click(profile, R.id.profile_left_button);
		Intent talk = shadowOf(profile).getNextStartedActivity();
		assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
		// The talk is started with the user's id first and the friend's id second.
		assertEquals(Arrays.asList(new MyInfo(app()).getUserId(), ben.userId), talk.getStringArrayListExtra("user_id"));
	}

	/** Text shared from another app starts a new talk with the friends picked. */
	@Test
	public void shareIntoANewTalk() throws Exception {
		Peer ben = Peer.signUp("Ben");
		FriendActivity tab = Friends.tab(Friends.signUp("Ann", Peer.dial(ben.phone), "Ben"), 1);
		waitForCount((ListView) tab.findViewById(R.id.friend_listview), 2);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this");
		// The package manager finds the app's activity for shared plain text, using the same
		// intent and taking the first match; that activity is then set as the explicit target.
		share.setClassName(app(), app().getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name);
		Activity invite = AppHost.start(share);
		// Shared text opens the invite screen.
		assertEquals(InviteActivity.class, invite.getClass());
		ListView list = invite.findViewById(R.id.invite_listview);
		// One row: unlike on the friend tab, the user's own row is not offered as a pick here.
		waitForCount(list, 1);
		tap(list, row(list, "Ben"));
		click(invite, R.id.titlebar_right_btn);
		Intent talk = shadowOf(invite).getNextStartedActivity();
		assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
		// A new talk carries a topic id of at least one character.
		assertTrue(talk.getStringExtra("topic_id").length() > 0);
		assertEquals(Arrays.asList(new MyInfo(app()).getUserId(), ben.userId), talk.getStringArrayListExtra("user_id"));
	}

	/** Account search adds nobody when the id is already a friend's or nobody's: a dialog, and the search form stays. */
	@Test
	public void accountSearchOfAFriendOrAnUnknownId() throws Exception {
		Peer ben = Peer.signUp("Ben");
		// Same account setup as findByIdAndAdd, but here the peer is already a friend through the
		// contacts.
		ben.call("SYST0005", "account", "ben" + ben.phone + "@example.com");
		FriendActivity tab = Friends.tab(Friends.signUp("Ann", Peer.dial(ben.phone), "Ben"), 1);
		waitForCount((ListView) tab.findViewById(R.id.friend_listview), 2);
		FriendManagerActivity manager = (FriendManagerActivity) next(click(tab, R.id.titlebar_right_image_btn), 5000);
		((ViewGroup) manager.findViewById(R.id.friend_manager_group_00)).getChildAt(0).performClick();
		Activity search = next(manager, 5000);
		type(search, R.id.friend_account_search_edit, "ben" + ben.phone + "@example.com");
		click(search, R.id.titlebar_right_btn);
		// An existing friend's id brings the string-resource message instead of a preview.
		assertEquals(search.getString(R.string.friend_search_alert_already_friend), dialogText(10000));
		confirm(1000);
		type(search, R.id.friend_account_search_edit, "nobody@example.com");
		click(search, R.id.titlebar_right_btn);
		// An unknown id gets the service's not-found message.
		assertEquals("No user with this ID was found.", dialogText(10000));
		confirm(1000);
		// Neither search shows the preview with its add button.
		assertEquals(View.GONE, search.findViewById(R.id.friend_account_addition_layout).getVisibility());
		// Storage still holds only the friend from the contacts.
		assertEquals(Arrays.asList("Ben"), stored());
	}
}
