/*
 * Drives the app's screen-lock flows under Robolectric: setting, changing and clearing a lock
 * number from the settings screen, and asking for the number when the app comes back from
 * elsewhere. Each test signs a user up through AppHost, follows new activities with AppHost.next,
 * and moves activities through lifecycle steps with the Instrumentation from instrumentation().
 * The helper type presses keypad keys found by their character tag and then advances the main
 * looper so the screen can act on the entry. The helper enterTwice runs the set-and-confirm round,
 * and drag fakes a finger sliding the lock switch. After each step, IStatus reads back the stored
 * number.
 */
package net.welvabex.android.app.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.R;
import net.welvabex.android.app.setup.SetupLockActivity;
import net.welvabex.android.app.setup.SetupLockScreenActivity;
import net.welvabex.android.info.IStatus;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/** The settings lock row; set a lock, change it, clear it. */
	@Test
	public void lockIsSetChangedAndCleared() throws Exception {
		TabActivity main = (TabActivity) AppHost.signUp("2025557103", "Locky");
		// Tab index 4 is the fifth tab, which MainTabsTest shows holds the settings screen.
		main.getTabWidget().getChildTabViewAt(4).performClick();
		Activity settings = main.getCurrentActivity();
		((ViewGroup) settings.findViewById(R.id.setup_group_02)).findViewWithTag(1).performClick();
		// AppHost.next waits up to 5000 ms for the activity that settings started, here the lock
		// setup screen.
		Activity lock = AppHost.next(settings, 5000);
		assertEquals(SetupLockActivity.class, lock.getClass());
		IStatus status = new IStatus(lock);

		// Sliding the switch to the right turns the lock on; the number screen it opens is handled
		// by enterTwice.
		drag(lock.findViewById(R.id.setup_lock_control), true);
		enterTwice(lock, "1234");
		assertEquals("1234", status.getLockNumber());

		((ViewGroup) lock.findViewById(R.id.setup_group_00)).findViewWithTag(0).performClick();
		enterTwice(lock, "5678");
		assertEquals("5678", status.getLockNumber());
		// The change row group stays visible while a lock is set, and is hidden once it is cleared
		// below.
		assertEquals(View.VISIBLE, lock.findViewById(R.id.setup_group_00).getVisibility());

		drag(lock.findViewById(R.id.setup_lock_control), false);
		// A cleared lock reads back as an empty string, not null.
		assertEquals("", status.getLockNumber());
		assertEquals(View.GONE, lock.findViewById(R.id.setup_group_00).getVisibility());
	}

	/** With a lock set, the app coming back from another app asks for the number first. */
	@Test
	public void lockScreenAsksWhenTheAppComesBack() throws Exception {
		Activity main = AppHost.signUp("2025557104", "Backy");
		IStatus status = new IStatus(main);
		status.setLockNumber("2468");
		// With the app marked as not in front, the pause and stop that follow count as leaving for
		// another app, so getMyApp becomes true.
		AppHost.setFront(false);
		instrumentation().callActivityOnPause(main);
		instrumentation().callActivityOnStop(main);
		assertTrue(status.getMyApp());
		// Marking the app as in front before the restart, start and resume is what makes the
		// return open the lock screen.
		AppHost.setFront(true);
		instrumentation().callActivityOnRestart(main);
		instrumentation().callActivityOnStart(main);
		instrumentation().callActivityOnResume(main);
		Activity screen = AppHost.next(main, 5000);
		// The screen is opened with the "type" extra set to INTENT_EXTRA_CLEAR_TYPE; a missing
		// extra would read as 0.
		assertEquals(SetupLockScreenActivity.INTENT_EXTRA_CLEAR_TYPE, screen.getIntent().getIntExtra("type", 0));
		type(screen, "1357");
		// A wrong number leaves the screen open; only the stored number finishes it and resets
		// getMyApp.
		assertFalse(screen.isFinishing());
		type(screen, "2468");
		assertTrue(screen.isFinishing());
		assertFalse(status.getMyApp());
	}

	/** The lock screen wants exactly the stored digits ("back" takes one away); moving between the app's own screens does not lock. */
	@Test
	public void lockWantsTheStoredDigitsAndOnlyAsksAfterAnotherApp() throws Exception {
		Activity main = AppHost.signUp("2025557107", "Ruly");
		new IStatus(main).setLockNumber("2468");
		// A pause alone, without a stop, is enough for the lock screen to be asked on resume.
		AppHost.setFront(false);
		instrumentation().callActivityOnPause(main);
		AppHost.setFront(true);
		instrumentation().callActivityOnResume(main);
		Activity screen = AppHost.next(main, 5000);
		// 2469 differs only in the last digit and is rejected, and the entry starts empty again:
		// 24, then back, leaves 2, and 468 completes 2468.
		type(screen, "2469");
		assertFalse(screen.isFinishing());
		type(screen, "24");
		screen.findViewById(R.id.lock_screen_keypad).findViewWithTag("back").performClick();
		type(screen, "468");
		assertTrue(screen.isFinishing());
		// This pause and resume happen without setFront(false), as when moving between the app's
		// own screens, so no lock screen is started.
		instrumentation().callActivityOnPause(main);
		instrumentation().callActivityOnResume(main);
		// settle runs pending work first, so an activity start posted by the resume would be
		// visible to peekNextStartedActivity.
		AppHost.settle();
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	/** The lock screen the settings screen opened: the number, then the same number to confirm. */
	static void enterTwice(Activity from, String digits) throws Exception {
		// The caller is paused first, as it would be when the lock screen opens over it, and is
		// resumed at the end.
		instrumentation().callActivityOnPause(from);
		Activity screen = AppHost.next(from, 5000);
		assertEquals(SetupLockScreenActivity.class, screen.getClass());
		type(screen, digits);
		// After the first entry the title changes to the confirm prompt, setup_lock_noti_title1.
		assertEquals(screen.getString(R.string.setup_lock_noti_title1), ((TextView) screen.findViewById(R.id.lock_screen_title)).getText());
		type(screen, digits);
		assertTrue(screen.isFinishing());
		// The caller is resumed only after the lock screen has finished, before the tests check
		// the stored number and the row visibility.
		instrumentation().callActivityOnResume(from);
	}

	static void type(Activity screen, String digits) {
		View keypad = screen.findViewById(R.id.lock_screen_keypad);
		for (char c : digits.toCharArray()) {
			// Keys are tagged with their character as a string, so '1' finds the tag "1"; a
			// character without a key gives null here and the click throws.
			keypad.findViewWithTag("" + c).performClick();
		}
		// Advancing the main looper 500 ms runs the delayed tasks the keypad posted, such as
		// checking a complete entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Drags the switch's thumb to the other side, as a finger does. */
	static void drag(View view, boolean toRight) {
		// Both ends lie past the switch's edges so the thumb crosses its middle: for width 100,
		// right goes from x 1 to 200, left from 99 to -100, at half height.
		float from = toRight ? 1 : view.getWidth() - 1, to = toRight ? view.getWidth() * 2 : -view.getWidth(), y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 4; i++) {
			// Four moves, 10 ms apart, each a further quarter of the way: from 1 to 200 gives x
			// 50.75, 100.5, 150.25 and 200.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
		}
		// The up event comes 10 ms after the last move, at the end point.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, y, 0));
		// Runs what the touch posted to the main looper, so the switch's effect is done before the
		// caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Instrumentation instrumentation() {
		// Robolectric's activity thread supplies the Instrumentation that calls lifecycle methods
		// on activities directly.
		return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}
}
