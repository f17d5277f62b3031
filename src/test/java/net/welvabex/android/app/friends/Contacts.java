/*
 * Serves the contacts set by supply to the app's queries on the contacts authority; the URI and
 * selection are not looked at, so every query returns all rows.
 */
package net.welvabex.android.app.friends;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import net.welvabex.android.app.HostProvider;

/** The phone's address book as the host supplies it: rows of Phone.CONTENT_URI (number, name). */
public class Contacts extends HostProvider {

	/**
	 * Static so the provider instance Robolectric creates reads the rows supply sets; each supply
	 * replaces them.
	 */
	private static final List<String[]> sRows = new ArrayList<String[]>();

	/** Registers the contacts provider with the given number/name pairs. */
	public static void supply(String... numberNamePairs) {
		sRows.clear();
		for (int i = 0; i < numberNamePairs.length; i += 2) {
			// An odd number of arguments throws at i + 1.
			sRows.add(new String[] { numberNamePairs[i], numberNamePairs[i + 1] });
		}
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		List<String[]> rows = new ArrayList<String[]>(sRows);
		if (sortOrder != null) {
			// Any non-null sort order sorts by name; the copy keeps sRows in supply order.
			rows.sort((a, b) -> a[1].compareTo(b[1]));
		}
		for (String[] row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				// Every column other than the number gets the name.
				values[i] = Phone.NUMBER.equals(projection[i]) ? row[0] : row[1];
			}
			cursor.addRow(values);
		}
		return cursor;
	}
}
