package com.dalravik.musicarelajante.c;

import java.io.File;

/**
 * Receives either the finished file or an error for one download.
 */
public interface DownloadListener 
{
	int getProgress(); 
	void onDownloaded(File file);
	void onError();
}
