// Stand-in for the device's media provider (MediaStore), which Robolectric lacks: Robolectric's
// own fake accepts only the media folders for video and audio, not Download. It keeps each file
// inserted into a collection on disk under external storage, at its RELATIVE_PATH and
// DISPLAY_NAME, with only the calls that Engine makes. The start and the tests register it.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MediaProvider extends ContentProvider
{
	final Map<Long, File> files = new ConcurrentHashMap<>();
	final AtomicLong ids = new AtomicLong();

	@Override public boolean onCreate() { return true; }

	/** As on a device, a name that is taken gets " (1)", " (2)"... before its extension. */
	@Override public synchronized Uri insert(Uri collection, ContentValues values)
	{
		File folder = new File(Environment.getExternalStorageDirectory(),
			values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
		int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
		File file = new File(folder, name);
		for(int i = 1; file.exists(); i++)
			file = new File(folder, name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
		try
		{
			folder.mkdirs();
			file.createNewFile();
		}
		catch(Exception e)
		{
			return null;
		}
		long id = ids.incrementAndGet();
		files.put(id, file);
		return ContentUris.withAppendedId(collection, id);
	}

	@Override public ParcelFileDescriptor openFile(Uri uri, String mode)
		throws FileNotFoundException
	{
		File file = files.get(ContentUris.parseId(uri));
		if(file == null) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	/** IS_PENDING is the only column updated, and a file here is never hidden. */
	@Override public int update(Uri uri, ContentValues values, String where, String[] args)
	{
		return files.containsKey(ContentUris.parseId(uri)) ? 1 : 0;
	}

	@Override public int delete(Uri uri, String where, String[] args)
	{
		File file = files.remove(ContentUris.parseId(uri));
		return file != null && file.delete() ? 1 : 0;
	}

	/**
	 * Gives null for every uri, where the device's MediaStore reports the item's MIME type.
	 */
	@Override public String getType(Uri uri) { return null; }

	@Override public Cursor query(Uri uri, String[] projection, String where, String[] args,
		String order)
	{
		// Every query gives null here, unlike the device's MediaStore, which returns a Cursor.
		return null;
	}
}
