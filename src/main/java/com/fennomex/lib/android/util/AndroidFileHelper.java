/*
 * Finds a writable "FennoMex" working folder, preferring the public Documents directory on
 * external storage and falling back to the app's internal files directory, and builds the
 * training-input, sample-songs and data subfolder paths from it. Files are moved between folders
 * or copied out of the app's assets into a folder, and existing targets are always skipped. Each
 * newly copied asset is registered with the media store, with its duration measured by MediaPlayer
 * and its MIME type chosen from the file extension. The class also reads assets and classpath
 * resources as text and deletes media store rows by file path.
 */
package com.fennomex.lib.android.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.fennomex.vengine.util.FileOperations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.List;

public class AndroidFileHelper {
	private static final String TAG = "AndroidFileHelper";

	private static final int RESULT_OK = -1;

	/**
	 * Decodes the asset as UTF-8 in 1024-character chunks into a StringWriter; the finally block
	 * closes the stream even when reading throws.
	 */
	public static String readFile(final AssetManager assetManager, final String fileName)
	throws IOException {
		final InputStream inputStream = assetManager.open(fileName, AssetManager.ACCESS_BUFFER);
		if (inputStream == null) {
			return "";
		}

		final StringWriter stringWriter = new StringWriter();
		final char[] buffer = new char[1024];
		try {
			final Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			int counter;
			while ((counter = reader.read(buffer)) != -1) {
				stringWriter.write(buffer, 0, counter);
			}
		}
		finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}

		return stringWriter.toString();
	}
	
	/**
	 * A missing resource throws an Exception rather than returning an empty string; unlike the
	 * other helpers this is an instance method, because it resolves the name through getClass().
	 */
	public String readResource(final String resourceName) throws Exception {
		final InputStream is = getClass().getResourceAsStream(resourceName);
		if (is == null) {
			throw new Exception("Unable to read file " + resourceName);
		}
		return FileOperations.readFileAsString(is);
	}

	/**
	 * Returns null rather than throwing when the folder still can't be written after setWritable,
	 * so getFennoMexFolder can try the next location.
	 */
	private static File getFennoMexWorkingFolder(final String path) throws Exception {
		final File folder = new File(path, "FennoMex");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		if (!folder.canWrite()) {
			folder.setWritable(true);
			if (!folder.canWrite()) {
				return null;
			}
		}
		return folder;
	}

	/**
	 * The subfolder path is built by string concatenation and is not created here, and each call
	 * resolves the base folder again and logs which storage it uses.
	 */
	public static File getFennoMexTrainingInputFolder(final Context context) throws Exception {
		final File file = getFennoMexFolder(context);
		return new File(file.getAbsolutePath() + "/training-input");
	}

	public static File getFennoMexSampleSongsFolder(final Context context) throws Exception {
		final File file = getFennoMexFolder(context);
		return new File(file.getAbsolutePath() + "/sample-songs");
	}

	public static File getFennoMexDataFolder(final Context context) throws Exception {
		final File file = getFennoMexFolder(context);
		return new File(file.getAbsolutePath() + "/data");
	}

	/**
	 * External storage is tried first; an exception is thrown only when neither the external nor
	 * the internal location gives a writable folder.
	 */
	private static File getFennoMexFolder(final Context context) throws Exception {
		File file = getFennoMexWorkingFolder(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOCUMENTS).getPath());
		if (file == null) {
			file = getFennoMexWorkingFolder(context.getFilesDir().getPath());
			if (file == null) {
				throw new Exception("Unable to create a working folder in external or in internal storage." +
						" Internal storage path: " + context.getFilesDir().getPath());
			}
			Log.i(TAG, "Using internal storage for storing temporary files...");
		}
		else {
			Log.i(TAG, "Using external storage for storing temporary files...");
		}
		return file;
	}

	/**
	 * Only regular files directly inside sourceFolder are handled, without recursing into
	 * subfolders; a name already present in the target is skipped, and a source that is not a
	 * directory does nothing.
	 */
	public static void copyAllFiles(final String sourceFolder, final File trainingInputFolder)
			throws Exception {
		final File source = new File(sourceFolder);
		if (source.isDirectory()) {
			for (File file : source.listFiles()) {
				final File target = new File(trainingInputFolder, file.getName());
				if (file.isFile() && !target.exists()) {
					copyFile(file, trainingInputFolder);
				}
			}
		}
	}

	/**
	 * Transfers the whole content through file channels and then deletes the source, so the effect
	 * is a move. The input channel is closed before the delete, and the finally block closes both
	 * channels on any path.
	 */
	private static void copyFile(final File sourceFile, final File targetFolder) throws Exception {
		final File target = new File(targetFolder, sourceFile.getName());
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			final FileOutputStream fos = new FileOutputStream(target);
			outChannel = fos.getChannel();
			final FileInputStream fis = new FileInputStream(sourceFile);
			inChannel = fis.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			inChannel.close();
			sourceFile.delete();
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	/**
	 * Creates the target folder first, then copies each name that the asset manager lists under
	 * from. Exceptions are logged and rethrown unchanged.
	 */
	public static void copyAllFilesFromAsset(final String from, final File to,
			final AssetManager assetManager, final Activity activity) throws Exception {
		try {
			to.mkdirs();
			final String[] files = assetManager.list(from);
			for (String sourceFileName : files) {
				copyFileFromAsset(from, sourceFileName, to, assetManager, activity);
			}
		} 
		catch (IOException e) {
			Log.e(TAG, "I/O Exception", e);
			throw e;
		}
		catch (Exception e) {
			Log.e(TAG, "Exception", e);
			e.printStackTrace();
			throw e;
		}
	}

	private static void copyFileFromAsset(final String from, final String sourceFileName,
			final File folderTo, final AssetManager assetManager, final Activity activity)
					throws Exception {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = assetManager.open(from + "/" + sourceFileName);
			// Checking for the target before opening an output stream means an existing file is
			// neither overwritten nor registered with the media store again.
			final String targetFileFullPath = folderTo.getAbsolutePath() + "/" + sourceFileName;
			final File targetFile = new File(targetFileFullPath);
			if (!targetFile.exists()) {
				out = new FileOutputStream(folderTo.getAbsolutePath() + "/" + sourceFileName);
				final byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// The streams are closed and flushed before registration so that MediaPlayer and
				// File.length() see the complete file.
				in.close();
				out.flush();
				out.close();
				addToMediaStore(activity, sourceFileName, targetFileFullPath);
			}
		}
		finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * Returns the duration in milliseconds, or -1 when MediaPlayer.create cannot open the path;
	 * the player is released in every case.
	 */
	private static int getSongDuration(final Activity activity, final String sourceFileFullPath)
			throws Exception {
		MediaPlayer mediaPlayer = null;
		try {
			mediaPlayer = MediaPlayer.create(activity, Uri.parse(sourceFileFullPath));
			if (mediaPlayer == null) {
				return -1;
			}
			return mediaPlayer.getDuration();
		} finally {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
		}
	}

	/**
	 * Adds the read flag, plus the write flag when write is true, to the intent, then grants the
	 * same flags on the uri to every package whose activity resolves the intent with
	 * MATCH_DEFAULT_ONLY.
	 */
	private static void grantUriPermissions(final Context context, final Intent intent, 
			final Uri uri, final boolean write) {
		final int flags = write ? Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION :
				Intent.FLAG_GRANT_READ_URI_PERMISSION;
		intent.addFlags(flags);
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> resInfoList =
				packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			final String packageName = resolveInfo.activityInfo.packageName; 
			context.grantUriPermission(packageName, uri, flags);
		}
	}

	public static void addToMediaStore(final Activity activity, final CharSequence title,
			final String filename) throws Exception {
		final int duration = getSongDuration(activity, filename);
		final long size = new File(filename).length();

		// For example, "a.m4a" gives "audio/mp4a-latm", "a.wav" gives "audio/x-wav", and any other
		// name, such as "a.mp3", gives "audio/mpeg".
		final String mimeType = filename.endsWith(".m4a") ?  "audio/mp4a-latm" :
			(filename.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, filename);
        values.put(MediaStore.MediaColumns.TITLE, title.toString());
        values.put(MediaStore.MediaColumns.SIZE, size);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.ALBUM, "FennoMexUser");
		values.put(MediaStore.Audio.AudioColumns.ARTIST, "FennoMexUser");
		// The -1 from getSongDuration means the duration is unknown, so the column is left out
		// instead of storing a negative value.
		if (duration != -1) {
            values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

        final Uri uri = MediaStore.Audio.Media.getContentUriForPath(filename);
        try {
            activity.getContentResolver().insert(uri, values);
        } catch (IllegalArgumentException e) {
            // Android 10 and later refuse a file path (DATA) from apps; the copy itself stands.
            Log.w(TAG, "The media store refused " + filename, e);
        }
        // Permissions are granted even when the insert above was refused.
        grantUriPermissions(activity, activity.getIntent(), uri, true);
	}

	/**
	 * Deletes every row whose DATA column equals the path exactly, and returns true when at least
	 * one row was removed.
	 */
	public static boolean deleteFileFromMediaStore(final Activity activity,
			final String filename) {
    	final Uri uri = MediaStore.Audio.Media.getContentUriForPath(filename);
    	final String where = MediaStore.MediaColumns.DATA + "=?";
    	final int rowsUpdated = activity.getContentResolver().delete(uri, where, new String[] { filename });
    	return rowsUpdated > 0;
    }
}
