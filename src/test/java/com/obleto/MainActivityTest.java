/*
 * Exercises MainActivity against the stub backend: ad rotation and links, the incident list,
 * incident pictures and the report flow. Each test seeds the session preferences as a login would,
 * then opens the activity and waits for the first list load. Helpers read the list rows and shown
 * bitmaps. report drives the kind and comment dialogs with a faked last GPS fix.
 */
package com.obleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obleto.utils.GetAds;
import com.obleto.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity main;

	@Before
	public void logIn() throws Exception {
		Backend.start();
		// Seeds the keys MainActivity reads: user 1 in Bogotá.
		RuntimeEnvironment.getApplication().getSharedPreferences("userData", 0).edit().putString("idUser", "1")
				.putString("cityUser", "Bogotá").commit();
	}

	private void open() throws InterruptedException {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// showEvents sets the adapter on success and on failure, so this waits for the first load
		// either way.
		Backend.await(() -> list().getAdapter() != null);
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.map);
	}

	private List<String> rows() {
		ListAdapter adapter = list().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add((String) adapter.getItem(i));
		return rows;
	}

	/**
	 * Null when no drawable is set, as after the banner is cleared.
	 */
	private static Object shown(ImageView view) {
		BitmapDrawable shown = (BitmapDrawable) view.getDrawable();
		return shown == null ? null : shown.getBitmap();
	}

	private boolean listed(String row) {
		// Prefix match, because a new report's row ends in its save time.
		return rows().stream().anyMatch(shown -> shown.startsWith(row));
	}

	private Object banner() {
		return shown((ImageView) main.findViewById(R.id.adsImageView));
	}

	@Test
	public void adsShowInTurnAndOpenTheirLink() throws Exception {
		open();
		// GetAds works on its own thread; the banner fills only after onLastAdRetrieved.
		Backend.await(() -> banner() != null);
		main.findViewById(R.id.adsImageView).performClick();
		assertEquals("https://www.example.com/seguros", shadowOf(main).getNextStartedActivity().getDataString());
		Object first = banner();
		// Advancing the looper clock 5 seconds runs nextAd, provided the stub's first ad lasts at
		// most 5 seconds; the identity check shows another bitmap is up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(first != banner());
		main.findViewById(R.id.adsImageView).performClick();
		Intent second = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, second.getAction());
		assertEquals("https://www.example.org/alarmas", second.getDataString());

		// With this date, the test expects the stub's answer to empty the banner.
		new GetAds(main.adsAdapter, "2001-01-01 00:00:00", main).execute();
		Backend.await(() -> banner() == null);
	}

	@Test
	public void incidentsAreListedNewestFirst() throws Exception {
		open();
		List<String> rows = rows();
		int newer = rows.indexOf("Asalto a comercio\nSanta Bárbara, Usaquén, Bogotá\n2014-05-03 09:40:00");
		int older = rows.indexOf("Robo a vehículos\nChapinero Alto, Chapinero, Bogotá\n2014-05-02 21:15:00");
		assertTrue(newer >= 0 && newer < older);

		// For a filter no incident matches, the test expects the no-incidents toast and an empty
		// list.
		new Utils().doAllUserEventsRequest("id_category = 99", null, null, null, main);
		Backend.await(() -> "No hay incidentes reportados".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list().getAdapter().getCount());
	}

	private int withPicture() {
		for (int i = 0; i < main.events.size(); i++)
			if (main.events.get(i).getHas_picture_user_event().equals("1"))
				return i;
		// The stub's data must hold at least one incident with a picture.
		throw new AssertionError("no incident with a picture");
	}

	@Test
	public void anIncidentShowsItsPictureOrSaysItFailed() throws Exception {
		open();
		int position = withPicture();
		list().performItemClick(null, position, position);
		ImageView picture = (ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.event_imageView);
		Backend.await(() -> shown(picture) != null);
		// The same object the event holds, so the dialog shows what initBitmap stored.
		assertTrue(shown(picture) == main.events.get(position).urlBitmap);

		// A fresh activity, so the events and their bitmaps are loaded again.
		open();
		// Points at a missing image, so the download fails and the toast appears.
		main.events.get(position).setUrl_picture_user_event(System.getProperty("backend.url") + "/images/none.png");
		list().performItemClick(null, position, position);
		Backend.await(() -> "No se pudo cargar la foto del incidente".equals(ShadowToast.getTextOfLatestToast()));
	}

	private void report(int kind, String comment, Location here) throws InterruptedException {
		// Granting both permissions lets getLastKnownLocation return the fix instead of throwing;
		// a null here leaves GPS without a fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		main.findViewById(R.id.createEventBtn).performClick();
		// kind is the 0-based item: 3 reports category 4.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(kind);
		// Lets the click post the comment dialog before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(comment);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Location at(double latitude, double longitude) {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		return here;
	}

	@Test
	public void aReportFromTheDeviceLocationLandsInTheList() throws Exception {
		open();
		report(3, "Forzaron la puerta", at(4.6342, -74.0718));
		// The stub reverse-geocodes this point to these three parts; the row must appear once the
		// save has gone through.
		Backend.await(() -> listed("Asalto a vivienda\nLa Soledad, Teusaquillo, Bogotá\n"));
	}

	@Test
	public void withNoLocationTheSessionCityIsGeocoded() throws Exception {
		open();
		report(4, "En el bus", null);
		// Only a locality comes back for the city, so the place is just Bogotá.
		Backend.await(() -> listed("Cosquilleo\nBogotá\n"));
	}

	@Test
	public void aReportTheServerRefusesSaysSo() throws Exception {
		open();
		// Without idUser the event goes out with a null user, and the test expects the save to be
		// refused.
		main.getSharedPreferences("userData", 0).edit().remove("idUser").commit();
		report(1, "Sin sesión", at(4.6342, -74.0718));
		Backend.await(() -> "No se pudo guardar el incidente".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPlaceWithNothingNearGivesThePopupAndSendsNothing() throws Exception {
		open();
		// A point for which the stub returns no place.
		report(0, "Lejos", at(10, 10));
		Dialog popup = Backend.awaitPopup("No pudimos ubicar el incidente");
		// The extra idle lets any later dialog appear, such as the save's progress dialog; the
		// popup staying latest shows nothing was sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(popup, ShadowDialog.getLatestDialog());
	}
}
