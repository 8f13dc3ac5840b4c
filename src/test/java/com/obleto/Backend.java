/*
 * Test support that launches a Python stub on a free local port and routes all app requests to it
 * through the backend.url property HttpRetriever reads. It also simulates an outage and drives
 * Robolectric's main looper until a condition holds.
 */
package com.obleto;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.function.ThrowingRunnable;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: runs stubs/backend.py once per test JVM, points the app at it, and waits on the app. */
final class Backend {

	static synchronized void start() throws Exception {
		// The property doubles as the started flag, so only the first caller in the JVM spawns the
		// stub; synchronized keeps two callers from both passing this check.
		if (System.getProperty("backend.url") != null)
			return;
		int port;
		// Binding port 0 lets the system pick a free port, released again before the stub binds
		// it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process stub = new ProcessBuilder("python3", "stubs/backend.py", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		// Tries to connect every 10 ms; after 501 failures, about 5 seconds, the last connect
		// error is thrown.
		for (int i = 0;; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception notYet) {
				if (i == 500)
					throw notYet;
				Thread.sleep(10);
			}
		}
		// Set only once the stub accepts connections, so a failed start leaves the property unset.
		System.setProperty("backend.url", "http://127.0.0.1:" + port);
	}

	/** Runs steps with the backend unreachable, as when its server is down. */
	static void down(ThrowingRunnable steps) throws Throwable {
		String up = System.getProperty("backend.url");
		// Nothing is expected to listen on local port 1, so every request fails to connect.
		System.setProperty("backend.url", "http://127.0.0.1:1");
		try {
			steps.run();
		} finally {
			System.setProperty("backend.url", up);
		}
	}

	/** Runs the main looper until done holds; AsyncTasks finish on their own threads meanwhile. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 seconds; each round runs posted UI work such as
		// runOnUiThread callbacks.
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i == 1000)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Waits for an alert dialog titled title. */
	static AlertDialog awaitPopup(String title) throws InterruptedException {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
