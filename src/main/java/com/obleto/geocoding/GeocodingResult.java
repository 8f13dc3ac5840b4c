/*
 * Decodes one element of a geocoder reply's results array into address components, geometry,
 * formatted address and types. The constructor reads each part in turn, building an
 * AddressComponents per entry and one Geometry. Geometry builds a Viewport for the required
 * viewport and another for bounds when present. Any missing required key raises JSONException, so
 * a result is either fully built or not built at all. AddressComponents, Geometry and Viewport are
 * inner classes, so each instance belongs to its enclosing result.
 */
package com.obleto.geocoding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingResult {

	AddressComponents[] addressComponents;
	Geometry geometry;
	String formattedAddress;
	String[] types;

	public GeocodingResult(JSONObject jObjResult)
			throws JSONException {
		super();

		// Required keys are address_components, geometry, formatted_address and types, read in
		// that order.
		JSONArray address_c=jObjResult.getJSONArray("address_components");

		this.addressComponents=new AddressComponents[address_c.length()];
		for(int i=0;i<address_c.length();i++){
			this.addressComponents[i]=new AddressComponents(address_c.getJSONObject(i));
		}

		this.geometry=new Geometry(jObjResult.getJSONObject("geometry"));

		this.formattedAddress=jObjResult.getString("formatted_address");

		JSONArray types=jObjResult.getJSONArray("types");
		this.types=new String[types.length()];
		for(int i=0;i<this.types.length;i++){
			this.types[i]=types.getString(i);
		}
	}

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public AddressComponents[] getAddressComponents() {
		return addressComponents;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public String[] getTypes() {
		return types;
	}




	/**
	 * The AddressComponents struct holds one component
	 * of the address of a geocoding result.
	 * 
	 * @see Geometry
	 */
	public class AddressComponents {
		String long_name;
		String short_name;
		String[] types;

		/**
		 * long_name, short_name and types are all required; an empty types array gives a
		 * zero-length array, not null.
		 */
		public AddressComponents(JSONObject jObjAddressComponents) throws JSONException {
			this.long_name=jObjAddressComponents.getString("long_name");
			this.short_name=jObjAddressComponents.getString("short_name");
			JSONArray arr=jObjAddressComponents.getJSONArray("types");
			int size=arr.length();
			this.types=new String[size];
			for(int i=0;i<size;i++){
				this.types[i]=arr.getString(i);
			}
		}



		/**
		 * Complete text description or name of the address component as returned by the Geocoder.
		 * 
		 * @return
		 */
		public String getLongName() {
			return long_name;
		}

		/**
		 * Abbreviated textual name for the address component, if available.
		 * 
		 * @return
		 */
		public String getShortName() {
			return short_name;
		}


		public String[] getTypes() {
			return types;
		}

		/**
		 * 
		 * @return <code>true</code> if type is between the types of this <code>AddressComponents</code>
		 */
		public boolean typesContains(String type){
			// Linear scan with equals on each stored type, e.g. types ["locality","political"]
			// with type "political" returns true; a null type compares false against every entry.
			boolean is=false;
			for(String s:types){
				if(s.equals(type)){
					is=true;
					break;
				}
			}
			return is;
		}

	}

	/**
	 * Location of a result: location type, point coordinates, the suggested viewport and the
	 * optional bounds.
	 */
	public class Geometry{

		/**
		 * It indicates that the returned result is precise.
		 */
		public static final String ROOFTOP="ROOFTOP";
		/**
		 * It indicates that the returned result reflects an approximation (usually on a road) interpolated between two precise points (such as intersections).
		 */
		public static final String RANGE_INTERPOLATED="RANGE_INTERPOLATED";
		/**
		 * It indicates that the returned result is the geometric center of a result such as a polyline (for example, a street) or polygon (region).
		 */
		public static final String GEOMETRIC_CENTER="GEOMETRIC_CENTER";
		/**
		 * It indicates that the returned result is approximate. Such a result is usually a point, but also may be a square representing a ZIP Code.
		 */
		public static final String APPROXIMATE="APPROXIMATE";
		
		String location_type;
		String[] types;
		double latitude;
		double longitude;
		Viewport viewport;
		Viewport bounds;

		
		/**
		 * Constructor
		 * 
		 * @param jObjGeometry
		 * @throws JSONException
		 */
		public Geometry(JSONObject jObjGeometry) throws JSONException {

			// location_type and location.lat/lng are required; the coordinates are kept as
			// primitives.
			this.location_type=jObjGeometry.getString("location_type");
			JSONObject location=jObjGeometry.getJSONObject("location");
			this.latitude=location.getDouble("lat");
			this.longitude=location.getDouble("lng");
			// viewport is required and must have both corners, each with lat and lng.
			JSONObject northeast=jObjGeometry.getJSONObject("viewport").getJSONObject("northeast");
			JSONObject southwest=jObjGeometry.getJSONObject("viewport").getJSONObject("southwest");
			
			this.viewport=new Viewport(northeast.getDouble("lat"),
					northeast.getDouble("lng"),
					southwest.getDouble("lat"),
					southwest.getDouble("lng"));
			// isNull is true both when bounds is absent and when it is JSON null, so bounds stays
			// null in either case and isBounds reports false.
			if(!jObjGeometry.isNull("bounds")){
				northeast=jObjGeometry.getJSONObject("bounds").getJSONObject("northeast");
				southwest=jObjGeometry.getJSONObject("bounds").getJSONObject("southwest");
				
				this.bounds=new Viewport(northeast.getDouble("lat"),
						northeast.getDouble("lng"),
						southwest.getDouble("lat"),
						southwest.getDouble("lng"));
			}
		}

		/**
		 * 
		 * @see ROOFTOP
		 * see RANGE_INTERPOLATED
		 * @see GEOMETRIC_CENTER
		 * @see APPROXIMATE
		 */
		public String getLocationType() {
			return this.location_type;
		}

		public String[] getTypes() {
			return types;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public Viewport getViewport() {
			return viewport;
		}
		
		/**
		 * Check this before using getBounds, which returns null when the reply had no bounds.
		 */
		public boolean isBounds(){
			return bounds!=null;
		}
		
		public Viewport getBounds() {
			return bounds;
		}

		/**
		 * Essentially, the GeocodingResult is the smallest bounding rectangle conforming to the Google API
		 * requested place definition. The Viewport is the recommended resizing of the GeocodingResult's
		 * bounding area.
		 */
		public class Viewport{
			/**
			 * Public mutable fields; corners are stored as given, with no check that northeast
			 * lies north or east of southwest.
			 */
			public double northeastLatitude;
			public double northeastLongitude;
			public double southwestLatitude;
			public double southwestLongitude;
			
			public Viewport(double northeastLatitude, double northeastLongitude,
					double southwestLatitude, double southwestLongitude) {
				super();
				this.northeastLatitude = northeastLatitude;
				this.northeastLongitude = northeastLongitude;
				this.southwestLatitude = southwestLatitude;
				this.southwestLongitude = southwestLongitude;
			}
			
		}
	}
}
