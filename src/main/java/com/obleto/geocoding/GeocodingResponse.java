/*
 * Parses a geocoder reply into its status string and an array of GeocodingResult, one per element
 * of "results", and lets callers walk them with for-each or by index. The status constants are the
 * values getStatus can be compared with. The type constants match strings found in the types
 * arrays of results and address components.
 */
package com.obleto.geocoding;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingResponse implements Iterable<GeocodingResult> {

	public static String 
	OK="OK",
	ZERO_RESULTS="ZERO_RESULTS",
	OVER_QUERY_LIMIT="OVER_QUERY_LIMIT",
	REQUEST_DENIED="REQUEST_DENIED",
	INVALID_REQUEST="INVALID_REQUEST";



	private String status;
	private GeocodingResult[] results;

	public GeocodingResponse(JSONObject jObjResponse) throws JSONException {
		super();
		// Both "status" and "results" must be present or the constructor throws JSONException; a
		// single malformed result also aborts the whole parse.
		this.status=jObjResponse.getString("status");
		JSONArray jresults=jObjResponse.getJSONArray("results");
		results=new GeocodingResult[jresults.length()];
		for(int i=0;i<jresults.length();i++){
			results[i]=new GeocodingResult(jresults.getJSONObject(i));
		}
	}
	@Override
	public Iterator<GeocodingResult> iterator() {
		Iterator<GeocodingResult> it = new Iterator<GeocodingResult>() {

			int index = 0;

			@Override
			public boolean hasNext() {
				// Iterates in reply order; calling next past the end throws
				// ArrayIndexOutOfBoundsException rather than NoSuchElementException.
				return index<results.length;
			}

			@Override
			public GeocodingResult next() {
				return results[index++];
			}

			// Removal does nothing; the results array is never changed after construction.
			@Override
			public void remove() {

			}
		};
		return it;
	}

	public String getStatus() {
		return status;
	}

	public GeocodingResult getGeocodingResult(int index) {
		return results[index];
	}

	/**
	 * Throws on an empty array, e.g. when status is ZERO_RESULTS, so check length first.
	 */
	public GeocodingResult getFirstGeocodingResult() {
		return results[0];
	}

	public GeocodingResult getLastGeocodingResult() {
		return results[results.length-1];
	}

	public int length() {
		return results.length;
	}
	
	/**
	 * Constants definitions for the google api geocoder types.
	 */
	public final static String 
	STREET_ADDRESS="street_address",
	ROUTE="route",
	INTERSECTION="intersection",
	LOCALITY="locality",
	SUBLOCALITY="sublocality",
	NATURAL_FEATURE="natural_feature",
	AIRPORT="airport",
	PARK="park",
	ADMINISTRATIVE_AREA_LEVEL_1="administrative_area_level_1",
	ADMINISTRATIVE_AREA_LEVEL_2="administrative_area_level_2",
	ADMINISTRATIVE_AREA_LEVEL_3="administrative_area_level_3",
	COUNTRY="country",
	POSTAL_CODE="postal_code",
	NEIGHBORHOOD="neighborhood",
	COLLOQUIAL_AREA="colloquial_area",
	FLOOR="floor",
	ROOM="room",
	POST_BOX="post_box",
	SUBPREMISE="subpremise",
	PREMISE="premise",
	POSTAL_TOWN="postal_town",
	STREET_NUMBER="street_number",
	BUS_STATION="bus_station",
	PARKING="parking",
	ESTABLISHMENT="establishment",
	POLITICAL="political";

}
