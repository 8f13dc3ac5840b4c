/*
 * Forward geocoding: turns an address, with optional component filters, into the raw JSON reply of
 * the Google geocoder. The base constructor calls initTask, which installs HttpGetterByString.
 * execute then runs its doInBackground off the UI thread, and the base class hands the JSONObject,
 * or null, to the adapter.
 */
package com.obleto.geocoding;

import android.util.Log;

import com.obleto.utils.AsynchEventAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingJSON extends AbstractGeocodingProxy<String, Void, JSONObject>{


	public GeocodingJSON(AsynchEventAdapter<String, Void, JSONObject> event) {
		super(event);
	}

	@Override
	protected void initTask() {
		this.task=new HttpGetterByString();
	}
	
	class HttpGetterByString extends AbstractGeocodingProxy<String, Void, JSONObject>.HttpGetter{

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = null;
			// Accepts one argument (address) or two (address, components filter); any other count
			// yields null without a request.
			if(params.length==0||params.length>2){
				return result;
			}
			if(params[0]==null){
				return result;
			}
			// Building the url to the web service
			
			String locationPlace=null, constraints=null;
			try {
				// Form-encodes the text, e.g. "Gran Via 1" becomes "Gran+Via+1", so spaces and
				// symbols survive in the query string.
				locationPlace = URLEncoder.encode(params[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return result;
			}
			if(params.length==2){
				try {
					constraints = URLEncoder.encode(params[1], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return result;
				}

			}
			HttpRetriever agent=new HttpRetriever();
			// e.g. address "Madrid" and filter "country:ES" give
			// ...json?address=Madrid&components=country%3AES&sensor=true.
			String urlString=GOOGLE_GEOCODER+"address="+locationPlace;
			if(constraints!=null){
				urlString+="&components="+constraints;
			}
			urlString+="&sensor=true";
			Log.d("GeoCoder", urlString);		
			String jsonString=agent.retrieve(urlString);
			// A null reply or an unparsable body leaves result null, which the adapter receives
			// and must handle.
			if(jsonString!=null){
				try {
					result=new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

	}
}
