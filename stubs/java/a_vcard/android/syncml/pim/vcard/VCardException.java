/*
 * Stand-in for a_vcard (no registry serves it).
 */
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {
	public VCardException(String message) {
		super(message);
	}
}
