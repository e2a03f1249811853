package com.dalravik.musicarelajante.c;

public interface ProgressListener 
{
	/**
	 * Receives each progress update of a running task as an int.
	 */
	void onProgress(int progress);
}
