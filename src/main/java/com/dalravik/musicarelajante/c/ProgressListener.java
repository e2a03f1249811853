package com.dalravik.musicarelajante.c;

public interface ProgressListener 
{
	/**
	 * Receives the index of the song that is still playing when the Player screen closes.
	 */
	void onProgress(int songIndex);
}
