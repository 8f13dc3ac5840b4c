/*
 * Checks the entry flow under Robolectric. The launcher opens permissionsActivity, and accepting
 * the terms goes to FirstScreenActivity. A later launch skips straight to MainScreenActivity. The
 * first screen's buttons open login and sign-up. nextScreen consumes the started intent, so each
 * call sees the next start.
 */
package com.obleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {

	static String nextScreen(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void termsAreAcceptedOnceThenTheLoginOpensDirectly() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obleto");
		assertEquals(permissionsActivity.class.getName(), launcher.getComponent().getClassName());

		// First run: the accept button is what moves on and finishes this screen.
		Activity firstRun = Robolectric.buildActivity(permissionsActivity.class, launcher).setup().get();
		firstRun.findViewById(R.id.accept).performClick();
		assertEquals(FirstScreenActivity.class.getName(), nextScreen(firstRun));
		assertTrue(firstRun.isFinishing());

		// A second instance in the same test sees the earlier acceptance and forwards at once,
		// without a click.
		Activity laterRun = Robolectric.buildActivity(permissionsActivity.class, launcher).setup().get();
		assertEquals(MainScreenActivity.class.getName(), nextScreen(laterRun));
		assertTrue(laterRun.isFinishing());
	}

	@Test
	public void firstScreenOpensLogInAndSignUp() {
		Activity first = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
		first.findViewById(R.id.BtnLogIn).performClick();
		assertEquals(MainScreenActivity.class.getName(), nextScreen(first));
		first.findViewById(R.id.BtnRegister).performClick();
		assertEquals(NewUserActivity.class.getName(), nextScreen(first));
	}
}
