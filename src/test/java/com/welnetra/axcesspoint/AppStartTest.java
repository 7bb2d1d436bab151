/*
 * Checks, under Robolectric, what the application does at start and where each launcher entry
 * leads. Robolectric creates the application before every test, so its start-up work has already
 * run: loading the routers and starting the SMTP service, with the service starts recorded on the
 * application's shadow. launcher clears that record before building the screen, so later checks
 * see only what the launcher itself starts. tap clicks an entry and returns the next started
 * activity, or null when the click started none.
 */
package com.welnetra.axcesspoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.welnetra.axcesspoint.pop.service.POPService;
import com.welnetra.axcesspoint.smtp.service.SMTPService;
import com.welnetra.axcesspoint.ui.common.ConnectionActivity;
import com.welnetra.axcesspoint.ui.common.TopLevelActivity;
import com.welnetra.axcesspoint.ui.common.TopLevelSocialMediaActivity;
import com.welnetra.axcesspoint.ui.weather.LocationsActivity;
import com.welnetra.axcesspoint.util.Config;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The application start and the launcher's entries. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private final XGateApplication app = (XGateApplication) RuntimeEnvironment.getApplication();

	@Test
	public void applicationLoadsRoutersAndStartsSmtp() {
		assertEquals(0, XGateApplication.IridiumWiFiReconnectMode);
		assertFalse(XGateApplication.IridiumWiFiRequireLogin);
		// These expectations come from the net.ini packaged with the app, which is copied into
		// place at start.
		assertEquals(5, Config.ROUTERS.size());
		assertEquals("203.0.113.10", Config.getServerIp());
		assertTrue(new File(Config.getIniFilePath()).exists());
		assertTrue(new File(Config.OUTGOING_MAIL_QUEUE_DIR).isDirectory());
		assertEquals(SMTPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The null shows that start-up started the SMTP service and nothing else.
		assertNull(shadowOf(app).getNextStartedService());
	}

	private TopLevelActivity launcher() {
		shadowOf(app).clearStartedServices();
		return Robolectric.buildActivity(TopLevelActivity.class).setup().get();
	}

	private static Intent tap(TopLevelActivity launcher, int id) {
		launcher.findViewById(id).performClick();
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void launcherStartsPopOnlyForAConfiguredAccount() {
		launcher();
		assertNull(shadowOf(app).getNextStartedService());
		// Storing an account and then building a fresh launcher is what makes it start the POP
		// service.
		TestSupport.useAccount("alice", "secret", 3333);
		launcher();
		assertEquals(POPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void launcherEntriesOpenTheirScreens() {
		TopLevelActivity launcher = launcher();
		Intent connection = tap(launcher, R.id.connection_container);
		assertEquals(ConnectionActivity.class.getName(), connection.getComponent().getClassName());
		// The control and mail entries open the same connection screen, told apart by the MODE
		// extra.
		assertEquals(ConnectionActivity.CONTROL_MODE, connection.getIntExtra("MODE", 0));
		assertEquals(ConnectionActivity.MAIL_MODE, tap(launcher, R.id.mail_container).getIntExtra("MODE", 0));
		assertEquals(LocationsActivity.class.getName(), tap(launcher, R.id.weather_container).getComponent().getClassName());
		assertEquals(TopLevelSocialMediaActivity.class.getName(),
				tap(launcher, R.id.social_media_container).getComponent().getClassName());
	}

	/**
	 * Registers a package with the shadow package manager so that the launcher's installed-package
	 * checks find it.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void webEntryAsksForXWebUntilItIsInstalled() {
		TopLevelActivity launcher = launcher();
		// Before the package is installed, the click starts nothing and shows an install prompt
		// instead.
		assertNull(tap(launcher, R.id.web_container));
		assertEquals("You have not installed XWeb yet. Please click Install to install it now.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		install("org.mozilla.fennec_xweb");
		Intent web = tap(launcher, R.id.web_container);
		assertEquals(ConnectionActivity.WEB_MODE, web.getIntExtra("MODE", 0));
		// Once the package is installed, one click starts two activities. The connection screen in
		// web mode comes first, then the installed package's config activity, which is given the
		// app's homepage.
		Intent config = shadowOf(launcher).getNextStartedActivity();
		assertEquals("org.mozilla.gecko.ExternalConfigActivity", config.getComponent().getClassName());
		assertEquals(XGateApplication.XWEB_HOMEPAGE, config.getStringExtra("homepage"));
	}

	@Test
	public void phoneEntryStartsThePhoneWhenInstalled() {
		TopLevelActivity launcher = launcher();
		// Without the phone package, the click starts nothing and shows a toast.
		assertNull(tap(launcher, R.id.phone_container));
		assertEquals("The phone app is not installed", ShadowToast.getTextOfLatestToast());

		install("com.welnetra.linphone");
		Intent phone = tap(launcher, R.id.phone_container);
		assertEquals("com.welnetra.linphone", phone.getComponent().getPackageName());
		assertEquals("org.linphone.LinphoneLauncherActivity", phone.getComponent().getClassName());
	}
}
