/*
 * The launcher screen binds each container view of R.layout.top_level to an action. Connection,
 * mail and web open ConnectionActivity with a mode extra; weather and social media open their own
 * screens; phone starts the phone app if it is installed. Creating the screen also asks the
 * application to start the POP service.
 */
package com.welnetra.axcesspoint.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.XGateApplication;
import com.welnetra.axcesspoint.ui.weather.LocationsActivity;

/**
 * The launcher screen: one entry for each part of the app. Opening it starts the POP service when
 * the account is configured.
 */
public class TopLevelActivity extends XGateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_level);

		final XGateApplication application = (XGateApplication) getApplication();
		// Runs on every onCreate, including when the activity is recreated.
		application.startPopService();

		onClick(R.id.connection_container, new Runnable() {
			public void run() {
				startConnection(ConnectionActivity.CONTROL_MODE);
			}
		});
		onClick(R.id.mail_container, new Runnable() {
			public void run() {
				startConnection(ConnectionActivity.MAIL_MODE);
			}
		});
		onClick(R.id.web_container, new Runnable() {
			public void run() {
				// Without a valid XWeb configuration this shows the configuration dialog.
				// Otherwise it refreshes the configuration before opening web mode.
				if (!application.checkXWebConfig(TopLevelActivity.this)) {
					application.getXWebDialog(TopLevelActivity.this);
				} else {
					application.updateXWebConfig(TopLevelActivity.this);
					startConnection(ConnectionActivity.WEB_MODE);
				}
			}
		});
		onClick(R.id.weather_container, new Runnable() {
			public void run() {
				startActivity(new Intent(TopLevelActivity.this, LocationsActivity.class));
			}
		});
		onClick(R.id.social_media_container, new Runnable() {
			public void run() {
				startActivity(new Intent(TopLevelActivity.this, TopLevelSocialMediaActivity.class));
			}
		});
		onClick(R.id.phone_container, new Runnable() {
			public void run() {
				// If the phone app is absent, only a short toast is shown.
				if (XGateApplication.checkPhoneInstalled(TopLevelActivity.this))
					XGateApplication.startPhone(TopLevelActivity.this);
				else
					Toast.makeText(TopLevelActivity.this, "The phone app is not installed", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Each id must exist in the layout set above, or findViewById returns null and this throws.
	 */
	private void onClick(int id, final Runnable action) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action.run();
			}
		});
	}

	private void startConnection(int mode) {
		// The mode is passed under the "MODE" extra key.
		startActivity(new Intent(this, ConnectionActivity.class).putExtra("MODE", mode));
	}
}
