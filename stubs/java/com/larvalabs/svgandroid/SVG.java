/*
 * Stand-in for svg-android (com.larvalabs.svgandroid), which no registry serves: a parsed SVG
 * drawn by AndroidSVG into a Picture of the document's size.
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class SVG {
	private final Picture mPicture;

	SVG(Picture picture) {
		mPicture = picture;
	}

	public Picture getPicture() {
		return mPicture;
	}

	public PictureDrawable createPictureDrawable() {
		return new PictureDrawable(mPicture);
	}
}
