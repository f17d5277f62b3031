/*
 * Stand-in for a_vcard's composer (no registry serves a_vcard), handing the work on to ez-vcard.
 */
package a_vcard.android.syncml.pim.vcard;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;

public class VCardComposer {
	public static final int VERSION_VCARD21_INT = 1;
	public static final int VERSION_VCARD30_INT = 2;

	public String createVCard(ContactStruct contact, int version) throws VCardException {
		VCard card = new VCard();
		card.setFormattedName(contact.name == null ? "" : contact.name);
		for (String phone : contact.phones) {
			// Every number is written as CELL in this stub, whereas a_vcard writes the type passed
			// to addPhone.
			card.addTelephoneNumber(phone, TelephoneType.CELL);
		}
		VCardVersion target = version == VERSION_VCARD21_INT ? VCardVersion.V2_1 : VCardVersion.V3_0;
		return Ezvcard.write(card).version(target).prodId(false).go();
	}
}
