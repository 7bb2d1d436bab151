/*
 * Application subclass that runs once per process start: it publishes itself through static
 * context fields, reads two Wi-Fi settings from string resources, calls Config.loadRouters and
 * Config.loadRemoteServers, and starts the SMTP service. The POP service starts separately, and
 * only when the stored UserAccount has a name, username and password; an instance flag blocks a
 * second start until restartPopService clears it. Static helpers pick the phone package from
 * APP_TYPE and check for it or launch it. Other methods detect the external browser package, offer
 * to install it, and configure it through explicit intents.
 */
package com.welnetra.axcesspoint;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import com.fsck.k9.K9;
import com.welnetra.axcesspoint.data.UserAccount;
import com.welnetra.axcesspoint.pop.service.POPService;
import com.welnetra.axcesspoint.smtp.service.SMTPService;
import com.welnetra.axcesspoint.util.Config;

public class XGateApplication extends K9 {
	private static Context context;
	public static int IridiumWiFiReconnectMode = 0;
	public static boolean IridiumWiFiRequireLogin = false;
	
	public static boolean firewallIsSet = false;
	
	public static final String APP_DOMAIN = "satmail.example";
	public static final String APP_NAME = "XGATE";
	
	public static String AUTOMATED_VERSION = "1.0.0085";
	public static String VERSION = "1.0.0013";
	 

	
	public enum XGateAppType {
	    XGATE, IRIDIUM, SATFI
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		
		// The placeholder is built at run time, so this literal never matches the token itself;
		// while AUTOMATED_VERSION still holds the token, VERSION keeps its built-in value.
		if (!AUTOMATED_VERSION.equals("__AUTOMATED" + "_VERSION__"))
				VERSION = AUTOMATED_VERSION;
		
		
		// CONTEXT must be set before anything builds a UserAccount, because its constructor reads
		// preferences through this field.
		CONTEXT = this;
		K9.app = this;
		
		// Both values come from string resources; parseInt throws NumberFormatException if the
		// text is not a whole number, and parseBoolean gives false for anything but "true" in any
		// letter case.
		IridiumWiFiReconnectMode = Integer.parseInt(CONTEXT.getString(R.string.IridiumWiFiReconnectMode));
		IridiumWiFiRequireLogin = Boolean.parseBoolean(CONTEXT.getString(R.string.IridiumWiFiRequireLogin));
	

		
		  Config.loadRouters();
		  Config.loadRemoteServers();
	 	  Intent i = new Intent(CONTEXT,SMTPService.class);
	  	  this.startService(i);
	  	  
	  	  // getAppContext returns null until this last step of onCreate has run.
	  	  context = getApplicationContext();
	}
	
	
	public void restartPopService() {
    	Intent i = new Intent(CONTEXT, POPService.class); 
		stopService(i);
		// Clearing the flag after stopping the service lets startPopService run its configuration
		// check again instead of returning early.
		startedPop = false;
		startPopService();
	}
	
	/**
	 * Instance flag, set only after a successful start and cleared only by restartPopService.
	 */
	private boolean startedPop = false;
	
	public void startPopService() {
		if (startedPop) {
			Log.d("@@@","POP ALREADY STARTED");
			return;
		}
		
		// A fresh UserAccount reads the stored preferences as they are now, so edits saved since
		// the last call are seen.
		UserAccount userAccount = new UserAccount();
		if (userAccount.isConfigured()) {
			Log.d("@@@","DO START POP");
    		Intent i = new Intent(CONTEXT, POPService.class); 
    	  	this.startService(i);
    	  	startedPop = true;
		} else
			Log.d("@@@","DO NOT START POP");
	}
	
	
	
	/**
	 * Checks to see if the X-Web app is installed
	 * 
	 * @return true if the X-Web package is installed
	 */
	public boolean checkXWebConfig(Context context) {
		boolean found = false;
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);

		// Linear scan of every installed package that logs each name and stops at the first exact
		// match.
		for (PackageInfo packageInfo : packs) {
			Log.d("@@@", "INSTALLED PACKAGE -->" + packageInfo.packageName);
			if (packageInfo.packageName.equals("org.mozilla.fennec_xweb")) {
				found = true;
				break;
			}

		}
		return found;
	}
	
	/***
	 * Checks to see if the phone is installed
	 * @param context
	 * @return true if the phone package for the current app type is installed
	 */
	static public boolean checkPhoneInstalled(Context context) {
		// XGATE keeps the default name; startPhone uses the same mapping, so the two must change
		// together.
		String phoneAppName = "com.xgate.linphone";
		if (APP_TYPE == XGateAppType.IRIDIUM)
			phoneAppName = "com.welnetra.linphone";
		else if (APP_TYPE == XGateAppType.SATFI)
			phoneAppName = "com.globalstar.linphone";

		
		boolean found = false;
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);

		for (PackageInfo packageInfo : packs) {
			Log.d("@@@", "INSTALLED PACKAGE -->" + packageInfo.packageName);
			if (packageInfo.packageName.equals(phoneAppName)) {
				found = true;
				break;
			}

		}
		return found;
	}
	
	
	public void getXWebDialog(final Context context) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        // The positive button opens the store page through ACTION_VIEW; the negative case
		        // does nothing besides letting the dialog close.
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	  String url = "https://play.google.com/store/apps/details?id=org.mozilla.fennec_xweb";
		        	  Intent i = new Intent(Intent.ACTION_VIEW);
		        	  i.setData(Uri.parse(url));
		        	  context.startActivity(i);
		            
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setMessage("You have not installed XWeb yet. Please click Install to install it now.").setPositiveButton("Install", dialogClickListener)
		    .setNegativeButton("Cancel", dialogClickListener).show();
	}
	
	
	public void updateXWebConfig(Context context) {
		UserAccount userAccount = new UserAccount();
		
		Intent xwebConfig = new Intent();
		xwebConfig.putExtra("hostname", userAccount.getWebProxyServer());
		xwebConfig.putExtra("port", userAccount.getWebProxyPort());

		xwebConfig.putExtra("homepage", XWEB_HOMEPAGE);
		Log.d("@@@", "SET WEB PORT -->" + userAccount.getWebProxyPort() + " server=" + userAccount.getWebProxyServer());

		// This is an explicit component intent, so startActivity throws ActivityNotFoundException
		// when the package is absent; checkXWebConfig can detect that beforehand.
		xwebConfig.setComponent(new ComponentName("org.mozilla.fennec_xweb", "org.mozilla.gecko.ExternalConfigActivity"));
		context.startActivity(xwebConfig);
	}
	
	static public void startPhone(Context context) {
		String phoneAppName = "com.xgate.linphone";
		if (APP_TYPE == XGateAppType.IRIDIUM)
			phoneAppName = "com.welnetra.linphone";
		else if (APP_TYPE == XGateAppType.SATFI)
			phoneAppName = "com.globalstar.linphone";
		
		Intent i = new Intent();
		i.setComponent(new ComponentName(phoneAppName, "org.linphone.LinphoneLauncherActivity"));
		context.startActivity(i);
	}
	
	public static final String XWEB_HOMEPAGE = "http://www.portal.example/mobile/mobilewebsites.html";
	/**
	 * Mutable default, read by the phone helpers and by UserAccount.load for its default port.
	 */
	public static XGateAppType APP_TYPE = XGateAppType.IRIDIUM;
	
	public static boolean SHOWED_SPLASH = false;
	public static Context CONTEXT = null;
	
	public static Context getAppContext() {
		return context;
	}
}
