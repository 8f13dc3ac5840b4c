/*
 * Runs the home screen: a rotating ads banner, a list of reported incidents and a report flow. Ads
 * reach adsAdapter from GetAds, and showAd cycles them with a main-looper Handler. Incidents are
 * fetched by synchEvent and parsed on the request's thread in onAcceptedRequest. showEvents then
 * shows them on the UI thread, keeping events and the list rows in the same order. A report goes
 * through askKind, askComment and report, then a Placer that geocodes the device location or the
 * session city and saves the User_event.
 */
package com.obleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obleto.geocoding.GeocodingJSON;
import com.obleto.geocoding.GeocodingResponse;
import com.obleto.geocoding.GeocodingResult;
import com.obleto.geocoding.InverseGeocodingJSON;
import com.obleto.utils.AsynchEventAdapter;
import com.obleto.utils.AsynchUserEventsAdapter;
import com.obleto.utils.GetAds;
import com.obleto.utils.SynchEventsAdapter;
import com.obleto.utils.Utils;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's home after login: the ads banner, the reported incidents (a plain list stands in for
 * the map) and the button to report one.
 */
public class MainActivity extends Activity
		implements Ad.CallbackSetAdFunction, AsynchUserEventsAdapter, SynchEventsAdapter {

	// The kinds of incident; id_category is the position in this order, from 1.
	static final int[] KINDS = { R.string.abusoAMujer, R.string.asaltoAComercio, R.string.asaltoAManoArmada,
			R.string.asaltoAVivienda, R.string.cosquilleo, R.string.roboAVehiculos };

	// User Shared Preferences
	private static final String USER_DATA = "userData";
	/**
	 * Keys in the userData preferences: idUser becomes the reporting user, and cityUser is
	 * geocoded when the device has no location.
	 */
	private static final String ID_USER = "idUser";
	private static final String CITY_USER = "cityUser";

	private ImageView adsImageView;
	private ListView map;
	/**
	 * Bound to the main looper, so nextAd runs on the UI thread and may touch adsImageView.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Replaced wholesale by adsAdapter; null or empty means the banner shows nothing.
	 */
	private List<Ad> ads;
	/**
	 * Index into ads of the ad on screen, always reduced modulo ads.size() by showAd; a banner
	 * click opens this ad's link.
	 */
	private int shownAd;
	/**
	 * Incidents in the list's display order; item clicks index it by position, so showEvents
	 * replaces it together with the adapter.
	 */
	List<User_event> events = new ArrayList<User_event>();

	// keeps the ads GetAds found; with none running the banner stays empty
	final AsynchEventAdapter<Void, Void, List<Ad>> adsAdapter = new AsynchEventAdapter<Void, Void, List<Ad>>() {
		@Override
		public void onPreExecute() {
		}

		@Override
		public void onPostExecute(List<Ad> result) {
			// Stores the ads without showing them; the first appears when onLastAdRetrieved runs.
			// A null result goes straight to showAd(0), which clears the banner and cancels any
			// pending switch.
			ads = result;
			if (result == null) {
				showAd(0);
			}
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}
	};

	private final Runnable nextAd = new Runnable() {
		@Override
		public void run() {
			// Moves to the next ad; showAd wraps the index, so the ads cycle until onDestroy
			// removes this callback.
			showAd(shownAd + 1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		adsImageView = (ImageView) findViewById(R.id.adsImageView);
		map = (ListView) findViewById(R.id.map);

		adsImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ads != null && !ads.isEmpty()) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ads.get(shownAd).getLink())));
				}
			}
		});
		map.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showEvent(events.get(position));
			}
		});
		findViewById(R.id.createEventBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				askKind();
			}
		});

		// Both loads start here; their answers come back through adsAdapter and the request
		// callbacks further down.
		new GetAds(adsAdapter, now(), this).execute();
		synchEvent();
	}

	@Override
	protected void onDestroy() {
		// Drops a pending nextAd so the rotation does not keep posting to a finished activity's
		// views.
		handler.removeCallbacks(nextAd);
		super.onDestroy();
	}

	private static String now() {
		// Gives text such as "2014-05-03 09:40:00" in the device's default time zone; Locale.US
		// keeps the digits ASCII whatever the device language.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/******************************************** ADS **********************************************/

	// shows the ad at index (wrapping around) for its interval, then the next one
	private void showAd(int index) {
		// Cancels any pending switch first, so repeated calls never leave two rotations running.
		handler.removeCallbacks(nextAd);
		if (ads == null || ads.isEmpty()) {
			adsImageView.setImageDrawable(null);
			return;
		}
		// Wraps around: with 3 ads, index 3 shows ad 0 again.
		shownAd = index % ads.size();
		Ad ad = ads.get(shownAd);
		adsImageView.setImageBitmap(ad.getImage());
		// The interval is in seconds: an interval of 5 posts nextAd after 5000 ms.
		handler.postDelayed(nextAd, ad.getTimeInterval() * 1000);
	}

	@Override
	public void onLastAdRetrieved() {
		// Starts the rotation at the first ad once GetAds reports its last ad.
		showAd(0);
	}

	/******************************************** INCIDENTS **********************************************/

	@Override
	public void synchEvent() {
		// Asks for every incident ordered by time_user_event DESC, so the list shows the newest
		// first; the other filters are left null.
		new Utils().doAllUserEventsRequest(null, "time_user_event DESC", null, null, this);
	}

	private static String text(JSONObject row, String name) throws JSONException {
		// isNull is true for a missing key as well as for JSON null, so absent columns become null
		// instead of throwing.
		return row.isNull(name) ? null : row.getString(name);
	}

	private static Double number(JSONObject row, String name) throws JSONException {
		// Same as text, but for numeric columns, boxed so that a missing coordinate stays null.
		return row.isNull(name) ? null : row.getDouble(name);
	}

	// runs on the request's background thread
	@Override
	public void onAcceptedRequest(String result) {
		final List<User_event> found = new ArrayList<User_event>();
		try {
			// Expects an object holding a "user_events" array. A missing array or unparsable text
			// ends in onFailedRequest, as a failed request does.
			JSONArray rows = new JSONObject(result).getJSONArray("user_events");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				User_event event = new User_event(text(row, "id_user"), text(row, "id_category"),
						text(row, "locality_user_event"), text(row, "sublocality_user_event"),
						text(row, "neighborhood_user_event"), text(row, "country_user_event"),
						text(row, "city_user_event"), text(row, "comment_user_event"),
						text(row, "has_picture_user_event"), text(row, "url_picture_user_event"),
						text(row, "location_type_user_event"), number(row, "latitude_user_event"),
						number(row, "longitude_user_event"), text(row, "time_user_event"));
				event.setIdUserEvent(text(row, "id_user_event"));
				found.add(event);
			}
		} catch (JSONException | MalformedURLException e) {
			e.printStackTrace();
			// onFailedRequest does its own runOnUiThread, so it may be called from this thread;
			// the return keeps a partial list from being shown.
			onFailedRequest();
			return;
		}
		// Views may only be changed on the UI thread, hence the hop.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showEvents(found);
			}
		});
	}

	// runs on the request's background thread
	@Override
	public void onFailedRequest() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clears the list and events together, so a later click cannot reach a stale
				// incident.
				showEvents(new ArrayList<User_event>());
				Toast.makeText(MainActivity.this, "No hay incidentes reportados", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	public void onPostExecute(String result) {
	}

	@Override
	public void onProgressUpdate(String... progress) {
	}

	private String kind(User_event event) {
		// id_category counts from 1 into KINDS: "2" gives KINDS[1]; a non-numeric value or one
		// outside "1" to "6" throws.
		return getString(KINDS[Integer.parseInt(event.getId_category()) - 1]);
	}

	private static String place(User_event event) {
		// Joins neighborhood, sublocality and locality, most specific first, skipping null or
		// empty parts: all three give "Santa Bárbara, Usaquén, Bogotá", and a locality alone gives
		// "Bogotá".
		StringBuilder place = new StringBuilder();
		for (String part : new String[] { event.getNeighborhood_user_event(), event.getSublocality_user_event(),
				event.getLocality_user_event() }) {
			if (part != null && !part.isEmpty()) {
				place.append(place.length() > 0 ? ", " : "").append(part);
			}
		}
		return place.toString();
	}

	private void showEvents(List<User_event> found) {
		events = found;
		List<String> rows = new ArrayList<String>();
		for (User_event event : found) {
			// Each row is kind, place and time on three lines; the tests match rows by this text.
			rows.add(kind(event) + "\n" + place(event) + "\n" + event.getTime_user_event());
		}
		map.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	private void showEvent(final User_event event) {
		// Inflated with no parent because the dialog hosts it as its view.
		View window = getLayoutInflater().inflate(R.layout.windowlayout, null);
		((TextView) window.findViewById(R.id.kind_of_event)).setText(kind(event));
		((TextView) window.findViewById(R.id.time)).setText(event.getTime_user_event());
		((TextView) window.findViewById(R.id.coordinates))
				.setText(event.getLatitude_user_event() + ", " + event.getLongitude_user_event());
		final ImageView picture = (ImageView) window.findViewById(R.id.event_imageView);
		// Shows whatever bitmap the event already holds, possibly none; the download below
		// refreshes this same view when it ends, while the dialog is open.
		picture.setImageBitmap(event.urlBitmap);
		new AlertDialog.Builder(this).setTitle(place(event)).setView(window).setPositiveButton("Ok", null).show();
		try {
			// onPostExecute reads event.urlBitmap again, so the picture depends on initBitmap
			// having stored the download there.
			event.initBitmap(new User_event.AsynchEventAdapterUrlTask() {
				@Override
				public void onPreExecute() {
				}

				@Override
				public void onPostExecute(Void result) {
					picture.setImageBitmap(event.urlBitmap);
				}

				@Override
				public void onProgressUpdate(Void... progress) {
				}

				// runs on the download's background thread
				@Override
				public void onFailURLRequest() {
					// Toasts need the UI thread, so the failure is posted there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pictureFailed();
						}
					});
				}
			});
		} catch (MalformedURLException e) {
			// A malformed picture URL fails at once, already on the UI thread, with the same
			// toast.
			pictureFailed();
		}
	}

	private void pictureFailed() {
		Toast.makeText(this, "No se pudo cargar la foto del incidente", Toast.LENGTH_LONG).show();
	}

	/******************************************** REPORT **********************************************/

	private void askKind() {
		// Labels follow KINDS order, so the tapped position plus one is the id_category.
		String[] kinds = new String[KINDS.length];
		for (int i = 0; i < KINDS.length; i++) {
			kinds[i] = getString(KINDS[i]);
		}
		new AlertDialog.Builder(this).setTitle("¿Qué ocurrió?").setItems(kinds, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is 0-based: the fourth item (which 3) gives category 4, asaltoAVivienda.
				askComment(which + 1);
			}
		}).show();
	}

	private void askComment(final int category) {
		// A bare EditText is the whole dialog view; its text is read only when the positive button
		// is pressed, and cancelling reports nothing.
		final EditText comment = new EditText(this);
		comment.setHint(R.string.comment);
		new AlertDialog.Builder(this).setTitle(KINDS[category - 1]).setView(comment)
				.setPositiveButton(R.string.listo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						report(category, comment.getText().toString());
					}
				}).setNegativeButton(R.string.cancelar, null).show();
	}

	// places the incident where the device is or, with no location, in the session's city
	private void report(int category, String comment) {
		Location here = null;
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			// GPS first, then the network provider; either may give null when it has no last fix.
			here = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (here == null) {
				here = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			// no permission counts as no location
		}
		if (here != null) {
			// Reverse-geocodes the fix, while the Placer keeps the device coordinates, so the
			// saved point is where the device was and not the geocoder's point.
			new InverseGeocodingJSON(new Placer<Double>(category, comment, here.getLatitude(), here.getLongitude()))
					.execute(here.getLatitude(), here.getLongitude());
		} else {
			// With no fix, the session city is geocoded forward, and the null coordinates make
			// Placer take them from the city's geometry.
			String city = getSharedPreferences(USER_DATA, MODE_PRIVATE).getString(CITY_USER, null);
			new GeocodingJSON(new Placer<String>(category, comment, null, null)).execute(city);
		}
	}

	/**
	 * Fills the incident from the geocoder's answer and saves it. Null coordinates are taken from
	 * the answer's geometry.
	 */
	class Placer<Params> implements AsynchEventAdapter<Params, Void, JSONObject> {
		private final int category;
		private final String comment;
		/**
		 * Null means the value comes from the answer's geometry.
		 */
		private final Double latitude, longitude;

		Placer(int category, String comment, Double latitude, Double longitude) {
			this.category = category;
			this.comment = comment;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public void onPreExecute() {
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(JSONObject answer) {
			try {
				// Only an answer with status OK is saved; a null answer, another status or a parse
				// error all fall through to the popup, and nothing is sent.
				if (answer != null) {
					GeocodingResponse response = new GeocodingResponse(answer);
					if (GeocodingResponse.OK.equals(response.getStatus())) {
						save(response.getFirstGeocodingResult());
						return;
					}
				}
			} catch (JSONException | MalformedURLException e) {
				e.printStackTrace();
			}
			new AlertDialog.Builder(MainActivity.this).setTitle("No pudimos ubicar el incidente")
					.setMessage("Revisa tu ubicación o tu conexión e inténtalo de nuevo").show();
		}

		private void save(GeocodingResult place) throws MalformedURLException {
			String locality = null, sublocality = null, neighborhood = null, country = null, city = null;
			// Each component counts only for the first type it matches, in this order, so one
			// carrying LOCALITY and COUNTRY sets locality only; a later component of the same type
			// overwrites an earlier one.
			for (GeocodingResult.AddressComponents part : place.getAddressComponents()) {
				if (part.typesContains(GeocodingResponse.LOCALITY))
					locality = part.getLongName();
				else if (part.typesContains(GeocodingResponse.SUBLOCALITY))
					sublocality = part.getLongName();
				else if (part.typesContains(GeocodingResponse.NEIGHBORHOOD))
					neighborhood = part.getLongName();
				else if (part.typesContains(GeocodingResponse.COUNTRY))
					country = part.getLongName();
				else if (part.typesContains(GeocodingResponse.ADMINISTRATIVE_AREA_LEVEL_1))
					city = part.getLongName();
			}
			GeocodingResult.Geometry geometry = place.getGeometry();
			// Saved with has_picture "0", no picture URL, the session's idUser (null when absent)
			// and now() as the time; saveUserEvent gets a new ProgressDialog and this activity.
			User_event event = new User_event(getSharedPreferences(USER_DATA, MODE_PRIVATE).getString(ID_USER, null),
					String.valueOf(category), locality, sublocality, neighborhood, country, city, comment, "0", null,
					geometry.getLocationType(), latitude != null ? latitude : geometry.getLatitude(),
					longitude != null ? longitude : geometry.getLongitude(), now());
			event.saveUserEvent(new ProgressDialog(MainActivity.this), MainActivity.this);
		}
	}
}
