/*
 * Static helpers for the player: one reads an audio file's length through a temporary MediaPlayer,
 * one downloads a server file into the external storage folder named in Config, and one looks up a
 * file in that folder by name. A download builds its URL from Config's base URL and category plus
 * a folder and a file name. It holds the whole body in memory, then writes it to disk and posts a
 * toast to the main thread. Smaller helpers reset or fill Boolean and icon lists and map a genre
 * key to its string resource.
 */
package com.dalravik.musicarelajante.b;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dalravik.musicarelajante.R;
import com.dalravik.musicarelajante.d.CoverItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class AppUtils
{
	public static List<CoverItem> covers;
	public static List<Song> songs;
	public static Bitmap coverBitmap;
	public static String lastPath;
	
	/**
	 * Returns the duration in milliseconds as the prepared player reports it, or 0 when opening or
	 * preparing the file throws IOException; the player is released in every case, so each call
	 * builds and frees its own instance.
	 */
	public static int getAudioDurationMs(final File file)
	{
		int durationMs = 0;

		MediaPlayer durationChecker = new MediaPlayer();

		try 
		{
			// The player keeps its own copy of the descriptor, so the stream is closed right away.
			FileInputStream stream = new FileInputStream(file);
			durationChecker.setDataSource(stream.getFD());
			stream.close();
			durationChecker.prepare();
			durationMs = durationChecker.getDuration();
		} 
		catch(FileNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch(IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			durationChecker.release();
		}
		return durationMs;
	}

	
	/**
	 * Saves server file category/folder/fileName into the storage folder under the same name. It
	 * returns null only if it fails before the target path is built; after that the File is
	 * returned whether or not the download finished.
	 */
	public static File downloadFile(String fileName, String folder, Context context) 
	{        	
		File file=null;
		try 
		{
             // Only spaces are encoded, so other characters in folder or fileName go into the URL
             // unchanged.
             URL url = new URL(encodeSpaces(Config.baseUrl+Config.category+"/"+folder+"/"+fileName));

             // The path is the external storage root plus Config.storageFolder; mkdir() creates
             // only that last folder and its result is ignored, so a folder that already exists is
             // fine.
             File SDCardRoot = new File(Environment.getExternalStorageDirectory().toString()+"/"+Config.storageFolder+"/");

            // create a new file, specifying the path, and the filename
            // which we want to save the file as.
             SDCardRoot.mkdir();
             String SDCard = SDCardRoot.toString();
             file = new File(SDCard,fileName);

             long startTime = System.currentTimeMillis();
             Log.d("DownloadManager", "empezando descarga");
             Log.d("DownloadManager", "descarga de url:" + url);
             Log.d("DownloadManager", "descargado el archivo:" + fileName);
             URLConnection ucon = url.openConnection();
             InputStream is = ucon.getInputStream();
             BufferedInputStream bis = new BufferedInputStream(is);
             // The buffer starts at 50 bytes and grows as needed; the whole body is read before
             // the file is opened, so a read that throws leaves the target path untouched.
             ByteArrayBuffer baf = new ByteArrayBuffer(50);
             int current = 0;
             try
             {
                 while ((current = bis.read()) != -1) 
                 {
                         baf.append((byte) current);
                 }
             }
             finally
             {
                 bis.close();
             }

             // Opening the stream creates or truncates the target, so an earlier copy under the
             // same name is replaced.
             FileOutputStream fos = new FileOutputStream(file);
             try
             {
                 fos.write(baf.toByteArray());
             }
             finally
             {
                 fos.close();
             }

             // The toast is shown from the main thread, whose Looper runs; this thread has none.
             new Handler(Looper.getMainLooper()).post(new Runnable()
             {
                 public void run()
                 {
                     AppUtils.showToast("descargado", context);
                 }
             });
             Log.d("DownloadManager", "descarga lista en"
                             + ((System.currentTimeMillis() - startTime) / 1000)
                             + " sec");
		}
		catch (IOException e) 
		{
             e.printStackTrace();
		}
		return file;
    }

	/**
	 * For example, "rain sound.mp3" becomes "rain%20sound.mp3".
	 */
	public static String encodeSpaces(String url)
	{
		url = url.replace(" ", "%20");
		return url;
	}
	  
	public static void showToast(String msg, Context context)
	{
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps the list's size and sets every entry to false; an empty list is left as it is.
	 */
	public static void resetBooleanList(List<Boolean> list)
	{
		for(int i = 0; i<list.size(); i++)
		{
			list.set(i, false);
		}
	}

	/**
	 * Appends size + 2 false entries, because i runs from 0 to size + 1 inclusive: for size 3 the
	 * list grows by five.
	 */
	public static void fillBooleanList(List<Boolean> list, int size)
	{
		for(int i = 0; i<=(size+1); i++)
		{
			list.add(false);
		}
	}
	
	/**
	 * Returns the absolute path of storageFolder/fileName under the external storage root if that
	 * file exists, otherwise null; the path is logged at error level on each call.
	 */
	public static String findLocalFile(String fileName, Context context)
	{
		File file = new File(Environment.getExternalStorageDirectory().toString()+"/"+Config.storageFolder+"/"+fileName);
		Log.e("filepath", "path "+file.getAbsolutePath());
		if(file.exists())
		{
			return file.getAbsolutePath();
		}
		return null;
	}
	
	/**
	 * Sets every existing entry to the play drawable id without changing the list's size.
	 */
	public static void fillPlayIcons(List<Integer> list)
	{
		for(int i = 0; i < list.size(); i++)
		{
			list.set(i, R.drawable.play);
		}
	}
	
    
	/**
	 * Compares genre case-insensitively with eight fixed keys and returns the matching string, so
	 * "PIANO" gives R.string.piano; any other key returns null, and genre must not be null.
	 */
	public static String getGenreLabel(String genre, Context context)
    {
    	Resources res = context.getResources();
    	String genreLabel = null;
    	if(genre.equalsIgnoreCase("bosque"))
    	{
    		genreLabel = res.getString(R.string.bosque);
    	}    	
    	if(genre.equalsIgnoreCase("chillout"))
    	{
    		genreLabel = res.getString(R.string.chillout);
    	}    	
    	if(genre.equalsIgnoreCase("clasica"))
    	{
    		genreLabel = res.getString(R.string.clasica);
    	}    	
    	if(genre.equalsIgnoreCase("gong"))
    	{
    		genreLabel = res.getString(R.string.gong);
    	}
    	if(genre.equalsIgnoreCase("piano"))
    	{
    		genreLabel = res.getString(R.string.piano);
    	}    	
    	if(genre.equalsIgnoreCase("reiki"))
    	{
    		genreLabel = res.getString(R.string.reiki);
    	}    	
    	if(genre.equalsIgnoreCase("sexo"))
    	{
    		genreLabel = res.getString(R.string.sexo);
    	}    	
    	if(genre.equalsIgnoreCase("tormenta"))
    	{
    		genreLabel = res.getString(R.string.tormenta);
    	}
    	
    	return genreLabel;
    }     
}
