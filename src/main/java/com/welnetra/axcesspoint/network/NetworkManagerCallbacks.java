/*
 * Callbacks through which NetworkManager reports log lines, progress, connection and status
 * changes, login state, errors and finished mail or weather runs to its task.
 */
package com.welnetra.axcesspoint.network;

public interface NetworkManagerCallbacks
{
  public void appendLog(String line);
  
  public void didConnectToNetwork();
  
  public void didDisconnectFromNetwork();
  
  public void didGetStatusFromNetwork(int status);
  
  public void setMailProgress(float progress);
  
  public void errorConnectToNetwork(String error);
  
  public void setLogin(boolean login);
  
  public void didFinishSendReceiveMail();
  
  public void didFinishSendReceiveWeather();
}
