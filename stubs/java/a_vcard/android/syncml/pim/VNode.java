/*
 * Stand-in for a_vcard (no registry serves it): one parsed vCard and its properties.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;

public class VNode {
	public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
