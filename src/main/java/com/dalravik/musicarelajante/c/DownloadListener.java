package com.dalravik.musicarelajante.c;

import java.io.File;

/**
 * Told of each row tap, of a file downloaded for a contact, and of a download that has started.
 */
public interface DownloadListener 
{
	int countClick(); 
	void onDownloaded(File file);
	void onDownloadStarted();
}
