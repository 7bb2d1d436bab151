/*
 * Holds one static web-service URL. setConfiguration ignores null, so once set, the value can only
 * be replaced.
 */
package com.welnetra.axcesspoint.network.maxwell.sdk;

public final class Configuration
{
  private static String wsUrl = null;

  private Configuration() {}
  
  public static void setConfiguration( String url ) {
	  if( url != null )
		  wsUrl = url;
  }
  
  public static String getWsUrl()
  {
    return wsUrl;
  }
}
