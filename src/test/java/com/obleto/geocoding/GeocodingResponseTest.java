/*
 * Robolectric tests that GeocodingResponse reads a geocoding JSON reply: its status, its results
 * in order, each result's address components with their types, and the geometry with location,
 * location type, viewport and optional bounds. The result helper builds one result string, and
 * each test passes a whole reply through the JSONObject constructor.
 */
package com.obleto.geocoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeocodingResponseTest {

	/**
	 * Used as every viewport and, when requested, as bounds. The assertions read back its
	 * southwest latitude 4.5 and northeast longitude -74.0.
	 */
	private static final String BOX = "{'northeast':{'lat':4.7,'lng':-74.0},'southwest':{'lat':4.5,'lng':-74.2}}";

	/**
	 * bounds is pasted right after the viewport inside geometry, so it must begin with a comma to
	 * add a bounds entry, or be empty to leave bounds out. Single-quoted strings are accepted by
	 * org.json.
	 */
	private static String result(String name, String type, String bounds) {
		return "{'address_components':[{'long_name':'" + name + "','short_name':'" + name + "','types':['" + type
				+ "','political']}],'formatted_address':'" + name + ", Colombia','types':['" + type + "'],"
				+ "'geometry':{'location':{'lat':4.6,'lng':-74.1},'location_type':'APPROXIMATE','viewport':" + BOX
				+ bounds + "}}";
	}

	@Test
	public void readsResultsWithAndWithoutBounds() throws Exception {
		GeocodingResponse response = new GeocodingResponse(new JSONObject("{'status':'OK','results':["
				+ result("Bogotá", "locality", ",'bounds':" + BOX) + "," + result("Chapinero", "neighborhood", "")
				+ "]}"));
		assertEquals(GeocodingResponse.OK, response.getStatus());
		assertEquals(2, response.length());

		GeocodingResult city = response.getFirstGeocodingResult();
		// The component types are the given type plus "political", so the locality result must not
		// match NEIGHBORHOOD.
		assertTrue(city.getAddressComponents()[0].typesContains(GeocodingResponse.LOCALITY));
		assertFalse(city.getAddressComponents()[0].typesContains(GeocodingResponse.NEIGHBORHOOD));
		assertTrue(city.getGeometry().isBounds());
		assertEquals(4.5, city.getGeometry().getBounds().southwestLatitude, 0);
		assertEquals(-74.0, city.getGeometry().getViewport().northeastLongitude, 0);

		GeocodingResult neighborhood = response.getLastGeocodingResult();
		assertEquals("Chapinero", neighborhood.getAddressComponents()[0].getLongName());
		// The second result was built without bounds, so isBounds is false while the location is
		// still read.
		assertFalse(neighborhood.getGeometry().isBounds());
		assertEquals(4.6, neighborhood.getGeometry().getLatitude(), 0);
		assertEquals("APPROXIMATE", neighborhood.getGeometry().getLocationType());

		// The iterator must yield the same results as index access, in order, and stop after
		// exactly two.
		int seen = 0;
		for (GeocodingResult each : response)
			assertEquals(response.getGeocodingResult(seen++), each);
		assertEquals(2, seen);
	}

	@Test
	public void zeroResultsHasNone() throws Exception {
		// An empty results array gives an iterator with nothing to return.
		GeocodingResponse response = new GeocodingResponse(new JSONObject("{'status':'ZERO_RESULTS','results':[]}"));
		assertEquals(GeocodingResponse.ZERO_RESULTS, response.getStatus());
		assertFalse(response.iterator().hasNext());
	}
}
