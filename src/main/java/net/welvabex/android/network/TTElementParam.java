/*
 * String constants naming element parameters, so every piece of code that uses a key shares one
 * spelling.
 */
package net.welvabex.android.network;

/**
 * <p>Elementのパラメタ名を定義します
 *
 */
public class TTElementParam {

	/**
	 * Each value is the lower-case, underscore-separated key text and the Java name only aliases
	 * it; for example CriterionWidth maps to criterion_width.
	 */
	public static final String Version        = "version";
	public static final String Type           = "type";
	public static final String Name           = "name";
	public static final String Width          = "width";
	public static final String Height         = "height"; 
	public static final String Color          = "color";
	public static final String TextArea       = "text_area";
	public static final String Balloon        = "balloon";
	public static final String Side           = "side";
	public static final String Flags          = "flags";
	public static final String Tail           = "tail";
	public static final String PivotX         = "pivot_x";
	public static final String PivotY         = "pivot_y";
	public static final String CriterionWidth = "criterion_width";
	
	/**
	 * Plural key names, kept apart from the single-value keys above.
	 */
	public static final String Elements       = "elements";
	public static final String Textures       = "textures";
	public static final String SVG            = "svg";
	public static final String Backgrounds    = "backgrounds";
	public static final String Foregrounds    = "foregrounds";
	
	/**
	 * Single-letter keys whose values are the same letters in lower case.
	 */
	public static final String R  = "r";
	public static final String G  = "g";
	public static final String B  = "b";
	public static final String A  = "a";
	
	public static final String X  = "x";
	public static final String Y  = "y";
	
	public static final String Keywords = "keywords";
}
