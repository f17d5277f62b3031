/*
 * String values used as element arguments: four upper-case element kinds and five lower-case
 * placement or sizing words, so callers share one spelling.
 */
package net.welvabex.android.network;

/**
 * <p>Elementを構成する引数値を定義します
 *
 */
public class TTElementArg {
	
	public static final String Expression = "EXPRESSION";
	public static final String Background = "BACKGROUND";
	public static final String Balloon    = "BALLOON";
	public static final String Action     = "ACTION";
	
	public static final String Left       = "left";
	public static final String Right      = "right";
	public static final String Center     = "center";
	public static final String Filled     = "filled";
	public static final String Keep       = "keep";
}
