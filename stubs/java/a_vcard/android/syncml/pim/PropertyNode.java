/*
 * Stand-in for a_vcard (no registry serves it): one property of a parsed vCard.
 */
package a_vcard.android.syncml.pim;

public class PropertyNode {
	public String propName;
	public String propValue;

	public PropertyNode(String propName, String propValue) {
		this.propName = propName;
		this.propValue = propValue;
	}
}
