/*
 * Pairs a display name with a bitmap; both are set once in the constructor and only read
 * afterward.
 */
package com.dalravik.musicarelajante.d;

import android.graphics.Bitmap;

public class CoverItem 
{
	private String name;
	private Bitmap bitmap;
	
	public CoverItem(Bitmap bitmap, String name) 
	{
		this.name = name;
		this.bitmap = bitmap;
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	public String getName() 
	{
		return name;
	}
}
