/*
 * Stand-in for svg-android's parser, handing the work on to AndroidSVG.
 */
package com.larvalabs.svgandroid;

import java.io.InputStream;

import com.caverock.androidsvg.SVGParseException;

public class SVGParser {

	public static SVG getSVGFromInputStream(InputStream svgData) throws SVGParseException {
		return new SVG(com.caverock.androidsvg.SVG.getFromInputStream(svgData).renderToPicture());
	}
}
