/*
 * Opens HTTP connections, optionally moved to the backend.url base, and reads answers as UTF-8
 * text. JSONParser and GetBitmapFromUrl call the static methods. retrieve chains them and turns
 * failures into null.
 */
package com.obleto.geocoding;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP access for the geocoder and the server scripts.
 */
public class HttpRetriever {

	/**
	 * Opens a connection to url. When the system property backend.url is set, the request goes
	 * to that base instead, keeping the path and query of url.
	 */
	public static HttpURLConnection open(String url) throws IOException {
		String backend = System.getProperty("backend.url");
		if (backend != null && !backend.isEmpty()) {
			// getFile keeps the path and query but drops the scheme, host and port, so a URL
			// ending "/a.php?x=1" becomes the base followed by "/a.php?x=1".
			url = backend + new URL(url).getFile();
		}
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * @return the body of the answer, decoded as UTF-8
	 */
	public static String read(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies 4096-byte chunks until read returns -1; the finally closes the stream even
			// when reading fails.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * @return the body of a GET to url, or null on failure
	 */
	public String retrieve(String url) {
		try {
			return read(open(url));
		} catch (IOException e) {
			Log.e("HttpRetriever", "Error with " + url + ": " + e);
			return null;
		}
	}
}
