/*
 * Covers the talk's extras between Al and Bo. These are a photo, a contact and a video picked from
 * the phone, texts lost with the connection that are then resent or deleted, copying a text, and
 * mailing the talk log. Files are written to external storage and registered with Talks.Phone so
 * that the picked content uri leads to them. sendExtra drives the extra panel, and waitData polls
 * the last stored message until its data's original type matches. On Bo's side, line counts only
 * Talk rows, so indexes skip date lines, and row builds each row through the list's adapter.
 */
package net.welvabex.android.app.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.welvabex.android.app.AppHost;
import net.welvabex.android.app.R;
import net.welvabex.android.info.IStatus;
import net.welvabex.android.sketchbook.Topic;

@RunWith(RobolectricTestRunner.class)
public class TalkExtrasTest {

	/** Al sends a photo from the album and a contact; Bo sees the photo's thumbnail, opens the photo and saves it to his media store, and is offered the contact for his address book. */
	@Test
	public void photoAndContactAreUploadedSentAndViewed() throws Exception {
		TalkActivity talk = Talks.newTalk(Talks.alAndBo(), "Bo");
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/park.jpg");
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		// A 240 by 160 JPEG at quality 90; the width 240 is checked again on the copy Bo saves.
		Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Registers the file's path with Talks.Phone under "file", so the album uri picked below
		// can be resolved to this photo.
		Talks.Phone.add("file", photo.getPath());
		JSONObject data = sendExtra(talk, R.id.input_control_extra_pick_album, "content://media/external/images/media/1", "image/jpeg");
		// The message's key names a folder under the file path that holds the uploaded copies.
		String[] kept = new File(new IStatus(talk).getFilePath() + data.getString("key")).list();
		java.util.Arrays.sort(kept);
		// The sorted listing is compared with the original's name and then the thumbnail's name,
		// so the original's name must sort first.
		assertEquals(data.getJSONObject("original").getString("filename") + " " + data.getJSONObject("thumbnail").getString("filename"), kept[0] + " " + kept[1]);
		assertEquals(2, kept.length);
		sendExtra(talk, R.id.input_control_extra_conteact, "content://com.android.contacts/data/phones/1", "text/vcard");

		TalkActivity bo = Talks.open(Talks.pickUp("bo", "al"), Talks.topic());
		Talks.popup(bo, R.string.talk_popup_button_02);
		AppHost.confirm(5000);
		ListView rows = Talks.sketchbook(bo);
		line(rows, 0).findViewById(R.id.cell_chatting_contents_image).performClick();
		final Activity viewer = AppHost.next(bo, 5000);
		AppHost.waitFor("the photo", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) viewer.findViewById(R.id.data_imageview)).getDrawable() != null;
			}
		});
		// Registers Talks.Phone as the provider for the "media" authority, so the viewer's save
		// lands there and can be queried below.
		Robolectric.setupContentProvider(Talks.Phone.class, "media");
		AppHost.click(viewer, R.id.titlebar_right_btn);
		assertEquals(viewer.getString(R.string.talk_alert_data_save_sucess), AppHost.dialogText(5000));
		Cursor saved = viewer.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		// The last row is the most recently inserted image, which is the one just saved.
		saved.moveToLast();
		String path = saved.getString(0);
		assertTrue(path, BitmapFactory.decodeFile(path).getWidth() == 240);
		AppHost.confirm(1000);
		line(rows, 1).findViewById(R.id.cell_chatting_contents_image).performClick();
		Activity contact = AppHost.next(bo, 5000);
		// Running the looper for 300 ms lets the contact screen start its insert intent, which
		// carries the contact's name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent insert = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Bo", insert.getStringExtra("name"));
	}

	/** Al sends a video from the album; Bo opens it and taps play, which hands the downloaded file to a video player. */
	@Test
	public void videoIsSentAndPlayed() throws Exception {
		TalkActivity talk = Talks.newTalk(Talks.alAndBo(), "Bo");
		File video = new File(Environment.getExternalStorageDirectory(), "DCIM/trip.mp4");
		video.getParentFile().mkdirs();
		// Writes a few bytes to the file; the length of the copy the player gets must match it.
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
		Talks.Phone.add("file", video.getPath());
		String key = sendExtra(talk, R.id.input_control_extra_video_album, "content://media/external/video/media/1", "video/mp4").getString("key");

		TalkActivity bo = Talks.open(Talks.pickUp("bo", "al"), Talks.topic());
		Talks.popup(bo, R.string.talk_popup_button_02);
		AppHost.confirm(5000);
		line(Talks.sketchbook(bo), 0).findViewById(R.id.cell_chatting_contents_image).performClick();
		final Activity viewer = AppHost.next(bo, 5000);
		AppHost.waitFor("the play button", 10000, new Callable<Boolean>() {
			public Boolean call() {
				return viewer.findViewById(R.id.data_button).getVisibility() == View.VISIBLE;
			}
		});
		AppHost.click(viewer, R.id.data_button);
		Intent play = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("file", play.getData().getScheme());
		File played = new File(play.getData().getPath());
		// The downloaded video sits in the key's folder under the file path, named after the key
		// with ".mp4" added.
		assertEquals(new File(new IStatus(viewer).getFilePath() + key, key + ".mp4"), played);
		assertEquals(video.length(), played.length());
	}

	/** Al's text lost with his connection shows the resend mark; resent it reaches Bo, whose talk lists both members; a second lost one is deleted; Bo copies the text. */
	@Test
	public void lostTextIsResentOrDeletedAndCopied() throws Exception {
		TalkActivity talk = Talks.newTalk(Talks.alAndBo(), "Bo");
		// Each call adds one waiting row, so the pool holds one row, then two.
		lose(talk, "One", 1);
		lose(talk, "Two", 2);
		ListView pool = (ListView) talk.findViewById(R.id.talk_resend_list);
		// Row 1 is the second lost text, Two; the right button drops it and the left button then
		// resends row 0. The checks below show One arriving at Bo and Two never doing so.
		shadowOf(pool).performItemClick(1);
		AppHost.click(talk, R.id.profile_right_button);
		AppHost.confirm(5000);
		shadowOf(pool).performItemClick(0);
		AppHost.click(talk, R.id.profile_left_button);
		AppHost.confirm(5000);
		Talks.waitDrawn(talk, "Al : One");
		// Once both waiting rows are handled, the resend list is hidden.
		assertEquals(View.GONE, pool.getVisibility());

		TalkActivity bo = Talks.open(Talks.pickUp("bo", "al"), Talks.topic());
		Talks.waitDrawn(bo, "Al : One");
		assertTrue(!Talks.sketchbook(bo).toString().contains("Two"));
		// The talk's status lists both members as receivers.
		assertEquals(2, new Topic(bo, Talks.topic(), Talks.bo).getStatus().receivers.size());
		Talks.popup(bo, R.string.talk_popup_button_02);
		AppHost.confirm(5000);
		View text = line(Talks.sketchbook(bo), 0).findViewById(R.id.cell_chatting_contents_text);
		// Only a down event is sent, and the looper is then run for a second, so the press counts
		// as a long press and opens the menu whose first item copies the text.
		long now = SystemClock.uptimeMillis();
		text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("One", ((ClipboardManager) bo.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** Al mails the log of the talk he started from its screen: a text file with the members and the lines, offered to a mail app. */
	@Test
	public void talkLogIsMailedAsText() throws Exception {
		TalkActivity al = Talks.newTalk(Talks.alAndBo(), "Bo");
		Talks.send(al, "See you");
		Talks.popup(al, R.string.talk_popup_button_03);
		Activity mail = AppHost.next(al, 5000);
		AppHost.click(mail, R.id.talk_send_email_text_btn);
		// The started activity wraps the send intent in EXTRA_INTENT, so that is where the subject
		// and file are read.
		Intent send = shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject is the members' names joined with ", " followed by talklist_email_title.
		assertEquals("Al, Bo" + mail.getString(R.string.talklist_email_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The log is the file at the EXTRA_STREAM uri's path, read as UTF-8.
		String log = new String(Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()), "UTF-8");
		String member = mail.getString(R.string.talk_sir_name);
		assertTrue(log, log.contains("Bo" + member) && log.contains("Al" + member) && log.contains("Al : See you"));
	}

	/** Sends the text while the network drops it with the connection, and waits for the resend mark of the talk's n-th waiting row. */
	static void lose(TalkActivity talk, String text, final int n) throws Exception {
		// loseNextMessage makes the next message from Al get lost with his connection.
		standin.Servers.loseNextMessage(Talks.al);
		AppHost.type(talk, R.id.input_view_edit, text);
		AppHost.click(talk, R.id.input_view_send_btn);
		final ListView pool = (ListView) talk.findViewById(R.id.talk_resend_list);
		AppHost.waitFor("the resend mark", 10000, new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the pool has n rows and row n - 1 shows its resend mark.
				return pool.getCount() == n && row(pool, n - 1).findViewById(R.id.talk_resend_image).getVisibility() == View.VISIBLE;
			}
		});
	}

	/** Picks the extra panel's item, hands it the file at uri and waits until it is sent and stored as type. */
	static JSONObject sendExtra(TalkActivity talk, int item, String uri, String type) throws Exception {
		AppHost.click(talk, R.id.input_view_extra_btn);
		AppHost.click(talk, item);
		Talks.pick(talk, Uri.parse(uri));
		// The uri is handed to the talk as the picked file, and waitData then polls for up to
		// 20000 ms for the sent and stored message.
		return waitData(talk, type);
	}

	static JSONObject waitData(TalkActivity talk, final String type) throws Exception {
		AppHost.waitFor(type + " sent and stored", 20000, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONObject data = Talks.last(Talks.topic()).optJSONObject("data");
				// Messages without data, or whose original has another type, keep the wait going.
				return data != null && data.getJSONObject("original").getString("type").equals(type);
			}
		});
		// Reads the last message again after the wait and returns its data object.
		return Talks.last(Talks.topic()).getJSONObject("data");
	}

	/** The talk's n-th line in talk mode (date lines left out). */
	static View line(ListView list, int n) {
		for (int i = 0; i < list.getCount(); i++) {
			View v = row(list, i);
			// n counts down on each Talk row, so the row where it reaches zero is the n-th,
			// counted from 0; with fewer rows the method returns null.
			if (v instanceof net.welvabex.android.sketchbook.Talk && n-- == 0) return v;
		}
		return null;
	}

	static View row(ListView list, int i) {
		// Passing no view to reuse makes the adapter build a fresh view on every call, apart from
		// the views the list has on screen.
		return list.getAdapter().getView(i, null, list);
	}
}
