/*
 * Sends parameters form-encoded to a URL and parses the reply body as one JSONObject. The
 * parameters are encoded once. They are then written to a POST body or appended as a GET query.
 * The connection comes from HttpRetriever, so its backend.url override applies here too.
 */
package com.obleto;

import android.util.Log;

import com.obleto.geocoding.HttpRetriever;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request to one of the server scripts and parses its JSON answer.
 */
public class JSONParser {

	/**
	 * @param method "POST" sends the params form-encoded in the body, "GET" in the query
	 * @return the answer as a JSONObject, or null when the request or the JSON fails
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			// Joins name=value pairs with '&', each part URL-encoded as UTF-8; email a@b and pass
			// x give "email=a%40b&pass=x", and a null value leaves just "name=".
			StringBuilder form = new StringBuilder();
			for (NameValuePair param : params) {
				if (form.length() > 0)
					form.append('&');
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=');
				if (param.getValue() != null)
					form.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			HttpURLConnection connection;
			if (method.equals("POST")) {
				connection = HttpRetriever.open(url);
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			} else {
				// Every method other than "POST" lands here; with no params the URL ends in a bare
				// "?".
				connection = HttpRetriever.open(url + "?" + form);
			}
			return new JSONObject(HttpRetriever.read(connection));
		} catch (IOException | JSONException e) {
			Log.e("JSON Parser", "Error with " + url + ": " + e);
			return null;
		}
	}
}
