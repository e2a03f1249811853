package com.dalravik.musicarelajante.player;

import android.util.Log;

import com.dalravik.musicarelajante.b.AppUtils;
import com.dalravik.musicarelajante.b.Config;
import com.dalravik.musicarelajante.b.Song;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds maps with the keys "songTitle" and "songPath", which Player and PlayerService read.
 */
public class SongLoader {
	
	final  String basePath = "/sdcard/" + Config.storageFolder;
	
    // Constructor
	public SongLoader(String folderName){
		this.folderName = folderName;
	}
	
	private String folderName;
	private ArrayList<HashMap<String, String>> songs = new ArrayList<HashMap<String,String>>();
	/**
	 * Construye la lista de canciones con su título y su ruta.
	 * @return
	 */
	public ArrayList<HashMap<String, String>> loadSongs(){
		HashMap<String, String> song;
		// The songs come from AppUtils.songs. folderName only forms the URL path.
		List<Song> songs = AppUtils.songs;
		if(songs.size() >0){
			for(Song s:songs){
				song = new HashMap<String, String>();
				// Agrego item por item
				song.put("songTitle", s.getTitle());
				Log.e("songprovider",Config.baseUrl + Config.category +"/" + folderName + "/" + s.getFileName());
				// The path is baseUrl + category/folderName/fileName, with spaces encoded.
				song.put("songPath",  AppUtils.encodeSpaces(Config.baseUrl + Config.category +"/" + folderName + "/" + s.getFileName()));
				
				// Agrego un item de la lista
				this.songs.add(song);
			}
		}
        
		// Repeated calls append to the same list.
		return this.songs;
	}


}
