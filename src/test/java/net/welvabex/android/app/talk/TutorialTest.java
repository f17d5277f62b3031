package net.welvabex.android.app.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import android.app.TabActivity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.IKImageTabHeader;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.sketchbook.Topic;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	/** The teller's talk from sign-up runs its steps as the user taps the item button and the panel tabs, answers the user's text and then blocks. */
	@Test
	public void tutorialRunsItsStepsWithTheTeller() throws Exception {
		TabActivity tabs = Talks.signUp(Talks.number(), "Al");
		TalkActivity talk = Talks.open(tabs, "tutorial");
		wait(talk, 10, R.string.tutorial_teller_message_004);
		AppHost.click(talk, R.id.input_view_item_btn);
		wait(talk, 20, R.string.tutorial_teller_message_008);
		IKImageTabHeader panel = (IKImageTabHeader) talk.findViewById(R.id.input_control_item_tab);
		panel.getTabHeader(1).performClick();
		wait(talk, 20, R.string.tutorial_teller_message_012);
		panel.getTabHeader(2).performClick();
		wait(talk, 30, R.string.tutorial_teller_message_019);
		panel.getTabHeader(3).performClick();
		wait(talk, 30, R.string.tutorial_teller_message_027);
		Talks.send(talk, "Thanks");
		wait(talk, 10, R.string.tutorial_alert_block);
		// every line is stored with its time, and told by a member of the talk
		Topic topic = new Topic(talk, "tutorial", new MyInfo(talk).getUserId());
		java.util.Set<String> members = new java.util.HashSet<String>();
		for (Topic.Receiver r : topic.getStatus().receivers) members.add(r.identifier);
		List<JSONObject> lines = Talks.stored("tutorial");
		for (JSONObject m : lines) {
			assertTrue(m.toString(), Long.parseLong(m.getString("created")) > 0 && members.contains(m.getString("teller")));
			// the scripted lines' faces come from the tutorial packs in res/raw, each naming its balloon
			assertTrue(m.toString(), m == lines.get(0) || !m.getString("expression").startsWith("tutorial_expression") || m.getString("code").length() == 2);
		}
		assertEquals(2, members.size());
	}

	/** Runs the app's clock until the talk draws the line (at most the given seconds). */
	static void wait(TalkActivity talk, int seconds, int line) throws Exception {
		String text = talk.getString(line);
		for (int s = 0; s < seconds && !Talks.sketchbook(talk).toString().contains(text); s++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		Talks.waitDrawn(talk, text);
	}
}
