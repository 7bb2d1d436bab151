/*
 * Sends SOAP calls to a device web service and turns the replies into integer codes. Each public
 * call builds a body from escaped credentials and settings, then posts it through soapRequest
 * inside a fixed envelope with a matching SOAPAction header, and reads the whole reply as text. A
 * matching parse method runs a SAX pass with a SoapHandler subclass that watches for one element
 * or text marker and captures the number after it. Any transport, HTTP or parse failure comes out
 * as MaxwellException.
 */
package com.welnetra.axcesspoint.network.maxwell.sdk;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MaxwellSoapClient
{
  private String soap_url = null;
  /**
   * Milliseconds, used for both the connect and the read timeout.
   */
  private int timeout = 60000;
  
  public MaxwellSoapClient(String soap_url)
  {
    this.soap_url = soap_url;
  }
  
  // escapes markup characters so values cannot alter the SOAP body
  private static String escapeXml(String value)
  {
    // Null is returned as null, and string concatenation then writes it into the body as the text
    // null.
    if (value == null) {
      return null;
    }
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
  
  /**
   * Returns the number found in the value element that follows the Internet connection status
   * text, or -1 when the reply has none.
   */
  public int getStatus(String userName, String password)
    throws MaxwellException
  {
    String soap_body = 
      "<sdk:getStatus>\n         <userCredentials>\n            <userName>" + 
      escapeXml(userName) + 
      "</userName>\n            <password>" + 
      escapeXml(password) + 
      "</password>\n         </userCredentials>\n         <request>\n     \n         <!--Zero or more repetitions:-->\n            <options>\n               <name>active call</name>\n               <value></value>\n               <dataType>null</dataType>\n            </options>\n         </request>\n      </sdk:getStatus>";
    
    String response = soapRequest(soap_body, "getStatus");
    try
    {
      return parseGetStatusResponse(response);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new MaxwellException(e);
    }
  }
  
  /**
   * on is sent as 1 and off as 0 in the set state option. Returns the responseCode, or -1 when the
   * reply has none.
   */
  public int toggleInternetConnection(String userName, String password, boolean on)
    throws MaxwellException
  {
    String onstr = null;
    if (on)
    {
      onstr = "1";
    }
    else
    {
      onstr = "0";
    }
    String soap_body = "<sdk:performTask>\n         <userCredentials>\n            <userName>" + 
      escapeXml(userName) + 
      "</userName>\n            <password>" + 
      escapeXml(password) + 
      "</password>\n         </userCredentials>\n         <taskList>\n            <!--1 or more repetitions:-->\n            <requestList>\n               <taskID>2</taskID>\n               <!--Zero or more repetitions:-->\n               <options>\n                  <name>set state</name>\n                  <value>" + 
      onstr + 
      "</value>\n                  <dataType>boolean</dataType>\n               </options>\n            </requestList>\n         </taskList>\n      </sdk:performTask>";
    
    String response = soapRequest(soap_body, "performTask");
    try
    {
      return parsePerformTaskResponse(response);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new MaxwellException(e);
    }
  }
  
  /**
   * The FA value is the reverse of on (true sends 0), while FC follows dns (true sends 1). A null
   * exceptions string sends a fixed default for FB. Returns up to three error codes in reply
   * order.
   */
  public int[] setFirewall(String userName, String password, boolean dns, boolean on, String exceptions)
    throws MaxwellException
  {
    String onstr = null;
    if (on)
    {
      onstr = "0";
    }
    else
    {
      onstr = "1";
    }
    String dnsstr = null;
    if (dns)
    {
      dnsstr = "1";
    }
    else
    {
      dnsstr = "0";
    }
    String soap_body = 
      " <sdk:setSettings>\n         <userCredentials>\n            <userName>" + 
      escapeXml(userName) + 
      "</userName>\n            <password>" + 
      escapeXml(password) + 
      "</password>\n         </userCredentials>\n         <setList>\n            <!--Zero or more repetitions:-->\n            <setRequests>\n               <tag>FC</tag>\n                  <value>" + 
      dnsstr + 
      "</value>\n            </setRequests>\n            <setRequests>\n               <tag>FA</tag>\n                  <value>" + 
      onstr + 
      "</value>\n            </setRequests>\n" + 
      "             <setRequests>\n               <tag>FB</tag>\n" + 
      "       \t    <value>" + (exceptions == null ? "1.1.1.1-9999-udp" : escapeXml(exceptions)) + "</value>\n" + 
      "            </setRequests>\n" + 
      "         </setList>\n      </sdk:setSettings>";
    

    String response = soapRequest(soap_body, "setSettings");
    try
    {
      return parseSetSettingsResponse(response);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new MaxwellException(e);
    }
  }
  
  /**
   * Sets the ND tag to the phone value and returns the reply's error codes in the same way as
   * setFirewall.
   */
  public int[] setPhone(String userName, String password, String phone)
    throws MaxwellException
  {
    String soap_body = 
      " <sdk:setSettings>\n         <userCredentials>\n            <userName>" + 
      escapeXml(userName) + 
      "</userName>\n            <password>" + 
      escapeXml(password) + 
      "</password>\n         </userCredentials>\n         <setList>\n            <setRequests>\n               <tag>ND</tag>\n                  <value>" + 
      escapeXml(phone) + 
      "</value>\n            </setRequests>\n         </setList>\n      </sdk:setSettings>";
    
    String response = soapRequest(soap_body, "setSettings");
    try
    {
      return parseSetSettingsResponse(response);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new MaxwellException(e);
    }
  }
  
  /**
   * Fills slots in the order the error elements appear, and unfilled slots stay -1. A fourth error
   * element would index past the array, and the caller wraps that failure in MaxwellException.
   */
  private int[] parseSetSettingsResponse(String xml)
    throws ParserConfigurationException, SAXException, IOException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    SAXParser saxParser = factory.newSAXParser();
    final int[] status = { -1, -1, -1 };
    SoapHandler handler = new SoapHandler()
    {
      private boolean errorField = false;
      private int index = 0;
      
      public void startElementImpl(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
      {
        if (qName.equalsIgnoreCase("error")) {
          this.errorField = true;
        }
      }
      
      public void charactersImpl(char[] ch, int start, int length)
        throws SAXException
      {
        if (this.errorField)
        {
          // Only the first text chunk after each error start tag is parsed. A non-numeric value
          // throws NumberFormatException, which the caller wraps.
          status[(this.index++)] = Integer.parseInt(
            new String(ch, start, length));
          this.errorField = false;
        }
      }
    };
    saxParser.parse(new InputSource(new StringReader(xml)), handler);
    return status;
  }
  
  private int parsePerformTaskResponse(String xml)
    throws ParserConfigurationException, SAXException, IOException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    SAXParser saxParser = factory.newSAXParser();
    // One-element array so the anonymous handler can write the result back.
    final int[] status = { -1 };
    SoapHandler handler = new SoapHandler()
    {
      private boolean responseCodeField = false;
      
      public void startElementImpl(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
      {
        if (qName.equalsIgnoreCase("responseCode")) {
          this.responseCodeField = true;
        }
      }
      
      public void charactersImpl(char[] ch, int start, int length)
        throws SAXException
      {
        if (this.responseCodeField)
        {
          status[0] = Integer.parseInt(new String(ch, start, length));
          this.responseCodeField = false;
        }
      }
    };
    saxParser.parse(new InputSource(new StringReader(xml)), handler);
    return status[0];
  }
  
  /**
   * Example: the text Internet connection status followed by a value element holding 1 returns 1.
   * The number is captured only when a value element starts after the marker text.
   */
  private int parseGetStatusResponse(String xml)
    throws ParserConfigurationException, SAXException, IOException
  {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    SAXParser saxParser = factory.newSAXParser();
    final int[] status = { -1 };
    SoapHandler handler = new SoapHandler()
    {
      private boolean statusField = false;
      private boolean valueField = false;
      
      public void startElementImpl(String uri, String localName, String qName, Attributes attributes)
        throws SAXException
      {
        if ((qName.equalsIgnoreCase("value")) && 
          (this.statusField)) {
          this.valueField = true;
        }
      }
      
      public void charactersImpl(char[] ch, int start, int length)
        throws SAXException
      {
        String s = new String(ch, start, length);
        if (s.equals("Internet connection status")) {
          this.statusField = true;
        } else if (this.valueField)
        {
          status[0] = Integer.parseInt(s);
          this.statusField = false;
          this.valueField = false;
        }
      }
    };
    saxParser.parse(new InputSource(new StringReader(xml)), handler);
    return status[0];
  }
  
  /**
   * Wraps the body in a SOAP envelope, posts it, and returns the reply with each line ending in a
   * newline. An HTTP error status makes getInputStream throw; that failure, like any other here,
   * becomes MaxwellException.
   */
  private String soapRequest(String soap_body, String action)
    throws MaxwellException
  {
    try
    {
      System.out.println("URL -->" + this.soap_url);
      URL url = new URL(this.soap_url);
      HttpURLConnection connection = (HttpURLConnection)url
        .openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "text/xml");
      connection.setRequestProperty("Content-Language", "en-US");
      connection.setRequestProperty("SOAPAction", 
        "http://192.168.0.1/sdk/" + action);
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setConnectTimeout(this.timeout);
      connection.setReadTimeout(this.timeout);
      String xml = 
      
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sdk=\"http://192.168.0.1/sdk/\">\n   <soapenv:Header/>\n   <soapenv:Body>\n" + 
        soap_body + 
        "   </soapenv:Body>\n" + 
        "</soapenv:Envelope>";
      System.out.println("SENDING SOAP ACTION -->" + action);
      
      DataOutputStream wr = new DataOutputStream(connection
        .getOutputStream());
      
      try
      {
        wr.writeBytes(xml);
        wr.flush();
      }
      finally
      {
        // Closing in finally releases the stream even when the write fails.
        wr.close();
      }
      
      InputStream is = connection.getInputStream();
      

      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
        is));
      StringBuffer lines = new StringBuffer();
      String line;
      try
      {
        while ((line = bufferedReader.readLine()) != null)
        {
          lines.append(line).append("\n");
        }
      }
      finally
      {
        bufferedReader.close();
      }
      System.out.println(lines.toString().length() + ": SOAP RESPONSE:\n" + 
        lines);
      return lines.toString();
    }
    catch (Exception e)
    {
      throw new MaxwellException(e);
    }
  }
  
  /**
   * Base SAX handler. It records the first text chunk of a faultstring element and gathers text
   * into buf, which is reset at every start tag. It then forwards start, end and character events
   * to the Impl hooks that subclasses override.
   */
  private class SoapHandler
    extends DefaultHandler
  {
    private boolean faultField = false;
    final String[] fault = new String[1];
    protected StringBuilder buf = null;
    
    // external entities are never loaded
    public InputSource resolveEntity(String publicId, String systemId)
      throws IOException, SAXException
    {
      return new InputSource(new StringReader(""));
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException
    {
      if (qName.equalsIgnoreCase("faultstring")) {
        this.faultField = true;
      }
      this.buf = new StringBuilder();
      startElementImpl(uri, localName, qName, attributes);
    }
    
    public void endElement(String uri, String localName, String qName)
      throws SAXException
    {
      endElementImpl(uri, localName, qName);
    }
    
    public void characters(char[] ch, int start, int length)
      throws SAXException
    {
      if (this.faultField)
      {
        // Only the first chunk after the start tag is kept, since the flag is cleared at once.
        this.fault[0] = new String(ch, start, length);
        this.faultField = false;
      }
      if (this.buf != null) {
        for (int i = start; i < start + length; i++) {
          this.buf.append(ch[i]);
        }
      }
      charactersImpl(ch, start, length);
    }
    
    public void startElementImpl(String uri, String localName, String qName, Attributes attributes)
      throws SAXException
    {}
    
    public void endElementImpl(String uri, String localName, String qName)
      throws SAXException
    {}
    
    public void charactersImpl(char[] ch, int start, int length)
      throws SAXException
    {}
  }
}
