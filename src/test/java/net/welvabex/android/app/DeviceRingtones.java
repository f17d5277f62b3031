package net.welvabex.android.app;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's built-in notification sound, which every device has: the media provider's internal
 * audio rows that RingtoneManager lists (Robolectric's media store has none).
 */
public class DeviceRingtones extends HostProvider {
	public static final String TITLE = "Chime";
	public static final Uri URI = Uri.parse("content://media/internal/audio/media/1");

	public static void install() {
		Robolectric.setupContentProvider(DeviceRingtones.class, "media");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor rows = new MatrixCursor(projection);
		if (uri.getPath().startsWith("/internal/audio/media")) {
			rows.addRow(new Object[] {1, TITLE, "content://media/internal/audio/media", TITLE.toLowerCase()});
		}
		return rows;
	}
}
