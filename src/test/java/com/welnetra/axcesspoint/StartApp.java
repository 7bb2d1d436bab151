/*
 * Builds the launcher through its full lifecycle and prints what start-up produced, so it can be
 * seen without a device. The output covers the launcher's title, the label of each entry, every
 * service the application started, and the router and host counts.
 */
package com.welnetra.axcesspoint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnetra.axcesspoint.ui.common.TopLevelActivity;
import com.welnetra.axcesspoint.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does (mvn -B test -Dtest=StartApp) and prints what it shows.
 * The plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		XGateApplication app = (XGateApplication) RuntimeEnvironment.getApplication();
		TopLevelActivity launcher = Robolectric.buildActivity(TopLevelActivity.class).setup().get();
		System.out.println("== " + app.getString(R.string.app_name) + " launcher: " + launcher.getTitle());
		// The entries are taken as the children of the first view in the content frame, each cast
		// to TextView; a child of another type would fail the cast.
		ViewGroup entries = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < entries.getChildCount(); i++) {
			View entry = entries.getChildAt(i);
			System.out.println("  [" + ((TextView) entry).getText() + "]");
		}
		System.out.println("== services started:");
		Intent started;
		// Each call consumes one recorded service start, so the loop drains and prints them all.
		while ((started = shadowOf(app).getNextStartedService()) != null)
			System.out.println("  " + started.getComponent().getClassName());
		System.out.println("== routers: " + Config.ROUTERS.size() + ", gateway hosts: " + Config.CONFIG_HOSTS.size());
	}
}
