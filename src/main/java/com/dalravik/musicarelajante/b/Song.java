package com.dalravik.musicarelajante.b;

/**
 * One row of a folder's table. Only the title and the file name are kept, as nothing reads the
 * other values. The string form is the file name, which the share link puts in its archivo
 * parameter.
 */
public class Song 
{
	private String title;
	private String fileName;

	public Song(String title, String name, String album, String genre, String fileName, String language)
	{
		this.title = title;
		this.fileName = fileName;
	}

	public String getTitle()
	{
		return title;
	}

	public String getFileName()
	{
		return fileName;
	}

	@Override
	public String toString()
	{
		return fileName;
	}
}
