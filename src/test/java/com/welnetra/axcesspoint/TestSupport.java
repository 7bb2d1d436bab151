/*
 * Lets tests set the app's state directly and wait for background work. It can write net.ini and
 * reload it, store account preferences, pick a free TCP port, and poll a condition while running
 * the main looper.
 */
package com.welnetra.axcesspoint;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.welnetra.axcesspoint.ui.common.ConnectionActivity;
import com.welnetra.axcesspoint.util.Config;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers shared by the tests: the app's own ini and account, free ports, waiting for a task. */
public class TestSupport {
	public static int freePort() throws IOException {
		// Port 0 lets the system choose a free port. The socket is closed before returning, so the
		// caller can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Replaces the local net.ini and reloads the routers from it. */
	public static void useIni(String ini) throws IOException {
		Files.write(new File(Config.getIniFilePath()).toPath(), ini.getBytes(StandardCharsets.ISO_8859_1));
		// The file now exists, so loadRouters reads it instead of copying the packaged one.
		Config.loadRouters();
	}

	public static void useAccount(String username, String password, int port) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("name", "Test User").putString("username", username).putString("password", password)
				.putInt("port", port).commit();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Idling the main looper runs posted callbacks, such as a task's results, which the
			// condition may depend on. The loop fails once 30 seconds have passed.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last idle runs anything posted while the condition was becoming true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the screen's current task has finished and its results are shown. */
	public static void awaitTask(ConnectionActivity activity) throws Exception {
		// task is a private field of ConnectionActivity, read here by reflection. The wait ends
		// only once the field is set and the task has reached FINISHED.
		Field field = ConnectionActivity.class.getDeclaredField("task");
		field.setAccessible(true);
		waitFor(() -> {
			try {
				AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(activity);
				return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	public static ConnectionActivity connectionScreen(int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionActivity.class).putExtra("MODE", mode);
		return Robolectric.buildActivity(ConnectionActivity.class, intent).setup().get();
	}

	public static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
