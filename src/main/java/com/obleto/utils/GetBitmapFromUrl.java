/*
 * Downloads and decodes an image on the task's background thread, through HttpRetriever so the
 * backend.url override applies. An IO error gives a null bitmap, as does data BitmapFactory cannot
 * decode. The stream is closed either way.
 */
package com.obleto.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obleto.geocoding.AbstractGeocodingProxy;
import com.obleto.geocoding.HttpRetriever;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads the image at the url given to execute and hands it (null on failure) to the adapter.
 */
public class GetBitmapFromUrl extends AbstractGeocodingProxy<String, Void, Bitmap> {

	public GetBitmapFromUrl(AsynchEventAdapter<String, Void, Bitmap> event) {
		super(event);
	}

	@Override
	protected void initTask() {
		this.task = new HttpGetter() {
			@Override
			protected Bitmap doInBackground(String... params) {
				try {
					// Only params[0] is read; any further URLs are ignored.
					InputStream input = HttpRetriever.open(params[0]).getInputStream();
					try {
						return BitmapFactory.decodeStream(input);
					} finally {
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
		};
	}
}
