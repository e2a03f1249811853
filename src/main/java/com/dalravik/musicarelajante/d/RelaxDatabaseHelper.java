package com.dalravik.musicarelajante.d;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Singleton over a prebuilt database shipped in assets as relax.sqlite. On first run, or when the
 * version changes, the asset is copied over the database file.
 */
public class RelaxDatabaseHelper extends SQLiteOpenHelper 
{
	private boolean needsCopy = false;

	private boolean needsUpgrade = false;

	private Context context;

	private static File databaseFile;

	private static RelaxDatabaseHelper instance;

	private int openCount = 0;

	/**
	 * Opening the database fires onCreate or onUpgrade, which only set flags. The copy runs after
	 * that handle is closed. A SQLiteException skips the remaining steps; a failed copy is thrown.
	 */
	private RelaxDatabaseHelper(Context context)
	{
		// Version 2 has to match the user_version written in setUserVersion.
		super(context, "relax.sqlite", null, 2);

		this.context = context;

		SQLiteDatabase database = null;
		try
		{
			database = getReadableDatabase();

			if(database != null)
			{
				close();
			}

			databaseFile = context.getDatabasePath("relax.sqlite"); //obtenemos la ruta donde se encontrará nuestro archivo de bases de datos

			if(needsCopy)
			{
				copyFromAssets(); //copiamos el contenido del archivo de bases de datos en la ruta especificada para poder acceder luego como si fuera una base de datos creada dinamicamente.
			}

			if(needsUpgrade)
			{
				applyUpgrade();
			}
		} 
		catch(SQLiteException e)
		{
		} 
		finally
		{
			if(database != null && database.isOpen())
			{
				database.close();
			}
		}
	}

	public static synchronized RelaxDatabaseHelper getInstance(Context context)//obtiene una instancia de la base de datos
	{
		if(instance == null)
		{
			// The application context is kept so the singleton holds no Activity.
			instance=new RelaxDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		needsCopy = true;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Any upgrade replaces the whole file with the asset, so data written into it since is
		// lost.
		needsCopy=true;
		needsUpgrade=true;
	}

	@Override
	public synchronized void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		// Counts opens so that close only really closes when the count returns to zero.
		openCount++;
		if (!db.isReadOnly())
		{
			// Foreign keys are switched on only for writable connections.
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}

	private void applyUpgrade()
	{
	}

	private void copyFromAssets()
	{
		AssetManager assetManager=context.getResources().getAssets();

		InputStream is=null;
		OutputStream os=null;
		try {

			//copy the database file from the asset folder to the app specific folder.
			is=assetManager.open("relax.sqlite");
			// Overwrites any existing database file, copying it 1024 bytes at a time.
			os=new FileOutputStream(databaseFile);
			byte[] buffer = new byte[1024];
			int length;

			//repeat copy data until EOF.
			while((length = is.read(buffer))!=-1)
			{
				os.write(buffer, 0, length);
			}
		}catch(IOException e){
			// A partial copy is removed and not stamped, so the next start copies the asset again.
			databaseFile.delete();
			throw new RuntimeException(e);
		}finally
		{
			try{
				if(is!=null) is.close();
			}catch(IOException e) {}
			try{
				if(os!=null) os.close();
			}catch(IOException e){}
		}

		// Stamping version 2 on the copied file keeps the next open from calling onCreate or
		// onUpgrade again.
		setUserVersion();
		needsCopy=false;
	}

	@Override
	public synchronized void close()
	{
		// Each close must pair with one open, or the count drifts away from zero.
		openCount--;
		if(openCount == 0)
		{
			super.close();
		}
	}

	private void setUserVersion()
	{
		SQLiteDatabase newdb = null;
		try
		{
			newdb = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
			newdb.execSQL("PRAGMA user_version = 2"); //permite llevar un control sobre la versión de la base de datos y se inicializa en 2
		}
		catch (SQLiteException e)
		{
		}
		finally
		{
			if(newdb != null && newdb.isOpen())
			{
				newdb.close();
			}
		}
	}


}
