/*
 * Stand-in for a_vcard (no registry serves it): a contact to be written as a vCard.
 */
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

public class ContactStruct {
	public String name;
	List<String> phones = new ArrayList<String>();

	/** The number is kept; type, label and primary are not written by the stand-in. */
	public void addPhone(int type, String data, String label, boolean isPrimary) {
		phones.add(data);
	}
}
