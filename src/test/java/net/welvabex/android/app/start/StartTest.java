/*
 * Robolectric tests take the app from the launcher through its start screens against the running
 * standin service: launching, signing up by phone, logging in with account, password and phone
 * verification, finding an account or password, resetting after an invalid session, the
 * minimum-version gate and the country picker. Each test first makes sure the servers are up. The
 * login, verifyPhone and main helpers chain the common steps, and main also asserts that the flow
 * reached the main tabs. Assertions read both the app's stored state (Base session, MyInfo,
 * IStatus) and the service's own state in standin.State, including its users and sent-mail outbox.
 */
package net.welvabex.android.app.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.NoticeActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.app.intro.FindAccountActivity;
import net.welvabex.android.app.intro.LoginActivity;
import net.welvabex.android.app.intro.PhoneVerifyActivity;
import net.welvabex.android.app.intro.ResetActivity;
import net.welvabex.android.app.intro.SingupStep3Activity;
import net.welvabex.android.app.intro.StartActivity;
import net.welvabex.android.app.intro.VerifyActivity;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.info.MyInfo;

/** From the launcher through the start screens and the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void servers() {
		// Runs before each test, so every test finds the service reachable.
		standin.Servers.ensureRunning();
	}

	/** Launcher, gate, start screen, log-in screen. */
	private static Activity login() throws Exception {
		// launch returns the gate screen; next waits for the start screen, and its question button
		// leads to the log-in screen.
		Activity start = AppHost.next(AppHost.launch(), 20000);
		return AppHost.next(AppHost.click(start, R.id.start_question_btn), 5000);
	}

	/** The start-up notices (stand-in popups) closed: the main tabs. */
	private static Activity main(Activity front) throws Exception {
		// The notices screen appears only when the service has start-up notices; closing all of
		// them must lead to the main tabs.
		if (front instanceof NoticeActivity) {
			front = AppHost.next(AppHost.click(front, R.id.popup_notice_close_all_btn), 5000);
		}
		assertEquals(ToontalkMain.class, front.getClass());
		return front;
	}

	/** Phone verification screen: request the code, the SMS arrives. */
	private static void verifyPhone(Activity verify, String phone) throws Exception {
		verifyPhone(verify, phone, phone);
	}

	/** As verifyPhone, with the phone field changed to typed before the SMS sent to phone arrives. */
	private static void verifyPhone(Activity verify, String phone, String typed) throws Exception {
		// The code is requested for phone, the field is then overwritten with typed, and only
		// afterwards does the SMS last sent to phone arrive; when the two match, this is an
		// ordinary verification.
		AppHost.type(verify, R.id.find_phone_account_phone_edit, phone);
		AppHost.click(verify, R.id.find_phone_account_request_certification_btn);
		AppHost.confirm(20000);
		AppHost.type(verify, R.id.find_phone_account_phone_edit, typed);
		AppHost.receiveSms("+15550100", AppHost.lastSms(phone));
	}

	/** Joon logs in with his account and password; returns the phone verification screen. */
	private static Activity logInAsJoon() throws Exception {
		Activity login = login();
		AppHost.type(login, R.id.login_id_edit, "joon@example.com");
		AppHost.type(login, R.id.login_pw_edit, "joon1234");
		// Waits up to 20000 ms because logging in goes through the service.
		return AppHost.next(AppHost.click(login, R.id.login_login_btn), 20000);
	}

	@Test
	public void launchAfterSignUpLogsInAgainToTheMainTabs() throws Exception {
		Activity first = AppHost.signUp("2025550172", "Ari");
		// The session is saved so the relaunch can be shown to have logged in again, giving a
		// different session.
		String session = Base.getSession();
		// A fresh sign-up has resource version "2".
		assertEquals("2", new IStatus(first).getResourceVersion());
		main(AppHost.next(AppHost.launch(), 20000));
		assertNotEquals(session, Base.getSession());
		assertEquals("Ari", new MyInfo(first).getName());
	}

	@Test
	public void launchBelowTheMinimumVersionOpensTheSecureUpdateLink() throws Exception {
		Activity gate;
		// A minimum version above the app's makes the gate ask for an update; the values are
		// restored before any assertion runs, so a failure cannot leave the raised minimum for
		// later tests.
		standin.State.config.put("minimum_version", "1.1.0");
		standin.State.config.put("download_url", "https://store.example/apps/net.welvabex.android.app");
		try {
			gate = AppHost.launch();
			AppHost.confirm(20000);
		} finally {
			standin.State.config.put("minimum_version", "1.0.0");
			standin.State.config.put("download_url", "http://store.example/apps/net.welvabex.android.app");
		}
		// The confirmed update prompt starts an ACTION_VIEW intent carrying the secure download
		// URL that was configured at launch.
		Intent store = shadowOf(gate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://store.example/apps/net.welvabex.android.app", store.getDataString());
	}

	@Test
	public void signUpByPhoneEndsOnTheMainTabsWithTheNewUser() throws Exception {
		Activity main = AppHost.signUp("2025550171", "Hana");
		assertEquals(ToontalkMain.class, main.getClass());
		// The service keys users by the id the app stored; phone_keyword is the typed digits with
		// a leading 1.
		standin.State.User user = standin.State.users.get(new MyInfo(main).getUserId());
		assertEquals("Hana", user.get("name"));
		assertEquals("12025550171", user.get("phone_keyword"));
	}

	@Test
	public void signUpTakesTheReRequestedCodeAfterStep2IsRecreated() throws Exception {
		Activity start = AppHost.next(AppHost.launch(), 20000);
		Activity step1 = AppHost.next(AppHost.click(start, R.id.start_new_btn), 5000);
		AppHost.type(step1, R.id.step01_phone_edit, "2025550174");
		AppHost.click(step1, R.id.step01_request_certification_btn);
		AppHost.confirm(20000);
		Activity step2 = AppHost.next(step1, 5000);
		AppHost.click(step2, R.id.step02_re_request_btn);
		AppHost.confirm(20000);
		// Recreating step 2 after the re-request checks that the new instance still accepts the
		// SMS carrying the latest code.
		step2.recreate();
		AppHost.settle();
		AppHost.receiveSms("+15550100", AppHost.lastSms("2025550174"));
		assertEquals(SingupStep3Activity.class, AppHost.next(step2, 20000).getClass());
	}

	@Test
	public void logInWithAccountPasswordAndPhoneEndsOnTheMainTabs() throws Exception {
		Activity verify = logInAsJoon();
		verifyPhone(verify, "2025550142");
		main(AppHost.next(verify, 20000));
		// The log-in attaches the seeded account u1002 to this app.
		assertEquals("u1002", new MyInfo(verify).getUserId());
		assertEquals("Joon", new MyInfo(verify).getName());
	}

	@Test
	public void logInBindsTheVerifiedPhoneNotOneTypedAfterTheCodeRequest() throws Exception {
		Activity verify = logInAsJoon();
		// The code is requested for one number and the field is changed afterwards; the service
		// must bind the requested number.
		verifyPhone(verify, "2025550142", "2025550199");
		Activity next = AppHost.next(verify, 20000);
		assertEquals("12025550142", standin.State.users.get("u1002").get("phone_keyword"));
		main(next);
	}

	@Test
	public void findAccountByPhoneOrByEmail() throws Exception {
		Activity find = AppHost.next(AppHost.click(login(), R.id.login_find_account_btn), 5000);
		assertEquals(FindAccountActivity.class, find.getClass());
		verifyPhone(find, "2025550142");
		// The phone path shows the account found for the verified number, then returns to the
		// log-in screen.
		assertTrue(AppHost.dialogText(20000).contains("joon@example.com"));
		AppHost.confirm(1000);
		assertEquals(LoginActivity.class, AppHost.next(find, 5000).getClass());

		((ViewGroup) find.findViewById(R.id.findaccount_tabheader)).getChildAt(1).performClick();
		AppHost.type(find, R.id.find_email_account_edit, "mina@example.com");
		AppHost.click(find, R.id.find_email_account_ok_btn);
		assertEquals("We sent your account to mina@example.com.", AppHost.dialogText(20000));
		assertTrue(last(standin.State.outbox).startsWith("MAIL mina@example.com Your account is mina@example.com"));
	}

	@Test
	public void findAccountByPhoneDoesNotRevealTheAccountOfANumberTypedAfterTheCodeRequest() throws Exception {
		Activity find = AppHost.next(AppHost.click(login(), R.id.login_find_account_btn), 5000);
		// The code is requested for a number without an account and the field is then changed to a
		// known one; the known account must not appear in the dialog.
		verifyPhone(find, "2025550198", "2025550142");
		String shown = AppHost.dialogText(20000);
		assertFalse(shown, shown.contains("joon@example.com"));
	}

	@Test
	public void findPasswordByEmailMailsOneThatLogsIn() throws Exception {
		Activity login = login();
		Activity find = AppHost.next(AppHost.click(login, R.id.login_find_pw_btn), 5000);
		AppHost.type(find, R.id.find_pw_email_edit, "dami@example.com");
		AppHost.click(find, R.id.find_pw_email_btn);
		AppHost.confirm(20000);
		assertTrue(find.isFinishing());
		String mail = last(standin.State.outbox);
		// Takes the word between "temporary password is" and the following period; reaching
		// PhoneVerifyActivity with it proves the service accepted that password.
		String password = mail.replaceAll(".*temporary password is (\\w+)\\..*", "$1");
		AppHost.type(login, R.id.login_id_edit, "dami@example.com");
		AppHost.type(login, R.id.login_pw_edit, password);
		assertEquals(PhoneVerifyActivity.class, AppHost.next(AppHost.click(login, R.id.login_login_btn), 20000).getClass());
	}

	@Test
	public void findPasswordForUnknownAddressesShowsEachServerMessage() throws Exception {
		Activity find = AppHost.next(AppHost.click(login(), R.id.login_find_pw_btn), 5000);
		AppHost.type(find, R.id.find_pw_email_edit, "nobody@example.com");
		AppHost.click(find, R.id.find_pw_email_btn);
		// Each unknown address appears in its own message, which shows that the dialog text comes
		// from the server's reply.
		assertEquals("No account uses the e-mail address nobody@example.com.", AppHost.dialogText(20000));
		AppHost.confirm(1000);
		AppHost.type(find, R.id.find_pw_email_edit, "noone@example.com");
		AppHost.click(find, R.id.find_pw_email_btn);
		assertEquals("No account uses the e-mail address noone@example.com.", AppHost.dialogText(20000));
	}

	@Test
	public void invalidSessionClearsTheAppAndGoesThroughTheResetScreenToTheStartScreen() throws Exception {
		Activity main = AppHost.signUp("2025550173", "Bora");
		// Removing the user from the service invalidates the saved session, so the next launch
		// must clear the session, user id and auto-login.
		standin.State.users.remove(new MyInfo(main).getUserId());
		Activity reset = AppHost.next(AppHost.launch(), 20000);
		assertEquals(ResetActivity.class, reset.getClass());
		assertEquals("", Base.getSession());
		assertEquals("", new MyInfo(reset).getUserId());
		assertFalse(new IStatus(reset).getAutoLogin());
		AppHost.click(reset, R.id.reset_btn);
		AppHost.confirm(5000);
		assertEquals(StartActivity.class, AppHost.next(reset, 5000).getClass());
	}

	@Test
	public void countryPickerListsMajorCountriesThenAllByNameAndReturnsTheChoice() throws Exception {
		Activity start = AppHost.next(AppHost.launch(), 20000);
		Activity step1 = AppHost.next(AppHost.click(start, R.id.start_new_btn), 5000);
		int rows = 0;
		for (int open = 0; open < 2; open++) {
			Activity picker = AppHost.next(AppHost.click(step1, R.id.step01_country_number_btn), 5000);
			ListView list = (ListView) picker.findViewById(R.id.country_number_list);
			// Both openings must show the same number of rows.
			assertTrue(rows == 0 || rows == list.getCount());
			rows = list.getCount();
			// Rows 0-9 are the major countries, starting with +1 and ending with +82.
			assertEquals("+1", code(list, 0));
			assertEquals("+82", code(list, 9));
			// Only row 0 (start of the major countries) and row 10 (first group of the full list)
			// show a group header; rows 10-12 share a letter, so 11 and 12 must not.
			for (int i = 0; i <= 12; i++) { // rows 10-12 Afghanistan, Åland Islands, Albania: one A group
				View header = list.getAdapter().getView(i, null, list).findViewById(R.id.cell_country_code_header);
				assertEquals("header at row " + i, i == 0 || i == 10, header.getVisibility() == View.VISIBLE);
			}
			// The name order is checked from row 11, so the step from the major rows into the full
			// list is not compared; names are compared upper-cased with the default Collator.
			for (int i = 11; i < rows; i++) {
				assertTrue(java.text.Collator.getInstance().compare(name(list, i - 1).toUpperCase(), name(list, i).toUpperCase()) <= 0);
				if (name(list, i).equals("Dominican Republic")) {
					// A country sharing the +1 prefix carries the combined code "+1+809".
					assertEquals("+1+809", code(list, i));
				}
			}
			if (open == 1) {
				// The second opening picks row 9 and sends the choice back; the first one is
				// simply finished.
				list.performItemClick(null, 9, 9);
				AppHost.returnResult(step1, picker);
			} else {
				picker.finish();
			}
		}
		// The chosen code is kept in the button's tag and the country name in its text.
		assertEquals("+82", ((TextView) step1.findViewById(R.id.step01_country_number_btn)).getTag());
		assertEquals("South Korea", ((TextView) step1.findViewById(R.id.step01_country_number_btn)).getText().toString());
	}

	private static String last(java.util.List<String> outbox) {
		// Returns the newest entry; it throws if the outbox is empty.
		return outbox.get(outbox.size() - 1);
	}

	@SuppressWarnings("unchecked")
	private static String code(ListView list, int row) {
		// Adapter items are HashMaps keyed by "code" and "full_name".
		return ((HashMap<String, String>) list.getAdapter().getItem(row)).get("code");
	}

	@SuppressWarnings("unchecked")
	private static String name(ListView list, int row) {
		return ((HashMap<String, String>) list.getAdapter().getItem(row)).get("full_name");
	}

	@Test
	public void logInWithAWrongPasswordShowsTheServersMessage() throws Exception {
		Activity login = login();
		AppHost.type(login, R.id.login_id_edit, "joon@example.com");
		AppHost.type(login, R.id.login_pw_edit, "wrong");
		AppHost.click(login, R.id.login_login_btn);
		// The dialog shows the server's error text word for word.
		assertEquals("The account or password is incorrect.", AppHost.dialogText(20000));
	}

	@Test
	public void logInOnAnotherPhoneGoesThroughTheVerifyScreen() throws Exception {
		Activity login = login();
		AppHost.type(login, R.id.login_id_edit, "yuri@example.com");
		AppHost.type(login, R.id.login_pw_edit, "yuri1234");
		// This account is bound to a different phone, so phone verification is followed by
		// VerifyActivity.
		Activity phone = AppHost.next(AppHost.click(login, R.id.login_login_btn), 20000);
		verifyPhone(phone, "2025550104");
		Activity verify = AppHost.next(phone, 20000);
		assertEquals(VerifyActivity.class, verify.getClass());
		AppHost.click(verify, R.id.verify_btn);
		// Verifying and returning the result to the phone screen lets it continue to the main tabs
		// and bind the new number to u1004.
		AppHost.returnResult(phone, verify);
		main(AppHost.next(phone, 20000));
		assertEquals("12025550104", standin.State.users.get("u1004").get("phone_keyword"));
	}
}
