/*
 * Drives one connection attempt at a time for the current router settings and reports each step to
 * a NetworkManagerCallbacks delegate, which is the AsyncTask given to it. Each public entry point
 * sets the mail and weather flags and calls doConnect. doConnect starts a MonitorThread, then
 * either checks the phone's active network (protocol "network") or builds a protocol-specific
 * dialer and calls getStatus or logon on it. On the network path, didConnect then runs a
 * SocketCommander for mail or weather, or just reports the connection. The synchronized
 * notification methods are public for the dialers and commanders, which are each given this
 * manager.
 */
package com.welnetra.axcesspoint.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.welnetra.axcesspoint.XGateApplication;
import com.welnetra.axcesspoint.data.XGateRouter;
import com.welnetra.axcesspoint.util.Config;
import com.welnetra.axcesspoint.util.Util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class NetworkManager
{
  /**
   * Status codes handed to didGetStatusFromNetwork; setStatus maps the device's own codes onto
   * these.
   */
  public static final int DISCONNECTED_STATUS = 2;
  public static final int CONNECTED_STATUS = 1;
  
  /**
   * Modes for doConnect: STATUS_MODE asks the dialer for its status, and CONNECT_MODE logs on.
   */
  private static int STATUS_MODE = 1;
  private static int CONNECT_MODE = 2;
  
  /**
   * Supplies isCancelled to the monitor and heartbeat threads. The boolean constructors leave it
   * null until setTask is called.
   */
  private AsyncTask task = null;
  private NetworkManagerCallbacks delegate = null;
  private XGateRouter router = null;
  /**
   * Resolved once at construction from the application context; networkReachable reads the active
   * network from it.
   */
  private ConnectivityManager cm = (ConnectivityManager)XGateApplication.CONTEXT.getSystemService(
    Context.CONNECTIVITY_SERVICE);
  /**
   * Replaced on every doConnect. The callbacks interrupt whichever thread is current to end its
   * cancellation watch.
   */
  private MonitorThread monitorThread = null;
  private XwebHeartbeatThread xwebHeartbeatThread = null;
  
  /**
   * Set only for non-network protocols and kept after doConnect returns, so disonnectFromNetwork
   * and the monitor thread act on the last dialer made.
   */
  private IpDialBase dialer = null;
  /**
   * Replaced by each mail or weather run; the heartbeat thread reads it for heartbeat and goodBye.
   */
  private SocketCommander commander = null;
  
  /**
   * didConnect reads these flags to choose mail, weather or a plain connect; mail wins when both
   * are set.
   */
  private boolean sendReceiveMailMode = false;
  private boolean sendReceiveWeatherMode = false;
  /**
   * In web mode a finished transfer keeps the link up and reports connected instead of hanging up.
   */
  private boolean webMode = false;
  
  /**
   * The task must implement NetworkManagerCallbacks, or the cast throws ClassCastException.
   * Modified settings, when present, replace the current router for the manager's whole life.
   */
  public NetworkManager(AsyncTask task)
  {
    this.task = task;
    this.delegate = ((NetworkManagerCallbacks)this.task);
    this.router = Config.getCurrentRouter();
    if (this.router.getModifiedSettings() != null) {
      this.router = this.router.getModifiedSettings();
    }
  }
  
  /**
   * Leaves task and delegate null, so setTask must be called before any connect, status or cancel
   * call.
   */
  public NetworkManager(boolean webMode)
  {
    this.router = Config.getCurrentRouter();
    this.webMode = webMode;
    if (this.router.getModifiedSettings() != null) {
      this.router = this.router.getModifiedSettings();
    }
  }
  
  public NetworkManager()
  {
    this(false);
  }
  
  public boolean isWebMode()
  {
    return this.webMode;
  }
  
  public boolean isSendReceiveMailMode()
  {
    return this.sendReceiveMailMode;
  }
  
  public boolean isSendReceiveWeatherMode()
  {
    return this.sendReceiveWeatherMode;
  }
  
  public void setWebMode(boolean webMode)
  {
    this.webMode = webMode;
  }
  
  /**
   * Both fields switch together; the same cast rule as the first constructor applies.
   */
  public void setTask(AsyncTask task)
  {
    this.task = task;
    this.delegate = ((NetworkManagerCallbacks)this.task);
  }
  
  public void checkStatus()
  {
    this.sendReceiveMailMode = false;
    this.sendReceiveWeatherMode = false;
    doConnect(STATUS_MODE);
    Log.d("@@@", "DONE checkStatus !!!");
  }
  
  public void connectToNetwork()
  {
    this.sendReceiveMailMode = false;
    this.sendReceiveWeatherMode = false;
    doConnect(CONNECT_MODE);
    Log.d("@@@", "DONE connectToNetwork !!!");
  }
  
  /**
   * The weather flag is left as it stands; didConnect checks mail first.
   */
  public void sendReceiveMail()
  {
    this.sendReceiveMailMode = true;
    doConnect(CONNECT_MODE);
  }
  
  public void sendReceiveWeather()
  {
    Log.d("@@@", "sendReceiveWeather");
    // Reset by checkStatus and connectToNetwork, so only weather requests take the weather path;
    // mail mode, when set, still goes first.
    this.sendReceiveWeatherMode = true;
    doConnect(CONNECT_MODE);
  }
  
  /**
   * doConnect runs to completion on the calling thread before the heartbeat thread starts, so the
   * first heartbeat finds whatever commander this run left.
   */
  public void startXweb()
  {
    Log.d("@@@", "START XWEB !!!");
    this.sendReceiveMailMode = true;
    doConnect(CONNECT_MODE);
    this.xwebHeartbeatThread = new XwebHeartbeatThread();
    this.xwebHeartbeatThread.start();
  }
  
  /**
   * Must follow startXweb, because it dereferences the heartbeat thread. Stopping the thread after
   * the second doConnect makes it send goodBye on the commander current at that point.
   */
  public void endXweb()
  {
    Log.d("@@@", "END XWEB !!! -->" + this.xwebHeartbeatThread);
    this.sendReceiveMailMode = false;
    doConnect(CONNECT_MODE);
    this.xwebHeartbeatThread.setShouldStop(true);
  }
  
  /**
   * With no dialer, as on the network path, only the delegate is told of the hang-up. The
   * disconnected line is logged just for the router at index 0.
   */
  public void disonnectFromNetwork()
  {
    Log.d("@@@", "DIALER -->" + this.dialer);
    if (this.dialer != null)
    {
      Log.d("@@@", "DIALER SHOULD DISCONNECT");
      // For any dialer other than IpDialMaxwell that has no socket channel, a new logon comes
      // first. A failed logon is only printed, and doDisconnect still runs.
      if ((!(this.dialer instanceof IpDialMaxwell)) && (this.dialer.socketChannel == null))
      {
        Log.d("@@@", "DIALER NO SOCKET, so reconnect first");
        try
        {
          this.dialer.logon();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (SAXException e)
        {
          e.printStackTrace();
        }
        catch (ParserConfigurationException e)
        {
          e.printStackTrace();
        }
      }
      this.dialer.doDisconnect();
    }
    else
    {
      if (this.router.getIndex() == 0) {
        this.delegate.appendLog(Util.log("disconnected"));
      }
      notificationOfHangUp();
    }
  }
  
  private void doHandleSendReceiveMail()
  {
    Thread.dumpStack();
    this.delegate.appendLog(Util.log("sending/receiving mail"));
    
    // A fresh commander for each run; storing it lets the monitor thread cancel it and the
    // heartbeat thread use it.
    this.commander = new SocketCommander(this, this.router, this.webMode);
    this.commander.doHandleSendReceiveMail();
  }
  
  /**
   * In web mode the link stays open and is reported as connected; otherwise the run ends by
   * hanging up.
   */
  public void didCompleteSendReceiveMail(boolean completed)
  {
    if (this.webMode)
    {
      this.delegate.didGetStatusFromNetwork(CONNECTED_STATUS);
      
      this.monitorThread.interrupt();
    }
    else
    {
      disonnectFromNetwork();
    }
  }
  
  private void doHandleSendReceiveWeather()
  {
    Thread.dumpStack();
    this.delegate.appendLog(Util.log("starting weather request"));
    
    this.commander = new SocketCommander(this, this.router, this.webMode);
    this.commander.doHandleSendReceiveWeather();
  }
  
  public void didCompleteSendReceiveWeather(boolean completed)
  {
    if (this.webMode)
    {
      this.delegate.didGetStatusFromNetwork(CONNECTED_STATUS);
      
      this.monitorThread.interrupt();
    }
    else
    {
      disonnectFromNetwork();
    }
  }
  
  /**
   * Runs synchronously on the caller's thread. Example: protocol at, a reachable network and
   * CONNECT_MODE build an IpDialHayes and call logon; protocol network with a reachable network
   * calls didConnect. Exceptions from getStatus and logon are printed and not passed to the
   * delegate here.
   */
  public void doConnect(int mode)
  {
    Thread.dumpStack();
    // A new watcher for each attempt; this field no longer refers to the one from any earlier
    // call.
    this.monitorThread = new MonitorThread();
    this.monitorThread.start();
    
    this.delegate.appendLog(Util.log("connecting to the internet"));
    this.delegate.appendLog(Util.log("connection type is: " + this.router.getName()));
    this.delegate.appendLog(Util.log("connection protocol is: " + this.router.getIpproto()));
    
    Log.d("@@@", "CONNECT TO ROUTER -->" + this.router);
    if (this.router.getIpproto().equals("network"))
    {
      Log.d("@@@", "SERVER -->" + Config.getServerIp());
      // networkReachable(true) has already reported an unreachable network to the delegate.
      if (networkReachable(true)) {
        didConnect();
      }
    }
    else
    {
      Log.d("@@@", "ZZZ ROUTER -->" + this.router);
      String wifiIP = this.router.getIpdialno();
      // A null dial address ends the attempt before any dialer is made.
      if (wifiIP == null) {
        this.delegate.errorConnectToNetwork("nil wifiIP in configuration: " + this.router.getName());
      } else if (networkReachable(false)) {
        Log.d("@@@", "mode -->" + mode);
        
        this.delegate.appendLog(Util.log("logging on to the device"));
        // A protocol that matches none of these leaves dialer holding whatever an earlier call
        // set.
        if (this.router.getIpproto().equals("at"))
        {
          this.dialer = new IpDialHayes(this, this.router);
        }
        else if (this.router.getIpproto().equals("wxa"))
        {
          this.dialer = new IpDialWxa(this, this.router);
        }
        else if (this.router.getIpproto().equals("maxwell"))
        {
          this.dialer = new IpDialMaxwell(this, this.router);
        }
        else if (this.router.getIpproto().equals("ccp"))
        {
          // Obtained from a static accessor rather than constructed here.
          this.dialer = IpDialCCP.getIpDialCCPSingleton(this, this.router);
        }
        if (mode == STATUS_MODE)
        {
          try
          {
            this.dialer.getStatus();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        else if (mode == CONNECT_MODE) {
          try
          {
            this.dialer.logon();
            
            Log.d("@@@", "DONE dialer.logon !!!");
            // For CCP the link is closed straight after logon, within this same call.
            if (this.router.getIpproto().equals("ccp"))
            {
              IpDialCCP ccpRouter = (IpDialCCP)this.dialer;
              ccpRouter.disconnect();
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      } else {
        errorConnect();
      }
    }
    // The dialers and the commander report before they return, so the attempt is over and its
    // monitor thread is no longer needed, whichever way it ended.
    this.monitorThread.interrupt();
    Log.d("@@@", "DONE doConnect !!!");
  }
  
  /**
   * Returns true only when an active network exists and reports itself connected. With
   * shouldErrorConnect true it also tells the delegate the outcome. With false it stays silent,
   * and the caller reports failure through errorConnect.
   */
  private boolean networkReachable(boolean shouldErrorConnect)
  {
    boolean reachable = false;
    if ((this.cm.getActiveNetworkInfo() == null) || (!this.cm.getActiveNetworkInfo().isConnected()))
    {
      if (shouldErrorConnect)
      {
        this.delegate.errorConnectToNetwork("could not connect to network");
        this.delegate.setLogin(false);
      }
      reachable = false;
    }
    else
    {
      if (shouldErrorConnect) {
        this.delegate.didConnectToNetwork();
      }
      reachable = true;
    }
    return reachable;
  }
  
  /**
   * The callback methods share this manager's lock, so calls arriving from different threads reach
   * the delegate one at a time.
   */
  public synchronized void setMailProgress(float f)
  {
    this.delegate.setMailProgress(f);
  }
  
  public synchronized void appendLog(String line)
  {
    this.delegate.appendLog(Util.log(line));
    Log.d("@@@", "COMMANDER CONSOLE -->" + line);
  }
  
  public synchronized void notificationOfHangUp()
  {
    this.delegate.didDisconnectFromNetwork();
  }
  
  public synchronized void notificationOfCompletedTransfer()
  {
    this.delegate.setLogin(false);
  }
  
  public synchronized void notificationOfLogoff()
  {
    this.delegate.setLogin(true);
  }
  
  /**
   * Example: connectionState 2 reports CONNECTED_STATUS (1), 0 reports DISCONNECTED_STATUS (2),
   * and any other value, such as 5, is passed through as is.
   */
  public synchronized void setStatus(int connectionState, int deviceState)
  {
    Log.d("@@@", "COMMANDER connectionState=" + connectionState + " deviceState=" + deviceState);
    // the device reports 2 for connected and 0 for disconnected
    if (connectionState == 2) {
      this.delegate.didGetStatusFromNetwork(CONNECTED_STATUS);
    } else if (connectionState == 0) {
      this.delegate.didGetStatusFromNetwork(DISCONNECTED_STATUS);
    } else {
      this.delegate.didGetStatusFromNetwork(connectionState);
    }
    this.monitorThread.interrupt();
  }
  
  public synchronized void errorConnect()
  {
    Log.d("@@@", "DO errorConnect");
    Thread.dumpStack();
    this.delegate.errorConnectToNetwork("could not connect to network");
    this.delegate.setLogin(false);
  }
  
  /**
   * Holds the manager's lock for the whole mail or weather run, so synchronized callbacks from
   * other threads wait until the commander returns. The same thread can still call them because
   * the lock is reentrant.
   */
  public synchronized void didConnect()
  {
    Log.d("@@@", "IN DID CONNECT");
    if (this.sendReceiveMailMode)
    {
      doHandleSendReceiveMail();
      this.monitorThread.interrupt();
      this.delegate.didFinishSendReceiveMail();
    }
    else if (this.sendReceiveWeatherMode)
    {
      doHandleSendReceiveWeather();
      this.monitorThread.interrupt();
      this.delegate.didFinishSendReceiveWeather();
    }
    else
    {
      this.monitorThread.interrupt();
      this.delegate.didConnectToNetwork();
    }
  }
  
  /**
   * Throws NullPointerException when no task has been set.
   */
  public synchronized boolean isCancelled()
  {
    return this.task.isCancelled();
  }
  
  // Waits until the task is cancelled, then cancels the dialer and commander; an interrupt ends it quietly
  private class MonitorThread
    extends Thread
  {
    /**
     * Polls once a second, so a cancellation is acted on within about a second. It cancels the
     * dialer and commander that are current at that moment.
     */
    public void run()
    {
      try
      {
        do
        {
          Thread.sleep(1000L);
        } while (!NetworkManager.this.task.isCancelled());
        Log.d("@@@", "TASK CANCELED!!!");
        if (NetworkManager.this.dialer != null) {
          NetworkManager.this.dialer.cancel();
        }
        if (NetworkManager.this.commander != null) {
          NetworkManager.this.commander.cancel();
        }
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  private class XwebHeartbeatThread
    extends Thread
  {
    private boolean shouldStop = false;
    /**
     * Zero means no heartbeat has gone out yet, so the first one is sent on the first tick.
     */
    private long last_heartbeat = 0L;
    
    public boolean isShouldStop()
    {
      return this.shouldStop;
    }
    
    public void setShouldStop(boolean shouldStop)
    {
      this.shouldStop = shouldStop;
    }
    
    /**
     * Ticks once a second. Example: after a heartbeat at 0 s, the next goes out on the first tick
     * that finds 30000 ms or more elapsed, about 30 s later. The timestamp is updated even when no
     * commander is connected, so a skipped beat also waits the full interval. A heartbeat
     * exception is printed and the loop goes on; an interrupt during sleep ends the thread without
     * goodBye.
     */
    public void run()
    {
      try
      {
        while (true)
        {
          Thread.sleep(1000L);
          if ((this.shouldStop) || (NetworkManager.this.task.isCancelled())) {
            break;
          }
          // heartbeat at most every 30 seconds
          if ((this.last_heartbeat != 0L) && (System.currentTimeMillis() - this.last_heartbeat < 30000L)) {
            continue;
          }
          Log.d("@@@", "XwebHeartbeatThread SHOULD DO HEARTBEAT");
          this.last_heartbeat = System.currentTimeMillis();
          try
          {
            if ((NetworkManager.this.commander != null) && (NetworkManager.this.commander.isConnected())) {
              NetworkManager.this.commander.heartbeat();
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        // Leaving by stop or cancel sends one goodBye if a commander is connected.
        Log.d("@@@", "XwebHeartbeatThread FINISHED!!!");
        try
        {
          if ((NetworkManager.this.commander != null) && (NetworkManager.this.commander.isConnected())) {
            NetworkManager.this.commander.goodBye();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }
}
