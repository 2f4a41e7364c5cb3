/*
 * Checks in the background whether a newer update exists. It parses the running build's display
 * string, opens two mutual-TLS connections under the base URL for version.txt and the package
 * checksum, and compares each server version line with the build. onPostExecute runs on the UI
 * thread and either opens the download dialog, handing the checksum over through a static field of
 * SystemUpdateActivity, or shows a no-update toast. The context must be an Activity because of the
 * dialog cast.
 */
package com.tool.systemupdate;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class AsyncCheckOTADownload extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = "VendorOTA";
	private static String VERSION_FILENAME = "version.txt";
	private static String SHA256SUM_FILENAME = "update.zip.sha256sum";
	/**
	 * Written in the background and read in onPostExecute; after reading, it holds the last line
	 * of the checksum file.
	 */
	private String sha256sum = "";
	private Context context = null;
	

	public AsyncCheckOTADownload(Context context) {
		this.context = context;
	}

	
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			String build = Build.DISPLAY;
			String[] buildVersion = build.split("-");
			String buildBrand = buildVersion[0];
			// The display string is split on hyphens into a brand, a release with its first and
			// last character dropped, and a numeric timestamp. For example, "abc-v1.5x-123" gives
			// brand "abc", release 1.5 and timestamp 123. Fewer than three parts or non-numeric
			// values throw, which ends in false.
			String buildReleaseString = buildVersion[1].substring(1, buildVersion[1].length()-1);
			float buildRelease = Float.parseFloat(buildReleaseString);
			String buildTimestampString = buildVersion[2];
			long buildTimestamp = Long.parseLong(buildTimestampString);
			URL versionURL  = null;


				versionURL = new URL(Application.getBaseURLPath() + "/"
						+ VERSION_FILENAME);

				HttpsURLConnection versionUrlConnection = (HttpsURLConnection) versionURL
						.openConnection();
				versionUrlConnection.setSSLSocketFactory(Application.getSSLContext()
						.getSocketFactory());
				// Both connections are opened before either response is read. A failure in either
				// one returns false, even if the other succeeds.
				versionUrlConnection.connect();
				
				URL sha256URL;
				sha256URL = new URL(Application.getBaseURLPath() + "/"
						+ SHA256SUM_FILENAME);

				HttpsURLConnection sha256UrlConnection = (HttpsURLConnection) sha256URL
						.openConnection();
				sha256UrlConnection.setSSLSocketFactory(Application.getSSLContext()
						.getSocketFactory());
				sha256UrlConnection.connect();

			boolean isOK = false;
			if (versionURL != null) {
				BufferedReader inputStream = new BufferedReader(
						new InputStreamReader(
								versionUrlConnection.getInputStream()));

				String serverVersionString;

				while ((serverVersionString = inputStream.readLine()) != null) {

					String[] version = serverVersionString.split("-");
					String brand = version[0];
					float release = Float.parseFloat(version[1].substring(1,
							version[1].length() - 1));
					long timestamp = Long.parseLong(version[2]);

					Log.d(TAG, "brand: " + brand + ", buildBrand: "
							+ buildBrand);
					Log.d(TAG, "release: " + release + ", buildRelease: "
							+ buildRelease);
					Log.d(TAG, "timestamp: " + timestamp + ", buildStamp: "
							+ buildTimestamp);

					// One matching line is enough, and a later non-matching line does not undo it.
					// A line matches on the same brand, a release that is not older, and a
					// strictly newer timestamp. For example, against the build above,
					// "abc-v1.5x-124" matches and "abc-v1.5x-123" does not.
					if (brand.contentEquals(buildBrand)
							&& release >= buildRelease
							&& timestamp > buildTimestamp) {
						isOK = true;
					}
				}
				inputStream.close();
			}
			if (sha256URL != null) {
				BufferedReader in = new BufferedReader(
						new InputStreamReader(
								sha256UrlConnection.getInputStream()));

				String serverSha256String;

				while ((serverSha256String = in.readLine()) != null) {
					// Each line overwrites the previous one, so only the last line of the checksum
					// file is kept.
					sha256sum = serverSha256String;
				}
				in.close();
			}
			return isOK;
		} catch (MalformedURLException error) {
			error.printStackTrace();
			Log.d(TAG, "URL malformed: " + error.getMessage());
		} catch (IOException error) {
			error.printStackTrace();
			Log.d(TAG, "File not found: " + error.getMessage());
		} catch (Exception error) {
			error.printStackTrace();
			Log.d(TAG, "Some other problem: " + error.getMessage());
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The checksum is handed over only when an update was found; otherwise the static field
		// keeps whatever value it had before.
		if (result) {
			((Activity) context).showDialog(SystemUpdateActivity.OTADOWNLOAD_DIALOG);
			SystemUpdateActivity.sha256sumFromServer=sha256sum;
		} else {
			Toast.makeText(context, R.string.noUpdateOTA, Toast.LENGTH_LONG).show();
		}
	}
}
