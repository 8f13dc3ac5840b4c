/*
 * Drives MainScreenActivity against the stub backend: good and wrong credentials, no network, the
 * location prompt, the about link, sign-up and password recovery. logIn only fills the form and
 * taps login. Outcomes are then awaited with Backend.await, because the requests finish on
 * background threads.
 */
package com.obleto;

import static com.obleto.EntryScreensTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

	@Before
	public void startBackend() throws Exception {
		Backend.start();
	}

	/**
	 * Returns right after the tap, while the request is still running.
	 */
	static MainScreenActivity logIn(String email, String password, boolean remember) {
		MainScreenActivity screen = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.inputEmail_user)).setText(email);
		((EditText) screen.findViewById(R.id.inputPassword_user)).setText(password);
		((CheckBox) screen.findViewById(R.id.CheckBox01)).setChecked(remember);
		screen.findViewById(R.id.btnLog_in).performClick();
		return screen;
	}

	@Test
	public void goodLoginStoresTheSessionOpensTheMainScreenAndIsRemembered() throws Exception {
		MainScreenActivity screen = logIn("ana@example.com", "clave1234", true);
		// peekNextStartedActivity leaves the intent in place for nextScreen to consume below.
		Backend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextScreen(screen));
		SharedPreferences session = screen.getSharedPreferences("userData", Context.MODE_PRIVATE);
		// The stub answers this login with user id "1" and city "Bogotá", which the session must
		// now hold.
		assertEquals("1", session.getString("idUser", null));
		assertEquals("Bogotá", session.getString("cityUser", null));

		// With remember checked, a fresh screen must refill the whole form.
		MainScreenActivity again = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		assertEquals("ana@example.com", ((EditText) again.findViewById(R.id.inputEmail_user)).getText().toString());
		assertEquals("clave1234", ((EditText) again.findViewById(R.id.inputPassword_user)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.CheckBox01)).isChecked());
	}

	@Test
	public void wrongPasswordAndNoNetworkShowTheirPopups() throws Exception {
		MainScreenActivity screen = logIn("ana@example.com", "otra-clave", false);
		Backend.awaitPopup("Usuario y/o contraseña incorrectos");
		// A failed login starts no other screen.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the same good credentials must end in the no-internet popup.
		shadowOf(network).setActiveNetworkInfo(null);
		logIn("ana@example.com", "clave1234", false);
		Backend.awaitPopup("No hay internet");
	}

	@Test
	public void aboutSignUpAndTheLocationDialog() {
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Both providers off makes the screen ask for location as soon as it is created.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity screen = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		AlertDialog enable = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Para usar Northwind necesitas habilitar tu ubicación", shadowOf(enable).getMessage().toString());

		screen.findViewById(R.id.about).performClick();
		Intent about = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("http://portal.example", about.getDataString());
		screen.findViewById(R.id.btnSign_up).performClick();
		assertEquals(NewUserActivity.class.getName(), nextScreen(screen));
	}

	@Test
	public void forgottenPasswordForKnownUnknownAndUnansweredEmails() throws Throwable {
		Activity screen = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
		String[][] cases = { { "nadie@example.com", "No encontramos tu correo" },
				{ "ana@example.com", "Se envio la contraseña a tu correo" } };
		// Order matters: awaitPopup checks the latest dialog's title, so each expected popup
		// differs from the one before and an earlier popup cannot satisfy the wait.
		for (String[] c : cases)
			forget(screen, c[0], c[1]);
		// no answer after a mail was sent is not taken for another one
		Backend.down(() -> forget(screen, "ana@example.com", "No encontramos tu correo"));
	}

	private static void forget(Activity screen, String email, String popup) throws InterruptedException {
		screen.findViewById(R.id.forgetMyPassword).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Recuperacion de contraseña...", String.valueOf(shadowOf(dialog).getTitle()));
		((EditText) dialog.findViewById(R.id.email)).setText(email);
		dialog.findViewById(R.id.ok).performClick();
		Backend.awaitPopup(popup);
		// The recovery dialog must be closed once it is answered.
		assertTrue(!dialog.isShowing());
	}
}
