/*
 * Static helpers that decode bitmaps from resources, bytes or files, and then scale or mirror
 * them. They also read display size, orientation and density. Every decoder asks for purgeable,
 * dithered bitmaps. The overloads differ only in whether they subsample and whether they rescale
 * to an exact size.
 */
package net.welvabex.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

public class GraphicsUtil {
	
	public static Bitmap createBitmap(Context context, int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inDither = true;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
		return bitmap;
	}
	
	/**
	 * decoding is BitmapFactory's inSampleSize. With 2, a 400x300 source decodes at 200x150.
	 * Values of 1 or less decode at full size.
	 */
	public static Bitmap createDecodingBitmap(Context context, int id, int decoding) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = decoding;
		options.inPurgeable = true;
		options.inDither = true;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
		return bitmap;
	}
	
	/**
	 * Subsamples first and then scales to the exact size, so a large source is never held at full
	 * resolution.
	 */
	public static Bitmap createDecodingBitmap(Context context, int id, int decoding, int newWidth, int newHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = decoding;
		options.inPurgeable = true;
		options.inDither = true;
		Bitmap tempbitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
		Bitmap bitmap = Bitmap.createScaledBitmap(tempbitmap, newWidth, newHeight, true);
		return bitmap;
	}
	
	public static Bitmap createDecodingBitmap(Context context, int id, int newWidth, int newHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inDither = true;
		Bitmap tempbitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
		Bitmap bitmap = Bitmap.createScaledBitmap(tempbitmap, newWidth, newHeight, true);
		return bitmap;
	}
	
	public static Bitmap createDecdingBitmap(Context context, byte[] data, int offset, int length, int decoding) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = decoding;
		options.inPurgeable = true;
		options.inDither = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, options);
		return bitmap;
	}
	
	public static Bitmap createDecdingBitmap(Context context, byte[] data, int offset, int length) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inDither = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, options);
		return bitmap;
	}
		
	/**
	 * Always decodes at half width and half height.
	 */
	public static Bitmap createFileBitmap(Context context, String file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		options.inPurgeable = true;
		options.inDither = true;
		Bitmap bitmap = BitmapFactory.decodeFile(file, options);
		return bitmap;
	}
	
	public static Bitmap scaleBitmap(Bitmap bit, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bit, newWidth, newHeight, true);
	}
	
	/**
	 * The scale divides rather than multiplies. For example, a scale of 2 on a 300x200 bitmap
	 * gives 150x100, and a scale below 1 enlarges. Fractional sizes are truncated toward zero.
	 */
	public static Bitmap scaleBitmap(Bitmap bit, float scale) {
		float width = bit.getWidth() / scale;
		float height = bit.getHeight() / scale;
		Bitmap bitmap = Bitmap.createScaledBitmap(bit, (int) width, (int) height, true); 
		return bitmap;
    }
    
    /**
     * An x scale of -1 mirrors the bitmap left to right, and createBitmap returns it at the same
     * width and height.
     */
    public static Bitmap twistBitmap(Bitmap bit) {
    	Matrix matrix = new Matrix();
		matrix.setScale(-1, 1);
		Bitmap bitmap = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), matrix, true);
		return bitmap;
    }

    public static int getDisplayWidth(Context mContext) {
        final int     width      = mContext.getResources().getDisplayMetrics().widthPixels;
        return width;
    }
    
    public static int getDisplayHeight(Context mContext) {
    	final int height = mContext.getResources().getDisplayMetrics().heightPixels;
    	return height;
    }
    
    public static int getDisplayOrientation(Context mContext) {
    	final int orientation = mContext.getResources().getConfiguration().orientation;
    	return orientation;
    }
    
    /**
     * The context must be an Activity, because the cast throws ClassCastException otherwise. For
     * example, 20 dip at a density of 1.5 gives 30 px, and any fraction is truncated.
     */
    public static int makeDipToPixel(Context context, int dip) {
    	DisplayMetrics dm = new DisplayMetrics();
    	((Activity)context).getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
    	int pixel = (int)(dip * dm.density);
    	return pixel;
    }
}
