package net.welvabex.android.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's built-in notification sound, which every device has: the media provider's internal
 * audio rows that RingtoneManager lists (Robolectric's media store has none).
 */
public class DeviceRingtones extends ContentProvider {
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

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
