/*
 * Holds the server base URL, script names, category path segment and external storage folder name
 * for other code.
 */
package com.dalravik.musicarelajante.b;

public class Config 
{	
	public static String baseUrl = "http://relax-audio.example/";
	public static String directoryListScript = "ListadoDirectoriosJson.php";
	public static String category = "relajante";	
	public static String playerScript = "playerRelax.php";
	public static String storageFolder = "RelaxSounds";	
}
