/*
 * Shares plain text, a resource read from a URL, or a byte array through the Android send chooser,
 * launched from the Unity player's current activity. Each public method logs and ignores empty
 * input, then moves to the UI thread. Text goes straight into the chooser. Resources and byte
 * arrays go through an AsyncTask whose background step copies the content into an app-private file
 * with shareDataImpl and attaches a content URI to the intent. onPostExecute opens the chooser
 * only when that step returned an intent, so an I/O failure is logged and nothing is shown.
 */
package com.zalvera.nativeservices.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zalvera.nativeservices.R;
import com.zalvera.nativeservices.Utils;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class ShareApi
{

	private static final String TAG = "ShareApi";

	/**
	 * Null or empty text is logged and ignored; otherwise the text becomes EXTRA_TEXT of a
	 * text/plain send intent.
	 */
	public static void shareText(final String text)
	{
		if (TextUtils.isEmpty(text))
		{
			Utils.logE("NativeServicesShareAPIShareText error: text is empty");
			return;
		}
		Activity currentActivity = UnityPlayer.currentActivity;
		currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				sharingIntent.setType("text/plain");
				// The activity is read again inside run, so the chooser starts from whichever
				// activity is current when the runnable executes.
				final Activity activity = UnityPlayer.currentActivity;
				activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.com_zalvera_nativeservices_share)));
			}
		});
	}

	/**
	 * resourceUri must be a string java.net.URL can open; text is optional and may be null or
	 * empty.
	 */
	public static void shareResource(final String resourceUri, final String text)
	{
		if (TextUtils.isEmpty(resourceUri))
		{
			Utils.logE("NativeServicesShareAPIShareResource error: resourceUri is empty");
			return;
		}
		Activity mainActivity = UnityPlayer.currentActivity;
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The task is created and executed on the UI thread, so its onPostExecute also
				// runs there and can start an activity.
				new ShareResourceTask().execute(resourceUri, text);
			}
		});
	}

	/**
	 * An empty or null mimeType is replaced with application/octet-stream later, in shareDataImpl.
	 */
	public static void shareData(final byte[] data, final String mimeType, final String text)
	{
		if (data == null || data.length == 0)
		{
			Utils.logE("NativeServicesShareAPIShareData error: data is empty");
			return;
		}
		Activity mainActivity = UnityPlayer.currentActivity;
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new ShareDataTask(text, mimeType).execute(data);
			}
		});
	}

	/**
	 * Carries the optional text and MIME type for one byte-array share; the bytes arrive as the
	 * single execute argument.
	 */
	private static class ShareDataTask extends AsyncTask<byte[], Void, Intent>
	{

		private String shareText;
		private String mimeType;

		ShareDataTask(String sharedText, String mimeType)
		{
			this.shareText = sharedText;
			this.mimeType = mimeType;
		}

		@Override
		protected Intent doInBackground(byte[]... params)
		{
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			if (!TextUtils.isEmpty(shareText))
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			InputStream inputStream = null;
			try
			{
				inputStream = new ByteArrayInputStream(params[0]);
				shareDataImpl(inputStream, mimeType, sharingIntent);
			}
			catch (IOException e)
			{
				Log.e(TAG, "File I/O exception for share data " + mimeType, e);
				Utils.logE("NativeServicesShareAPIShareData error: {0}", e.getMessage());
				// A null result tells onPostExecute to skip the chooser.
				return null;
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			return sharingIntent;
		}

		@Override
		protected void onPostExecute(Intent sharingIntent)
		{
			if (sharingIntent == null)
			{
				return;
			}
			final Activity activity = UnityPlayer.currentActivity;
			activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.com_zalvera_nativeservices_share)));
		}
	}

	private static class ShareResourceTask extends AsyncTask<String, Void, Intent>
	{

		@Override
		protected Intent doInBackground(String... params)
		{
			String resourceUri = params[0];
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			// With only one argument, or empty text, EXTRA_TEXT stays unset.
			if (params.length > 1 && !TextUtils.isEmpty(params[1]))
				sharingIntent.putExtra(Intent.EXTRA_TEXT, params[1]);
			// The MIME type is guessed from the URL's extension, so ".../photo.png" gives "png"
			// and then "image/png". A URL without an extension leaves it null.
			String extension = MimeTypeMap.getFileExtensionFromUrl(resourceUri);
			String mimeType = !TextUtils.isEmpty(extension) ? MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(extension) : null;
			InputStream inputStream = null;
			try
			{
				// The stream is opened in doInBackground, keeping the read off the UI thread.
				inputStream = new URL(resourceUri).openStream();
				shareDataImpl(inputStream, mimeType, sharingIntent);
			}
			catch (IOException e)
			{
				Log.e(TAG, "File I/O exception for " + resourceUri, e);
				Utils.logE("NativeServicesShareAPIShareResource download error: {0}", e.getMessage());
				return null;
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}

			return sharingIntent;
		}

		@Override
		protected void onPostExecute(Intent sharingIntent)
		{
			if (sharingIntent == null)
			{
				return;
			}
			final Activity activity = UnityPlayer.currentActivity;
			activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.com_zalvera_nativeservices_share)));
		}
	}

	// Writes the stream to a private file and attaches a content URI for it to the intent
	private static void shareDataImpl(InputStream inputStream, String mimeType, Intent sharingIntent) throws IOException
	{
		final Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
		if (TextUtils.isEmpty(mimeType))
			mimeType = "application/octet-stream";
		// The filename is the current time in milliseconds, a dot, and the extension mapped from
		// the MIME type, so "image/png" gives something like "123456.png".
		String filename = System.currentTimeMillis() + ".";
		filename += MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

		OutputStream outputStream = null;
		try
		{
			// The stored name is "share.clip." plus the hex hash code of that filename.
			// MODE_PRIVATE overwrites any earlier file with the same name.
			outputStream = applicationContext.openFileOutput("share.clip." + Integer.toHexString(filename.hashCode()), Context.MODE_PRIVATE);
			copy(inputStream, outputStream);

			outputStream.flush();

			StringBuilder uri = new StringBuilder("content://");
			// The authority is the package name plus ".NativeServicesProvider", and the path is
			// "/shared/" plus the filename.
			uri.append(applicationContext.getPackageName()).append(".NativeServicesProvider/shared/").append(filename);
			final Uri fileUri = Uri.parse(uri.toString());

			applicationContext.grantUriPermission(applicationContext.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

			sharingIntent.setType(mimeType);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			// This flag lets the app that receives the intent read the content URI.
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		finally
		{
            // The output stream is closed even when copying throws, and the exception still
            // reaches the calling task.
            if (outputStream != null)
                outputStream.close();
		}
	}

	/**
	 * Copies 1024 bytes at a time until read returns -1; neither stream is closed here, because
	 * the callers close them.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer, 0, 1024)) != -1){
			out.write(buffer, 0, read);
		}
	}
}
