/*
 * Reverse geocoding: turns a latitude and longitude into the geocoder's JSON reply for that point.
 * initTask, called from the base constructor, installs HttpGetterByDouble. When run, it signals
 * progress once, downloads the reply and returns it parsed, or null, and the base class forwards
 * that to the adapter.
 */
package com.obleto.geocoding;

import android.util.Log;

import com.obleto.utils.AsynchEventAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class InverseGeocodingJSON extends AbstractGeocodingProxy<Double, Void, JSONObject>{

	public InverseGeocodingJSON(AsynchEventAdapter<Double, Void, JSONObject> event) {
		super(event);
	}
	
	@Override
	protected void initTask() {
		this.task=new HttpGetterByDouble();
		
	}
	
	class HttpGetterByDouble extends AbstractGeocodingProxy<Double, Void, JSONObject>.HttpGetter{
		
		@Override
		protected JSONObject doInBackground(Double... params) {
			JSONObject result=null;
			// Exactly two values, latitude then longitude, are required; any other count returns
			// null without a request.
			if(params.length!=2){
				return result;
			}
			// Building the url to the web service
			String latitude=String.valueOf(params[0]);
			String longitude=String.valueOf(params[1]);
			// e.g. 40.4168 and -3.7038 give ...json?latlng=40.4168,-3.7038&sensor=true; a null
			// value would be written as "null".
			String urlString=GOOGLE_GEOCODER+"latlng="+latitude+","+longitude;
			urlString+="&sensor=true";
			
			Log.d("Inverse geocoding", urlString);
			
			// Notify the listener before downloading data
			this.publishProgress();
			HttpRetriever agent=new HttpRetriever();
			String jsonString=agent.retrieve(urlString);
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
