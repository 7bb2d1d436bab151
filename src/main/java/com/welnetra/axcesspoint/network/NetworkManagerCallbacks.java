package com.welnetra.axcesspoint.network;

/**
 * Implemented by the AsyncTask given to NetworkManager; every result and progress report reaches
 * the UI through these calls.
 */
public abstract interface NetworkManagerCallbacks
{
  public abstract void appendLog(String paramString);
  
  public abstract void didConnectToNetwork();
  
  public abstract void didDisconnectFromNetwork();
  
  /**
   * Receives CONNECTED_STATUS or DISCONNECTED_STATUS, or a device state that NetworkManager does
   * not map.
   */
  public abstract void didGetStatusFromNetwork(int paramInt);
  
  public abstract void setMailProgress(float paramFloat);
  
  public abstract void errorConnectToNetwork(String paramString);
  
  /**
   * NetworkManager calls this with false on errors and completed transfers, and with true on
   * logoff.
   */
  public abstract void setLogin(boolean paramBoolean);
  
  public abstract void didFinishSendReceiveMail();
  
  public abstract void didFinishSendReceiveWeather();
}
