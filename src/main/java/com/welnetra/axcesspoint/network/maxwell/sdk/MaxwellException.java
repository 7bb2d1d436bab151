/*
 * Checked exception the SOAP client throws for transport and parse failures, wrapping the
 * underlying cause when one is given.
 */
package com.welnetra.axcesspoint.network.maxwell.sdk;

@SuppressWarnings("serial")
public class MaxwellException extends Exception
{
  public MaxwellException()
  {
    super();
  }
  
  public MaxwellException(String message)
  {
    super(message);
  }
  
  public MaxwellException(String message, Throwable throwable)
  {
    super(message, throwable);
  }
  
  public MaxwellException(Throwable throwable)
  {
    super(throwable);
  }
}
