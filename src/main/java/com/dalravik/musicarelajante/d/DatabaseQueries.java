/*
 * Runs queries on an open SQLiteDatabase and turns each cursor into songs, cover items, folder
 * items or distinct column values. Each method walks its cursor from the first row and closes it
 * before returning.
 */
package com.dalravik.musicarelajante.d;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalravik.musicarelajante.b.Song;
import com.dalravik.musicarelajante.b.SongFilter;

import java.util.ArrayList;
import java.util.List;

public class DatabaseQueries
{
	/**
	 * Each album, then name, then genre value adds one OR-joined test and one bound argument, in
	 * that order: albums [A] and genres [Piano, Gong] give "Album= ? OR Genre= ? OR Genre= ?" with
	 * args A, Piano, Gong. Rows are ordered by FileName.
	 */
	public static ArrayList<Song> querySongs(SQLiteDatabase database, SongFilter songFilter, String table)
	{
		String sqlFilter = "";
		List<String> filterArgs = new ArrayList<String>();
		if(hasAnyFilter(songFilter))
		{
			if(!songFilter.getAlbums().isEmpty())
			{
				for(String album : songFilter.getAlbums())
				{
					if(sqlFilter.equals(""))
					{
						sqlFilter += "Album= ?";
					}
					else
					{
						sqlFilter += " OR Album= ?";
					}
					filterArgs.add(album);
				}
			}

			if(!songFilter.getNames().isEmpty())
			{
				for(String name : songFilter.getNames())
				{
					if(sqlFilter.equals(""))
					{
						sqlFilter += "nombre= ?";
					}
					else
					{
						sqlFilter += " OR nombre= ?";
					}
					filterArgs.add(name);
				}
			}

			if(!songFilter.getGenres().isEmpty())
			{
				for(String genre : songFilter.getGenres())
				{
					if(sqlFilter.equals(""))
					{
						sqlFilter += "Genre= ?";
					}
					else
					{
						sqlFilter += " OR Genre= ?";
					}
					filterArgs.add(genre);
				}
			}
		}


		// An empty clause becomes null so the query returns every row; this also happens when only
		// languages are set, because no language test is built.
		if(sqlFilter.equals(""))
		{
			sqlFilter = null;
		}

		Cursor cursor;

		ArrayList<Song> songs = new ArrayList<Song>();


		cursor = database.query(table, null, sqlFilter, sqlFilter == null ? null : filterArgs.toArray(new String[0]), null, null, "FileName");
		if(cursor!=null && cursor.moveToFirst())
		{
			do
			{
				// Each row becomes a Song built from its Title, Genre and FileName columns, with
				// fixed values "", "" and "sin idioma" for the other arguments.
				songs.add(new Song(cursor.getString(cursor.getColumnIndex("Title")), "", "",cursor.getString(cursor.getColumnIndex("Genre")), cursor.getString(cursor.getColumnIndex("FileName")), "sin idioma"));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return songs;
	}

	public static ArrayList<CoverItem> queryCovers(SQLiteDatabase database, String table, Context context)
	{
		Cursor cursor;

		ArrayList<CoverItem> covers = new ArrayList<CoverItem>();

		cursor = database.query(table, null, null, null, null, null, null);
		if(cursor!=null && cursor.moveToFirst())
		{
			do
			{
			    // The id is looked up and decoded again for each row, so every cover gets its own
			    // bitmap of the same "icon" drawable, named by the row's FileName.
			    int id = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
			    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
			    covers.add(new CoverItem(bitmap, cursor.getString(cursor.getColumnIndex("FileName"))));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return covers;
	}

	public static ArrayList<String> queryDistinctValues(SQLiteDatabase database, String field, String table)
	{
		ArrayList<String> list = new ArrayList<String>();

		// GROUP BY returns one row per distinct non-null value; only "nombre", "Album" and "Genre"
		// are read, so any other field gives an empty list.
		Cursor cursor = database.rawQuery("SELECT * FROM " +table +" WHERE " +field+" IS NOT NULL GROUP BY "+field, null);

		if(cursor!=null && cursor.moveToFirst())
		{
			do
			{
				if(field.equals("nombre"))
				{
					list.add(cursor.getString(cursor.getColumnIndex("nombre")));
				}
				if(field.equals("Album"))
				{
					list.add(cursor.getString(cursor.getColumnIndex("Album")));
				}
				if(field.equals("Genre"))
				{
					list.add(cursor.getString(cursor.getColumnIndex(field)));
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		return list;
	}
	
	public static List<CoverItem> queryFolders(SQLiteDatabase database, Context context)
	{
		List<CoverItem> folders = new ArrayList<CoverItem>();
		
		Cursor cursor = database.query("folders", null, null, null, null, null, null);
		if(cursor!=null && cursor.moveToFirst())
		{
			do
			{
				String image = cursor.getString(cursor.getColumnIndex("imagen"));
			    // getIdentifier resolves the drawable named in the row's imagen column and returns
			    // 0 when no drawable has that name.
			    int id = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
			    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
			    folders.add(new CoverItem(bitmap, cursor.getString(cursor.getColumnIndex("nombre"))));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return folders;
	}

	/**
	 * True if any of the four lists, languages included, has an entry.
	 */
	private static boolean hasAnyFilter(SongFilter songFilter)
	{
		return (!songFilter.getAlbums().isEmpty() || !songFilter.getNames().isEmpty() || !songFilter.getGenres().isEmpty() || !songFilter.getLanguages().isEmpty());
	}
}
