package net.welvabex.android.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** A provider of the device's own data that the host supplies: rows to read, nothing to write. */
public abstract class HostProvider extends ContentProvider {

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
