/*
 * Holds one ad read from a JSON object and starts downloading its image in the constructor. The
 * image stays null until the download finishes.
 */
package com.obleto;

import android.graphics.Bitmap;

import com.obleto.utils.AsynchEventAdapter;
import com.obleto.utils.GetBitmapFromUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad {
	private String link;
	private String image_link;
	private Bitmap image;
	private long timeInterval;
	
	public String toString() {
		return link + " " + timeInterval + "  " + image + " " + image_link;
	}
	
	@SuppressWarnings("unchecked")
	public Ad(JSONObject json, CallbackSetAdFunction function, final boolean isLast) {
		try {
			link = json.getString("link_ads");
			image_link = json.getString("image_link_ads");
			timeInterval = Long.parseLong(json.getString("interval_ads"));
			GetBitmapFromUrl proxy = new GetBitmapFromUrl(new AsynchEventAdapter<String, Void, Bitmap>() {
				@Override
				public void onPostExecute(Bitmap result) {
						image = result;
						// Only an ad built with isLast true calls the callback, and only once its
						// own image has arrived.
						if (isLast) {
							function.onLastAdRetrieved();
						}
				}			
				@Override
				public void onPreExecute() {
				}
				@Override
				public void onProgressUpdate(Void... progresses) {
				}			
			});
			proxy.execute(image_link);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getImage() {
		return image;
	}

	public String getLink() {
		return link;
	}
	
	public long getTimeInterval() {
		return timeInterval;
	}

	public interface CallbackSetAdFunction {
		public void onLastAdRetrieved();
	}
}
