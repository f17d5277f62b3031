/*
 * Exercises the account rows of the settings tab against the service, whose in-memory state
 * (outbox and users in standin.State) the tests read directly. Before each test, a new user signs
 * up with a number of its own and the settings tab is opened. row() then taps a hub row and
 * returns the screen it starts. Mails and SMS the service would send are taken from that state, so
 * a confirmation link or code travels from the outbox to the screen inside the test. ok() is the
 * shared step for every service reply shown in a dialog.
 */
package net.welvabex.android.app.settings;

import static net.welvabex.android.app.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.TabActivity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welvabex.android.app.R;
import net.welvabex.android.app.intro.LoginActivity;
import net.welvabex.android.app.intro.StartActivity;
import net.welvabex.android.app.setup.SetupActivity;
import net.welvabex.android.app.widget.SetupButtonGroup;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.util.StringUtil;

/** From the settings tab: e-mail account, password, phone number, log out and withdraw, feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
	/**
	 * Shared by all tests in the class, so each sign-up gets its own number: 3125558100, then
	 * 3125558101, and so on.
	 */
	static int phone = 100;
	/**
	 * Time limit in milliseconds for waits that include a service round trip.
	 */
	static final long WAIT = 20000;

	String number;
	SetupActivity hub;

	@Before
	public void openSettingsTab() throws Exception {
		// The number is built before the counter moves, e.g. "3125558" + 100.
		number = "3125558" + (phone++);
		TabActivity main = (TabActivity) signUp(number, "Tester");
		// The tab at index 4 is opened by clicking its tab view; the hub is the activity that tab
		// hosts.
		main.getTabWidget().getChildTabViewAt(4).performClick();
		settle();
		hub = (SetupActivity) main.getCurrentActivity();
	}

	/** Taps a row of a hub group and opens the screen it starts. */
	Activity row(int group, int row) throws Exception {
		((SetupButtonGroup) hub.findViewById(group)).getRow(row).performClick();
		// The started screen is awaited for up to 5 seconds.
		return next(hub, 5000);
	}

	/** Waits for a message dialog, checks its text and taps OK. */
	static void ok(String text) throws Exception {
		String shown = dialogText(WAIT);
		// Uses contains, not equals, so a keyword of the message is enough; the shown text becomes
		// the failure message.
		assertTrue(shown, shown.contains(text));
		confirm(WAIT);
	}

	static String lastMail(String to) {
		// Scans from the newest entry backward, so the latest mail to an address wins when several
		// were sent.
		for (int i = standin.State.outbox.size() - 1; i >= 0; i--) {
			// The space after the address stops a mail to a longer address that begins with it
			// from matching.
			if (standin.State.outbox.get(i).startsWith("MAIL " + to + " ")) return standin.State.outbox.get(i);
		}
		throw new AssertionError("no mail to " + to);
	}

	/**
	 * Returns the first user whose field equals the value, or null when none does.
	 */
	static standin.State.User user(String key, String value) {
		for (standin.State.User u : standin.State.users.values()) {
			if (u.get(key).equals(value)) return u;
		}
		return null;
	}

	/** Account row, as a phone-only user: log-in screen, create account. */
	String createAccount(String password) throws Exception {
		String mail = "t" + number + "@example.com";
		// For a phone-only user, the account row opens the log-in screen, and its create-account
		// button starts the form.
		Activity create = next(click(row(R.id.setup_group_01, 1), R.id.login_create_account_btn), 5000);
		type(create, R.id.setup_create_account_edit, mail);
		type(create, R.id.setup_create_pwd00_edit, password);
		type(create, R.id.setup_create_pwd01_edit, password);
		click(create, R.id.setup_create_account_btn);
		ok("was created");
		return mail;
	}

	Activity emailScreen() throws Exception {
		// The e-mail screen loads its state from the service; the cert button showing marks that
		// the state has arrived.
		final Activity email = row(R.id.setup_group_01, 1);
		waitFor("the e-mail state", WAIT, new Callable<Boolean>() {
			public Boolean call() {
				return email.findViewById(R.id.setup_email_cert_button).isShown();
			}
		});
		return email;
	}

	/** Create an e-mail account, verify it with the mailed link, change it (a taken address first, which leaves the form open). */
	@Test
	public void emailAccountIsCreatedVerifiedAndChanged() throws Exception {
		String mail = createAccount("secret123");
		assertEquals(mail, new MyInfo(hub).getAccount());
		click(emailScreen(), R.id.setup_email_cert_button);
		ok("confirmation mail");
		// The regex keeps the last http link on the mail's line, up to whitespace. Fetching it
		// with an HTTP 200 verifies the address.
		HttpURLConnection link = (HttpURLConnection) new URL(lastMail(mail).replaceAll(".*(http\\S+).*", "$1")).openConnection();
		assertEquals(200, link.getResponseCode());
		Activity email = emailScreen();
		// Reopening the screen shows the completion text on the cert button.
		assertEquals(hub.getString(R.string.setup_email_button_completion), ((Button) email.findViewById(R.id.setup_email_cert_button)).getText());

		Activity change = next(click(email, R.id.setup_email_account_change_btn), 5000);
		type(change, R.id.setup_email_change_edit0, "mina@example.com");
		type(change, R.id.setup_email_change_edit1, "mina@example.com");
		click(change, R.id.setup_email_change_button);
		ok(hub.getString(R.string.step04_alert_duplication_error));
		assertFalse(change.isFinishing());
		type(change, R.id.setup_email_change_edit0, "new" + mail);
		type(change, R.id.setup_email_change_edit1, "new" + mail);
		click(change, R.id.setup_email_change_button);
		// A successful change brings two dialogs: the change reply, then the one about the
		// confirmation mail.
		ok(hub.getString(R.string.setup_email_change_alert_response));
		ok("confirmation mail");
		assertTrue(change.isFinishing() && email.isFinishing() && !hub.isFinishing());
		assertEquals("new" + mail, new MyInfo(hub).getAccount());
		// lastMail throws if nothing went to the new address, so this line checks that a mail was
		// sent there.
		lastMail("new" + mail);
	}

	/** A taken address is refused with the service's message. */
	@Test
	public void takenEmailIsRefused() throws Exception {
		Activity create = next(click(row(R.id.setup_group_01, 1), R.id.login_create_account_btn), 5000);
		type(create, R.id.setup_create_account_edit, "mina@example.com");
		type(create, R.id.setup_create_pwd00_edit, "secret123");
		type(create, R.id.setup_create_pwd01_edit, "secret123");
		click(create, R.id.setup_create_account_btn);
		ok("already in use");
		// A refused creation leaves the account empty.
		assertEquals("", new MyInfo(hub).getAccount());
	}

	/** Change the password with the code mailed to the account. */
	@Test
	public void passwordIsChangedWithTheMailedCode() throws Exception {
		String mail = createAccount("secret123");
		Activity pwd = next(click(emailScreen(), R.id.setup_email_pwd_change_btn), 5000);
		click(pwd, R.id.setup_pwd_cert_button);
		ok("verification code was sent");
		Activity change = next(pwd, 5000);
		// The code is the run of digits after "code is" in the latest mail.
		type(change, R.id.setup_pwd_change_cert_edit, lastMail(mail).replaceAll(".*code is (\\d+).*", "$1"));
		type(change, R.id.setup_password_new_edit, "better456");
		type(change, R.id.setup_password_confirm_edit, "better456");
		click(change, R.id.setup_password_new_button);
		ok("saved");
		// The service keeps the MD5 of the password, so the new password is compared in that form.
		assertEquals(StringUtil.makeMd5String("better456"), user("account", mail).get("password"));
	}

	/** Change the phone number; the code arrives by SMS. */
	@Test
	public void phoneNumberIsChangedWithTheSmsCode() throws Exception {
		Activity change = row(R.id.setup_group_01, 3);
		// The number is typed with a leading 0 and an extra digit, e.g. 031255581009 for
		// 3125558100, and the saved keyword must read 131255581009.
		type(change, R.id.find_phone_account_phone_edit, "0" + number + "9");
		click(change, R.id.find_phone_account_request_certification_btn);
		// The first dialog is confirmed without checking its text.
		confirm(WAIT);
		// The SMS the service sent to the new number is handed to the app as a received message.
		receiveSms("+15550100", lastSms(number + "9"));
		ok("saved");
		assertEquals("1" + number + "9", new MyInfo(hub).getPhoneKeyword());
		assertNotNull(user("phone_keyword", "1" + number + "9"));
	}

	/** Log out opens the log-in screen, and the next launch does not log in. */
	@Test
	public void logOutEndsTheSession() throws Exception {
		Activity logout = row(R.id.setup_group_03, 4);
		click(logout, R.id.logout_logout_btn);
		ok(hub.getString(R.string.logout_caution_message));
		assertEquals(LoginActivity.class, next(logout, WAIT).getClass());
		assertTrue(hub.isFinishing());
		// A fresh launch lands on the start screen, which shows the session is gone.
		assertEquals(StartActivity.class, next(launch(), WAIT).getClass());
	}

	/** Withdraw with a reason; the account can no longer log in. */
	@Test
	public void withdrawnAccountCannotLogIn() throws Exception {
		String mail = createAccount("secret123");
		Activity withdraw = next(click(row(R.id.setup_group_03, 4), R.id.logout_withdrawal_btn), 5000);
		final RadioGroup reasons = (RadioGroup) withdraw.findViewById(R.id.withdrawal_reason_group);
		// The reasons come from the service and are added as radio buttons, so the test waits for
		// the first one.
		waitFor("the reasons", WAIT, new Callable<Boolean>() {
			public Boolean call() {
				return reasons.getChildCount() > 0;
			}
		});
		((RadioButton) reasons.getChildAt(2)).setChecked(true);
		// The third reason is checked, then the last child of the reasons' parent layout is tapped
		// to submit.
		ViewGroup screen = (ViewGroup) reasons.getParent();
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		ok("deleted");
		Activity login = next(withdraw, WAIT);
		type(login, R.id.login_id_edit, mail);
		type(login, R.id.login_pw_edit, "secret123");
		click(login, R.id.login_login_btn);
		// The withdrawn account's credentials are refused.
		ok("incorrect");
	}

	/** Feedback with a category picked from the service's list. */
	@Test
	public void feedbackIsSentWithItsCategory() throws Exception {
		Activity to = row(R.id.setup_group_03, 2);
		final TextView category = (TextView) to.findViewById(R.id.to_toontalk_category_button);
		// The category label is filled from the service's list; empty text means the list has not
		// arrived.
		waitFor("the categories", WAIT, new Callable<Boolean>() {
			public Boolean call() {
				return category.getText().length() > 0;
			}
		});
		Activity list = next(click(to, R.id.to_toontalk_category_button), 5000);
		((SetupButtonGroup) list.findViewById(R.id.to_toontalcategory_group_00)).getRow(1).performClick();
		// Robolectric does not return the list's result to its caller by itself, so the test
		// passes it on with receiveResult.
		shadowOf(to).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("Error report", category.getText().toString());
		type(to, R.id.to_toontalk_contents_edit, "Feedback from " + number);
		click(to, R.id.to_toontalk_agree_check);
		click(to, R.id.to_toontalk_send_btn);
		ok("Thank you");
		// The feedback screen closes after the thank-you dialog.
		assertTrue(to.isFinishing());
	}
}
