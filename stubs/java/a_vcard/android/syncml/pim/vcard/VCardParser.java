/*
 * Stand-in for a_vcard's parser (no registry serves a_vcard), handing the work on to ez-vcard.
 * Each card becomes a VNode with its FN and TEL properties.
 */
package a_vcard.android.syncml.pim.vcard;

import java.util.List;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.Telephone;

public class VCardParser {

	/** False when the text holds no vCard. */
	public boolean parse(String data, String charset, VDataBuilder builder) {
		List<VCard> cards = Ezvcard.parse(data).all();
		for (VCard card : cards) {
			VNode node = new VNode();
			for (FormattedName name : card.getFormattedNames()) {
				node.propList.add(new PropertyNode("FN", name.getValue()));
			}
			for (Telephone telephone : card.getTelephoneNumbers()) {
				node.propList.add(new PropertyNode("TEL", telephone.getText()));
			}
			builder.vNodeList.add(node);
		}
		return !cards.isEmpty();
	}
}
