/*
 * Runs a POP3 server on the loopback address at Config.POP_PORT for as long as this service
 * exists, serving the maildrop directory Config.POP_MAIL_DIR. Each login attempt is checked
 * through a new UserAccount.
 */
package com.welnetra.axcesspoint.pop.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welnetra.axcesspoint.data.UserAccount;
import com.welnetra.axcesspoint.util.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import mireka.pop.PopServer;
import mireka.pop.store.MaildropRepository;

/**
 * Local POP3 service for the phone's mail apps: serves the maildrop that received mail is
 * imported into, to the account's own user name and password only.
 */
public class POPService extends Service {
	private PopServer server = null;

	@Override
	public void onCreate() {
		super.onCreate();
		MaildropRepository repository = new MaildropRepository();
		repository.setDir(new File(Config.POP_MAIL_DIR));
		server = new PopServer(repository, new PopServer.LoginValidator() {
			@Override
			public boolean isValid(String user, String password) {
				UserAccount userAccount = new UserAccount();
				// Both the user name and the password comparisons are exact and case-sensitive.
				return user.equals(userAccount.getUsername()) && password.equals(userAccount.getPassword());
			}
		}, InetAddress.getLoopbackAddress(), Config.POP_PORT);
		try {
			server.start();
			Log.d("@@@", "POP SERVICE STARTED ON PORT " + Config.POP_PORT);
		} catch (IOException e) {
			// When start fails, the service stays alive without a working server, and onDestroy
			// still calls stop on it.
			Log.e("@@@", "could not start the POP service", e);
		}
	}

	@Override
	public void onDestroy() {
		if (server != null)
			server.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused, so the service can only be started.
		return null;
	}
}
