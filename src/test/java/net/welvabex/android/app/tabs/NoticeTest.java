/*
 * Checks the notice screen shown when the app launches after sign-up. Each notice gets a header
 * button, and clicking one shows its page: a scrolling text, an HTML page loaded as data, or a
 * page loaded by URL. Ticking the check box and closing all goes to the main screen and keeps the
 * notices away on later launches. Ticking it and closing just one removes only the notice shown.
 * page finds the single visible page so that each check reads the page just selected.
 */
package net.welvabex.android.app.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.NoticeActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.app.ToontalkMain;
import net.welvabex.android.util.PreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	/** The stand-in's start-up popups as TEXT, HTML and URL pages; "don't show again" keeps them closed. */
	@Test
	public void startUpNoticesShowTheirPagesUntilToldNotTo() throws Exception {
		AppHost.signUp("2025557102", "Popper");
		// Launching again after sign-up brings up the notice screen, waited for up to 20000 ms.
		Activity notice = AppHost.next(AppHost.launch(), 20000);
		assertEquals(NoticeActivity.class, notice.getClass());
		ViewGroup header = (ViewGroup) notice.findViewById(R.id.scroll_header_layer);
		ViewGroup pages = (ViewGroup) notice.findViewById(R.id.popup_notice_contents_layout);
		// There are three notices; each header child is a button labelled with its title.
		assertEquals(3, header.getChildCount());
		assertEquals("News", ((Button) header.getChildAt(0)).getText());
		// A text notice is a ScrollView whose first child is the TextView holding the text.
		assertTrue(((TextView) ((ScrollView) page(pages)).getChildAt(0)).getText().toString().startsWith("Welcome to the new chat app!"));
		header.getChildAt(1).performClick();
		// An HTML notice is loaded into the WebView with loadDataWithBaseURL, so its markup is
		// checked as data.
		assertTrue(shadowOf((WebView) page(pages)).getLastLoadDataWithBaseURL().data.contains("Spring event"));
		header.getChildAt(2).performClick();
		// A URL notice is loaded with loadUrl, so the last loaded URL is checked.
		assertEquals("http://im-server.example:8787/image/popup_guide.png", shadowOf((WebView) page(pages)).getLastLoadedUrl());

		AppHost.click(notice, R.id.popup_notice_check);
		assertEquals(ToontalkMain.class, AppHost.next(AppHost.click(notice, R.id.popup_notice_close_all_btn), 5000).getClass());
		// After the check and close-all, the notification preferences read back "popup_event" for
		// this entry.
		assertEquals("popup_event", PreferenceUtil.getStringData(notice, "Preferences_notification", "popup_event"));
		// With the notices turned off, the next launch goes straight to the main screen.
		assertEquals(ToontalkMain.class, AppHost.next(AppHost.launch(), 20000).getClass());
	}

	/** Closing one page with the check keeps only that notice away; the rest show on the next start. */
	@Test
	public void closingOnePageKeepsOnlyThatNoticeAway() throws Exception {
		AppHost.signUp("2025557108", "Closy");
		Activity notice = AppHost.next(AppHost.launch(), 20000);
		ViewGroup header = (ViewGroup) notice.findViewById(R.id.scroll_header_layer);
		AppHost.click(notice, R.id.popup_notice_check);
		// Closing with the check box ticked drops only the shown first notice: three buttons
		// become two, with "Event" now first.
		AppHost.click(notice, R.id.popup_notice_close_btn);
		assertEquals(2, header.getChildCount());
		assertEquals("Event", ((Button) header.getChildAt(0)).getText());
		AppHost.click(notice, R.id.popup_notice_check);
		AppHost.next(AppHost.click(notice, R.id.popup_notice_close_all_btn), 5000);
		notice = AppHost.next(AppHost.launch(), 20000);
		header = (ViewGroup) notice.findViewById(R.id.scroll_header_layer);
		// The next launch still shows the two notices that were not closed.
		assertEquals(2, header.getChildCount());
		assertEquals("Event", ((Button) header.getChildAt(0)).getText());
	}

	/** The one page of the notice that is shown. */
	static View page(ViewGroup pages) {
		View shown = null;
		for (int i = 0; i < pages.getChildCount(); i++) {
			if (pages.getChildAt(i).getVisibility() == View.VISIBLE) {
				// Fails if more than one page is visible; if none is visible, page returns null.
				assertEquals(null, shown);
				shown = pages.getChildAt(i);
			}
		}
		return shown;
	}
}
