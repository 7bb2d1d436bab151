/*
 * Runs a connection screen whose layout and actions depend on the MODE extra: mail and weather
 * modes show a send/receive button, while web and plain control modes show a tappable status row.
 * Each user action builds a fresh ConnectionTask, which calls one NetworkManager operation off the
 * UI thread. The manager reports back through the task's callbacks, which set the shared state,
 * errorConnect and didConnect fields and publish log text or mail progress. When the task finishes
 * or is cancelled, handleCompleted re-enables the controls and resetButton redraws the status row
 * from state; in web mode that redraw may click the row again or launch an external browser.
 * onResume rebuilds all view wiring and resets state, so it must run before any task starts.
 */
package com.welnetra.axcesspoint.ui.common;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnetra.axcesspoint.R;
import com.welnetra.axcesspoint.XGateApplication;
import com.welnetra.axcesspoint.XGateApplication.XGateAppType;
import com.welnetra.axcesspoint.data.UserAccount;
import com.welnetra.axcesspoint.network.NetworkManager;
import com.welnetra.axcesspoint.network.NetworkManagerCallbacks;
import com.welnetra.axcesspoint.ui.mail.BigMailOutgoing;
import com.welnetra.axcesspoint.util.Config;
import com.welnetra.axcesspoint.util.Util;

import java.io.File;

public class ConnectionActivity extends XGateActivity {
	private TextView log_text = null;
	/**
	 * Holds one of the four *_MODE values, set from the MODE extra in onCreate and replaced by the
	 * saved value on recreation.
	 */
	private int mode = NONE_STATE;
	/**
	 * Set true only by errorConnectToNetwork and cleared by the connect, disconnect and status
	 * callbacks; while true, resetButton shows the failure icon and message instead of the state
	 * text.
	 */
	private boolean errorConnect = false;
	/**
	 * One of the three *_STATE values; it selects which NetworkManager call doInBackground makes
	 * and which text resetButton shows, and the task callbacks overwrite it.
	 */
	private int state = NONE_STATE;
	/**
	 * Becomes true when resetButton launches the external browser; the next web-mode task then
	 * calls endXweb instead of startXweb and shows a modal dialog instead of the cancel button.
	 */
	private boolean goneToXWeb = false;
	/**
	 * Set by the cancel button and cleared by each status or Go to XWeb click; while true, web
	 * mode neither auto-clicks the status row nor launches the browser.
	 */
	private boolean didCancel = false;
	private ConnectionTask task = null;
	private NetworkManager networkManager = null;
	private ProgressBar progressbar = null;
	private Button connect_cancel_button = null;
	private TextView status_button = null;
	private ProgressBar mailprogress = null;
	private RelativeLayout status_container = null;
	private Button send_receive_button = null;
	/**
	 * An ActivityInfo orientation captured once in onCreate and requested again on every
	 * configuration change, so the screen stays in the orientation it started in.
	 */
	private int correctOrientation = 0;
	/**
	 * Reset to true on each resume; the network manager can clear it through the task's setLogin
	 * callback, and web mode then shows a login failure toast instead of launching the browser.
	 */
	private boolean login = true;
	
	private static final int NONE_STATE = 0;
	private static final int CONNECT_STATE = 1;
	private static final int DISCONNECT_STATE = 2;
	
	public static final int CONTROL_MODE = 1;
	public static final int MAIL_MODE = 2;
	public static final int WEB_MODE = 3;
	public static final int WEATHER_MODE = 4;
	
	/**
	 * Created only when a task starts with goneToXWeb set; dismissed by onPostExecute or
	 * onDestroy.
	 */
	protected ProgressDialog progressDialog = null;
    
    private RelativeLayout mail_container = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.connection);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // getScreenOrientation gives a Configuration value; setRequestedOrientation takes an
        // ActivityInfo one.
        correctOrientation = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE
        		? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    	
    	Log.d("@@@", "START CONNECTION LOCK ORIENTATION -->" + correctOrientation);

        // An absent extra falls back to CONTROL_MODE, the plain status screen.
        mode = getIntent().getIntExtra("MODE", CONTROL_MODE);
    }
    
    /**
     * Compares the current display's width and height: equal gives ORIENTATION_SQUARE, narrower
     * than tall gives portrait, anything else landscape; for example 720 by 1280 yields portrait.
     */
    public int getScreenOrientation(){
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{ 
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else { 
                 orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Requesting the captured orientation after each change stops rotation from switching the
      // layout.
      setRequestedOrientation(correctOrientation);
      
	    Log.d("@@@", "CHANGED CONFIG, but do nothing -->" + correctOrientation);
    }
    
    @Override
    public void finish() {
    	super.finish();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	Log.d("@@@", "RESUMING ZZINSTANCE  goneToXWeb-->" + goneToXWeb);
    	Log.d("@@@", "RESUME CONNECTION LOCK ORIENTATION -->" + getScreenOrientation());
        
		// Resetting here makes the status row start as unknown after every resume; in web mode
		// resetButton then auto-clicks it to query the status again.
		state = NONE_STATE;
		login = true;
    	
    	log_text = (TextView)findViewById(R.id.log_text);
    	
        // Lets the log scroll once appended lines exceed its height; onProgressUpdate scrolls it
        // to the newest line.
        log_text.setMovementMethod(new ScrollingMovementMethod());
        
        mailprogress = (ProgressBar)findViewById(R.id.progress);
        // A maximum of 100 matches onProgressUpdate, which scales the reported fraction by 100.
        mailprogress.setMax(100);

    	progressbar = (ProgressBar)findViewById(R.id.progressbar);
    	
    	Log.d("@@@", "progressbar=" + progressbar);
    	progressbar.setVisibility(View.GONE);
    	
    	status_button = (TextView)findViewById(R.id.status_button);
        send_receive_button = (Button)findViewById(R.id.send_receive_button);
    	
    	connect_cancel_button = (Button)findViewById(R.id.connect_cancel_button);
        // The cancel button stays disabled and hidden until doInBackground shows it for a running
        // task.
        connect_cancel_button.setEnabled(false);
        connect_cancel_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
		        didCancel = true;
		        // cancel(true) may interrupt the worker thread; the task then ends through
		        // onCancelled, which calls handleCompleted(true), instead of onPostExecute.
		        task.cancel(true);
			}
        });
        connect_cancel_button.setVisibility(View.GONE);
        
        
        status_container = (RelativeLayout)findViewById(R.id.status_container);
        
        mail_container = ((RelativeLayout)findViewById(R.id.mail_container));
        
        RelativeLayout progress_container = ((RelativeLayout)findViewById(R.id.progress_container));
        
        if (mode == MAIL_MODE) {
        	setTitle("Mail Server Connection");
        	
        	networkManager = new NetworkManager();
        	
        	status_container.setVisibility(View.GONE);
        	mail_container.setVisibility(View.VISIBLE);
        	
    		state = CONNECT_STATE;
        	
			send_receive_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
				    File folder = new File(Config.BIGMAIL_OUT_DIR);
				    
				    // Ask about pending outgoing mail first, if there is any
				    if (folder.list().length == 0) {
						task = new ConnectionTask(true);
						task.execute();
				    }
				    else {
				    	// Request code 1; onActivityResult starts the send/receive only if this
				    	// activity returns result code 1.
				    	Intent intent = new Intent(ConnectionActivity.this, BigMailOutgoing.class);

				        startActivityForResult(intent, 1);
				    }
				}
    	    });
        }
        else if (mode == WEATHER_MODE) {
        	setTitle("Weather Server Connection");
        	
        	// Weather mode reuses the mail container and its button, only relabelled.
        	send_receive_button.setText("Fetch Weather");

        	
        	networkManager = new NetworkManager();
        	
        	status_container.setVisibility(View.GONE);
        	mail_container.setVisibility(View.VISIBLE);
        	
    		state = CONNECT_STATE;
        	
			send_receive_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
				    // Weather tasks also pass true; doInBackground tells them apart from mail
				    // tasks by mode.
				    task = new ConnectionTask(true);
					task.execute();

				}
    	    });
        }
        else {
        	if (mode == WEB_MODE) {
        		status_container.setVisibility(View.GONE);
        		
        		// Web mode uses the NetworkManager(boolean) constructor; the null check keeps the
        		// same instance across repeated resumes of this activity.
        		if (networkManager == null) {
        			networkManager = new NetworkManager(true);
        		}
        		
        		setTitle("XWeb Connection");
        	}
        	else {
        		networkManager = new NetworkManager();
        		
        		setTitle("Connection");
        		
        		status_container.setVisibility(View.VISIBLE);
        	}

        	mail_container.setVisibility(View.GONE);
        	
        	// The mail progress bar is hidden in web and control modes, which never report mail
        	// progress.
        	progress_container.setVisibility(View.GONE);

        	// Draws the row for the freshly reset NONE_STATE; in web mode with didCancel false
        	// this clicks it at once and starts a status check.
        	resetButton(true, false);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d("CheckStartActivity", "onActivityResult and resultCode = " + resultCode);
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Only result code 1 starts the task; every other code, including RESULT_OK (-1) and
    	// RESULT_CANCELED (0), shows the cancellation toast. The request code is not checked.
    	if (resultCode == 1) {
    		task = new ConnectionTask(true);
    		task.execute();
    	}
    	else {
    		Toast.makeText(this, "Send/Receive Canceled", Toast.LENGTH_LONG).show();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Only a running task is cancelled; a pending or finished one is left as it is.
    	if (task != null && task.getStatus() == Status.RUNNING) {
    		task.cancel(true);
    	}
    	// onPostExecute no longer runs for a cancelled task, so its dialog is dismissed here.
    	if (progressDialog != null) {
    		progressDialog.dismiss();
    		progressDialog = null;
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	Log.d("@@@", "PAUSING ZZINSTANCE  goneToXWeb-->" + goneToXWeb);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
	    outState.putBoolean("goneToXWeb", goneToXWeb);
	    outState.putBoolean("didCancel", didCancel);
	    outState.putInt("mode", mode);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	goneToXWeb = savedInstanceState.getBoolean("goneToXWeb");
    	didCancel = savedInstanceState.getBoolean("didCancel");
    	// Restoring runs after onCreate and before onResume, so the saved mode replaces the
    	// intent's value before onResume wires the views for it.
    	mode = savedInstanceState.getInt("mode");
    	
    	Log.d("@@@", "RESTORE INSTANCE  goneToXWeb-->" + goneToXWeb);
    }
    
    /**
     * An AsyncTask executes only once, so every click builds a new instance. It also serves as the
     * manager's callback target, turning manager reports into field updates and publishProgress
     * calls whose view work happens in onProgressUpdate.
     */
    class ConnectionTask extends AsyncTask<Void, String, Void> implements NetworkManagerCallbacks {
    	private boolean didConnect = false;
    	private String error = null;
    	/**
    	 * True for mail and weather send/receive tasks, false for status, connect and web tasks.
    	 */
    	private boolean mailMode = false;
    	// The manager when the task is made: onResume may replace the activity's one while this
    	// task runs, e.g. right after onActivityResult starts it.
    	private final NetworkManager networkManager = ConnectionActivity.this.networkManager;
    	
    	ConnectionTask(boolean mailMode) {
    		this.mailMode = mailMode;
    	}
    	
    	@Override
    	protected Void doInBackground(Void... unused) {
    		// Registering this task lets the manager call its callbacks during the operation
    		// below.
    		networkManager.setTask(this);
    		
    		Log.d("@@@", "#################### MODE=" + mode + " STATE=" + state);
    		
    		// View changes must run on the UI thread; they are posted before the blocking manager
    		// call, so the progress bar appears while that call works.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				progressbar.setIndeterminate(true);
    				progressbar.setVisibility(View.VISIBLE);
    				
    				if (!goneToXWeb) {
    					connect_cancel_button.setEnabled(true);
        				connect_cancel_button.setVisibility(View.VISIBLE);
    				}
    				else {
    			    	if (progressDialog == null) {
    			       	 	progressDialog = ProgressDialog.show(ConnectionActivity.this, "Checking modem status", "Please Wait...", true, false);
    			    	}
    				}
    				
    				status_button.setEnabled(false);
    			    send_receive_button.setEnabled(false);
    			}
    		});
    		
    		// Mail and weather tasks are picked by mailMode and mode; web mode disconnects when
    		// state is CONNECT_STATE and otherwise starts or ends XWeb; control mode checks
    		// status, connects or disconnects. For example, a first control-mode tap with
    		// NONE_STATE runs checkStatus, and if that reports CONNECTED_STATUS the next tap
    		// disconnects.
    		if (mailMode && mode != WEATHER_MODE) {
				networkManager.sendReceiveMail();
			}
    		else if (mailMode && mode == WEATHER_MODE) {
				networkManager.sendReceiveWeather();
			}
			else if (mode == WEB_MODE) {
				if (state == CONNECT_STATE) {
					networkManager.disonnectFromNetwork();
				}
				else if (state == DISCONNECT_STATE || state == NONE_STATE) {
					if (goneToXWeb) {
						networkManager.endXweb();
					}
					else {
						networkManager.startXweb();
					}
				}
			}
    		else if (state == NONE_STATE) {
    			networkManager.checkStatus();
    		}
    		else if (state == DISCONNECT_STATE) {
    			networkManager.connectToNetwork();
    		}
    		else if (state == CONNECT_STATE) {
    			networkManager.disonnectFromNetwork();
    		}
    		
        	Log.d("@@@", "DONE doInBackground !!!");

    		return(null);
    	}
    	
    	@Override
    	protected void onProgressUpdate(String... item) {
    		// Text built by setMailProgress: "MAILPROGRESS:0.42" parses to 0.42 and sets the bar
    		// to 42; any other text is log output.
    		if (item[0].startsWith("MAILPROGRESS")) {
    			float value = Float.parseFloat(item[0].split(":")[1]);
    			
    			mailprogress.setProgress((int)(value * 100));
    		}
    		else {
	    		log_text.append(item[0]);
	    		
	    		Layout layout = log_text.getLayout();
	    		
	    		if (layout != null) {
	    			// Bottom pixel of the last line, minus the current scroll offset, minus the
	    			// view height: with 900, 300 and 500 the last line is 100 pixels below view
	    			// and the log scrolls by exactly 100. The layout is null before the first
	    			// layout pass, so scrolling is skipped then.
	    			int scrollDelta = layout.getLineBottom(log_text.getLineCount() - 1)
	    					- log_text.getScrollY() - log_text.getHeight();
	
	    			if (scrollDelta > 0) {
	    				log_text.scrollBy(0, scrollDelta);
	    			}
	    		}
    		}
    	}
    	
    	@Override
    	protected void onPostExecute(Void unused) {
            if (progressDialog != null) {
            	progressDialog.dismiss();
            	
            	progressDialog = null;
            }
        	
    		handleCompleted(false);
    	}
    	
    	/**
    	 * Shared end step for finished and cancelled tasks; it restores the buttons hidden or
    	 * disabled when the task started.
    	 */
    	private void handleCompleted(boolean canceled) {
    		Log.d("@@@", "DONE ASYNC canceled=" + canceled);
    		
    		progressbar.setVisibility(View.GONE);
			connect_cancel_button.setEnabled(false);
			connect_cancel_button.setVisibility(View.GONE);
			
			// In web mode the send/receive button turns into Go to XWeb, which runs the same
			// non-mail task as the status row when the device is online.
			if (mode == WEB_MODE) {
				mail_container.setVisibility(View.VISIBLE);
    			send_receive_button.setVisibility(View.VISIBLE);
    			send_receive_button.setText("Go to XWeb");
    			send_receive_button.setEnabled(true);
				send_receive_button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Util.isOnline()) {
							didCancel = false;
							
							task = new ConnectionTask(false);
							task.execute();
						}
				    	else {
				    		runOnUiThread(new Runnable() {
								@Override
								public void run() {
					    			log_text.append(Util.log("Not connected to the network"));
						    		
						    		Toast.makeText(ConnectionActivity.this, "Not connected to the network", Toast.LENGTH_SHORT).show();
								}
				    		});
				    	}
					}
				});
			}
    		
    		status_button.setEnabled(true);
    	    send_receive_button.setEnabled(true);
    	    

	    	// A cancel click reaches here with canceled true, so the log and a toast record it.
	    	if (canceled) {
	    		log_text.append(Util.log("Canceled operation"));
	    		
	    		Toast.makeText(ConnectionActivity.this, "Canceled operation", Toast.LENGTH_SHORT).show();
	    	}
	    	
	    	// Every mode except mail redraws the status row, and both branches make the same call;
	    	// the status row stays hidden in weather mode, so only web and control modes show the
	    	// result.
	    	if (mode != MAIL_MODE) {
					if (mode == WEB_MODE) {
						resetButton(false, didConnect);
					}
					else {
						resetButton(false, didConnect);
					}
	    	}
    	}

    	@Override
    	protected void onCancelled() {
    		super.onCancelled();
    		
    		handleCompleted(true);
    	}
    	
		@Override
		public void appendLog(String text) {
			Log.d("@@@", "publishProgress");
			publishProgress(text);
		}

		@Override
		public void setMailProgress(float progress) {
			// Encodes the fraction as text so it travels through the same String publishProgress
			// channel as log lines; onProgressUpdate decodes it.
			publishProgress("MAILPROGRESS:" + progress);
		}

		@Override
		public void errorConnectToNetwork(String error) {
			// The error text goes to the log unchanged, and errorConnect makes the next
			// resetButton show the failure branch.
			didConnect = false;
			errorConnect = true;
			this.error = error;
			
			publishProgress(error);
		}
		
		@Override
		public void didDisconnectFromNetwork() {
			Log.d("@@@", "DID DISCONNECT");
			
			Thread.dumpStack();
			
			// Marks the connection as down, so the next control-mode tap calls connectToNetwork.
			state = DISCONNECT_STATE;
			errorConnect = false;
		}
		
		@Override
		public void didConnectToNetwork() {
			didConnect = true;
			errorConnect = false;
			
			// Marks the connection as up, so the next tap disconnects; in web mode resetButton
			// then may launch the browser.
			state = CONNECT_STATE;
		}
		
		@Override
		public void didFinishSendReceiveMail() {
			Log.d("@@@", "didFinishSendReceiveMail");
		}

		@Override
		public void didGetStatusFromNetwork(int status) {
			Log.d("@@@", "DID GET STATUS -->"+status);
			
			// didConnect becomes true for any reported status, even a disconnected one; a status
			// matching neither constant maps to NONE_STATE, so the row asks to be pressed again.
			didConnect = true;
			errorConnect = false;
			
			if (status == NetworkManager.CONNECTED_STATUS) {
				state = CONNECT_STATE;
			}
			else if (status == NetworkManager.DISCONNECTED_STATUS) {
				state = DISCONNECT_STATE;
			}
			else {
				state = NONE_STATE;
			}
		}

		@Override
		public void setLogin(boolean login) {
			Thread.dumpStack();
			// Passes the flag to the activity, where resetButton reads it through isLogin.
			ConnectionActivity.this.setLogin(login);
		}

		@Override
		public void didFinishSendReceiveWeather() {
			Log.d("@@@", "didFinishSendReceiveWeather");
		}
    }
    
    /**
     * Rewires the status click handler, then draws the row from errorConnect first and state
     * second. A click starts a task only when Util.isOnline; otherwise it only logs and toasts.
     */
    private void resetButton(boolean initial, boolean didConnect) {
    	final ImageView status_icon = (ImageView)findViewById(R.id.status_icon);
    	
    	Log.d("@@@", "resetButton -->" + state);
    	Log.d("@@@", "status_button=" + status_button);
        
    	status_button.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Log.d("@@@", "#################### CLICK");

    			if (Util.isOnline()) {
    				didCancel = false;
    				
    				task = new ConnectionTask(false);
    				task.execute();
    			}
    	    	else {
    	    		runOnUiThread(new Runnable() {
						@Override
						public void run() {
			    			log_text.append(Util.log("Not connected to the network"));
				    		
				    		Toast.makeText(ConnectionActivity.this, "Not connected to the network", Toast.LENGTH_SHORT).show();
						}
    	    		});
    	    	}
    		}
    	});

    	if (!errorConnect) {
        	if (state == NONE_STATE) {
                status_button.setText("Press here for connection state");
                status_icon.setImageResource(R.drawable.questionmark);

                // Auto-clicking makes web mode query the status without a tap, unless the user
                // cancelled the previous task.
                if (mode == WEB_MODE && !didCancel) {
                	Log.d("@@@", "AUTOCLICK BUTTON 1");
                	
                    status_button.performClick();
                }
        	}
        	else if (state == DISCONNECT_STATE) {
    			Log.d("@@@", "SHOULD SET DISCONNECT");
    			
            	status_button.setText("Connection is DOWN. Tap to connect.");
            	status_icon.setImageResource(R.drawable.reddot);

                if (mode == WEB_MODE) {
                	
                }
        	}
        	else if (state == CONNECT_STATE) {
    			Log.d("@@@", "SHOULD SET CONNECT");
    			
    			// Callers shown here already run on the UI thread, so this posted block runs after
    			// the current call returns.
    			runOnUiThread(new Runnable() {
					@Override
					public void run() {
						status_button.setText("Connection is UP. Tap to disconnect.");
						
						{
			            	status_icon.setImageResource(R.drawable.greendot);
						}
						
						if (mode == WEB_MODE) {
							status_container.setVisibility(View.VISIBLE);
							
							// After the browser was launched, this pass only clears the flag, so a
							// later connected pass may launch it again.
							if (!goneToXWeb) {
				        	    Log.d("@@@", "IS LOGIN -->" + isLogin());

								// A failed login leaves the row showing UP with a toast and starts
								// nothing.
								if (!isLogin()) {
									Toast.makeText(ConnectionActivity.this, "Sorry, could not login to the server", Toast.LENGTH_SHORT).show();
									
    			                	Log.d("@@@", "AUTOCLICK BUTTON 2");
								}
								else if (!didCancel) {
				                	Log.d("@@@", "START XWEB");

								        // Builds an explicit intent for an external browser
								        // component, passing the homepage, the proxy host and port
								        // from UserAccount, and a homepage type chosen by app
								        // type; the action joins homepage and type with "|".
								        UserAccount userAccount = new UserAccount();
								        
								        Intent intent = new Intent();
								        
								        intent.setComponent(new ComponentName("org.mozilla.fennec_xweb", "org.mozilla.gecko.ExternalStartActivity"));
								        
								    	intent.putExtra("homepage", XGateApplication.XWEB_HOMEPAGE);
								    	intent.putExtra("hostname", userAccount.getWebProxyServer());                         
								    	intent.putExtra("port", userAccount.getWebProxyPort());                                                            
								    	
								    	String homepage_type = "";
								    	
								    	if (XGateApplication.APP_TYPE == XGateAppType.IRIDIUM) {
								    		homepage_type = "ap_init";
								    	}
								    	else {
								    		homepage_type = "xg_init";
								    	}
								    	
								    	intent.putExtra("homepage_type", homepage_type);

								        intent.setAction(XGateApplication.XWEB_HOMEPAGE + "|" + homepage_type);
								        
								        // Set before starting the browser, so the onResume and
								        // auto-click on return see it and call endXweb.
								        goneToXWeb = true;
								        
								        startActivity(intent);
								}
							}
							else {
				        		goneToXWeb = false;
							}
						}
					}
    			});
        	}
    	}
    	else {
    		// The status row is hidden in web mode until a result arrives, so it is shown for the
    		// error too.
    		if (mode == WEB_MODE) {
    			status_container.setVisibility(View.VISIBLE);
    		}

			log_text.append(Util.log("Sorry, could not connect to network"));
        	status_icon.setImageResource(R.drawable.nocontrol);
    		
    		Toast.makeText(ConnectionActivity.this, "Sorry, could not connect to network", Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * Reflects the last setLogin since the latest resume, which resets it to true.
     */
    public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		Thread.dumpStack();
		this.login = login;
	}

	@Override
    public void onBackPressed() {
    	// Back is ignored while a task runs and is not cancelled; for example, during a status
    	// check it does nothing, but after a cancel or once the task finishes it leaves the
    	// screen.
    	if (task == null || task.isCancelled() || task.getStatus() != Status.RUNNING) {
    		super.onBackPressed();
    	}
    }

}
