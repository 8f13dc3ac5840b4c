/*
 * Robolectric tests of the sign-up screen: each test fills the six input fields through submit,
 * clicks create, and then checks the popup, the "userData" preferences and the next screen. The
 * first test captures AsyncTask work in a list and releases it one task at a time with runQueued.
 * The other tests wait on Backend instead. Backend.start is called before every test.
 */
package com.obleto;

import static com.obleto.EntryScreensTest.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NewUserTest {

	/**
	 * A fresh activity, built and set up before every test.
	 */
	private NewUserActivity screen;

	@Before
	public void openSignUp() throws Exception {
		Backend.start();
		screen = Robolectric.buildActivity(NewUserActivity.class).setup().get();
	}

	private void submit(String name, String email, String password, String confirmation) {
		// values and fields are parallel arrays, so values[i] goes into fields[i]. Phone and city
		// are always the same, and only the name, email and two passwords vary.
		String[] values = { name, "3105550000", "Bogotá", email, password, confirmation };
		int[] fields = { R.id.inputName_user, R.id.inputPhone_user, R.id.inputCity_user, R.id.inputEmail_user,
				R.id.inputPassword_user, R.id.inputPassword_user_2 };
		for (int i = 0; i < fields.length; i++)
			((EditText) screen.findViewById(fields[i])).setText(values[i]);
		// The click runs on the test thread, so eachValidationRuleHasItsPopup can read a
		// validation popup as soon as submit returns.
		screen.findViewById(R.id.btnCreateuser).performClick();
	}

	/**
	 * Runs the oldest captured background task to completion on its own thread, then drains the
	 * main looper so the task's main-thread follow-up happens before the caller asserts. An empty
	 * list makes remove(0) throw.
	 */
	private static void runQueued(List<Runnable> background) throws InterruptedException {
		Thread task = new Thread(background.remove(0));
		task.start();
		task.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newUserIsCreatedLoggedInAndThanked() throws Exception {
		List<Runnable> background = new ArrayList<Runnable>();
		// Background work is queued here instead of running, so the test decides when each of the
		// two tasks proceeds.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// nanoTime gives a new address on every run, so the sign-up is not refused as taken.
		String email = "luis" + System.nanoTime() + "@example.com";
		submit("Luis Gómez", email, "secreta12", "secreta12");
		runQueued(background);
		// After the first task, the progress dialog is picked out of all shown dialogs by its
		// message, "Entrando..".
		Dialog logIn = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog
				&& "Entrando..".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))).findFirst().get();
		assertTrue(logIn.isShowing());
		// The second task must close that dialog and leave the email and name saved in the
		// session.
		runQueued(background);
		assertTrue(!logIn.isShowing());
		SharedPreferences session = screen.getSharedPreferences("userData", 0);
		assertEquals(email, session.getString("emailUser", null));
		assertEquals("Luis Gómez", session.getString("username", null));
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Gracias", shadowOf(thanks).getMessage().toString());
		// Pressing the positive button of the thanks popup must open MainActivity and finish this
		// screen.
		thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), nextScreen(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void takenEmailIsRefusedAndNoAnswerEndsTheWait() throws Throwable {
		submit("Otra Ana", "ana@example.com", "secreta12", "secreta12");
		// This address is expected to be refused as existing, so no idUser may be stored.
		Backend.awaitPopup("Ya existe un usuario con esa dirección de correo");
		assertEquals(null, screen.getSharedPreferences("userData", 0).getString("idUser", null));

		// Inside Backend.down, a second submission's progress dialog must still close without any
		// answer arriving.
		Backend.down(() -> {
			submit("Luis", "luis@example.com", "secreta12", "secreta12");
			Dialog progress = ShadowDialog.getLatestDialog();
			Backend.await(() -> !progress.isShowing());
		});
	}

	@Test
	public void eachValidationRuleHasItsPopup() throws Exception {
		String length = "Longitud de contraseña incorrecta", differ = "Las contraseñas no coinciden";
		// Each row is name, email, password, confirmation and expected popup title. Passwords of 7
		// and 21 characters hit the length rule, while 8 and 20 pass it and reach the mismatch
		// check, so both 8 and 20 are accepted lengths. A name of spaces counts as incomplete.
		String[][] cases = { { "   ", "luis@example.com", "secreta12", "secreta12", "Campos incompletos" },
				{ "Luis", "luis@example", "secreta12", "secreta12", "Email no valido" },
				{ "Luis", "luis@example.com", "1234567", "1234567", length },
				{ "Luis", "luis@example.com", "123456789012345678901", "123456789012345678901", length },
				{ "Luis", "luis@example.com", "12345678", "1234567x", differ },
				{ "Luis", "luis@example.com", "12345678901234567890", "1234567890123456789x", differ } };
		for (String[] c : cases) {
			submit(c[0], c[1], c[2], c[3]);
			assertEquals(c[4], String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		}
	}
}
