/*
 * Pairs an int index with a bitmap and has no behavior.
 */
package com.norsafen.DoubanBooks.screen;

import android.graphics.Bitmap;

class IndexedImage{
	public int mIndex;
	public Bitmap mImage;
}
