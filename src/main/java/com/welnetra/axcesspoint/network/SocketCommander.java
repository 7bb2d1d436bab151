/*
 * Runs one complete gateway session over a non-blocking socket channel. It connects and logs in,
 * then either resets the server or refreshes the compressed router INI. Next it bundles and
 * bzip2-compresses outgoing mail or the weather request and uploads it, then downloads and unpacks
 * incoming mail or the weather result before sending BYE. Control moves by nesting: sendToServer
 * stores a tag and, when a reply is expected, calls handleServerResponse, which dispatches on that
 * tag and calls the next step, so the whole session is one deep call chain below logon. The steps
 * share the selector, the channel, the checkpoint and count values parsed from the login reply,
 * the bz2Files queue and transferFileSize. The logoff acknowledgement unwinds the chain by
 * throwing CompletedException, which logon catches.
 */
package com.welnetra.axcesspoint.network;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welnetra.axcesspoint.XGateApplication;
import com.welnetra.axcesspoint.data.RemoteServer;
import com.welnetra.axcesspoint.data.UserAccount;
import com.welnetra.axcesspoint.data.XGateRouter;
import com.welnetra.axcesspoint.util.Config;
import com.welnetra.axcesspoint.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import mireka.pop.store.Maildrop;
import mireka.pop.store.MaildropAppender;
import mireka.pop.store.MaildropRepository;
import mireka.transmission.LocalMailSystemException;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorOutputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.compress.utils.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Handle all the duties associated with an individual socket level connection
 * to a gateway.
 */
public class SocketCommander
{
    /**
     * Supplies the connect and transfer timeouts, the socket buffer size and the router type read
     * by the constructor; beginSendingFile asks it for the buffer size again when bufLen is zero.
     */
    private XGateRouter router = null;

    // various states to track what we are doing.
    private enum ConnectionStatus
    {
        noStatus, loggingOn, postingToServer, fetchingFromServer, loggingOff
    };

    /**
     * Set as the session moves between phases (posting, fetching, logging off); receiveMail
     * compares it against loggingOff before it requests the download.
     */
    private ConnectionStatus status;

    /**
     * Null until logon opens it and again after disconnect; isConnected reports false while it is
     * null.
     */
    private SocketChannel socketChannel = null;

    /**
     * The single selector behind every wait in the session: connect, reply reads, download reads
     * and upload writes. Each step re-registers the channel with the interest it needs, and cancel
     * wakes it.
     */
    private Selector selector = null;

    /**
     * Encodes every command as ISO-8859-1, so each character of a command becomes exactly one byte
     * on the wire.
     */
    private CharsetEncoder enc = Charset.forName("ISO-8859-1").newEncoder();

    /**
     * Read once from UserAccount in the constructor and placed in every login command.
     */
    private String userName = null;

    /**
     * Placed in every login command; sendToServer masks its text in the diagnostic log but sends
     * it unchanged on the socket.
     */
    private String userPassword = null;

    private boolean ignoreError;

    private int lastByteCountReceived;

    /**
     * Built fresh in the constructor; it supplies the server index and port, the credentials, the
     * diagnostics flag and the remote-fetch settings used while bundling mail.
     */
    private UserAccount userAccount = null;

    // it's zero when we send files, only set to something else when we need a response
    // from the server
    private int tag = 0;

    /**
     * Queue of compressed files to upload, with the file in flight always at index 0. It is
     * rebuilt by sendFiles, and its head is removed by nextFileToSend after an ACK or by sendFile
     * when a file is skipped.
     */
    private ArrayList<File> bz2Files = null;

    // variables for the incoming file constructed from server responses
    private int m_ServerIniCheckSum;

    /**
     * Fourth field of the login reply. When it is positive and there is no client checkpoint,
     * sendFile compares it with csum of the next file and drops a file the server already holds.
     */
    private int m_ClientPreviousDownloadCheckSum;

    /**
     * Third field of the login reply. It decides between receiving and logging off, may be
     * replaced by the download header's count, and scales the download read timeout.
     */
    private int m_ServerNumberOfEmails;

    /**
     * Second field of the login reply: the byte offset from which an interrupted upload resumes.
     * sendFile resets it to zero when it is not smaller than the file.
     */
    private int m_ClientCheckPoint;

    /**
     * First field of the login reply: the offset sent with xget. receiveMail replaces it with the
     * length of a surviving partial inbound file, or zeroes it.
     */
    private long m_ServerCheckPoint;

    /**
     * Shared between directions. sendFile sets it to the outgoing file length; the download header
     * or the wx_data reply sets it to the incoming size, and the download loops stop once
     * totalRead reaches it.
     */
    private int transferFileSize = 0;

    /**
     * how much data did we transfer for the current transfer? This variable is
     * used to report the transfer rate to the user interface.
     */
    private int runningTransferTotal = 0;

    /**
     * Receives log lines, progress fractions and completion callbacks, and is asked for the mode
     * (mail, weather, web) and the cancellation flag at each step.
     */
    private NetworkManager manager;

    /**
     * Only changes the connection type sent at login; the reply handling asks manager.isWebMode
     * instead.
     */
    private boolean webMode = false;

    /**
     * Not assigned anywhere in this class, so it keeps its default false and sendFile's
     * duplicate-file check stays active.
     */
    private boolean skipACKCheck;

    /**
     * When set, commands and settings are echoed into the manager's log as well as the debug log.
     */
    private boolean showDiagnostics;

    /**
     * Milliseconds; used for every reply, upload and download wait, and scaled up by the message
     * count during downloads.
     */
    private int ipTransferTimeout;

    /**
     * Milliseconds; used only for the single select that waits for the TCP connect to finish.
     */
    private int ipConnectionTimeout;

    /**
     * The last numeric field of the login command; web sessions replace the router's value.
     */
    private int connectionType;

    /**
     * Send-buffer size requested at logon and the chunk size for uploads. Zero leaves the socket
     * default alone, and doAfterLogon may replace it with the size the system reports.
     */
    private int bufLen;

    // the steps we go through for a file posting
    private static final int unconnected = 10;

    /**
     * Tag for a login whose reply leads to reset, INI check and upload on the first pass, or to
     * receiving after bRepeatedLogin is set.
     */
    private static final int logon = 11;

    /**
     * Falls into the default branch of the dispatcher, which only logs.
     */
    private static final int serverCommandSend = 12;

    /**
     * Its reply is only logged.
     */
    private static final int sentFile = 13;

    /**
     * Set by beginSendingFile after the last byte of an upload; the reply is ACK for mail or
     * wx_data for a weather request.
     */
    private static final int ackSend = 14;

    /**
     * Tag for the login sent between uploads; a good reply starts sendFiles again.
     */
    private static final int repeatLogon = 15;

    /**
     * Tag for xget; the reply is the download header parsed by parseIncomingHeader.
     */
    private static final int serverCommandReceive = 16;

    private static final int receivingFile = 17;

    private static final int ackReceived = 18;

    /**
     * Its reply is only logged.
     */
    private static final int logoff = 19;

    /**
     * Tag for BYE; the reply closes the connection and ends the session by exception.
     */
    private static final int logoffAck = 20;

    private static final int requestNetINI = 100;

    private static final int downloadingNetINISize = 101;

    /**
     * Tag for xini; the reply is the byte length of the compressed INI, followed by the file
     * bytes.
     */
    private static final int downloadingNetINI = 102;

    /**
     * Zero tells sendToServer to write the command and return without waiting for a reply.
     */
    private static final int noResponseNeeded = 0;

    /**
     * Tag for xsvrrst; no case handles it, so its reply only reaches the default log branch.
     */
    private static final int serverReset = 200;

    private static final int serverResetACK = 201;

    /**
     * Set once the last queued file is acknowledged, so the next login reply leads to receiving
     * instead of another reset, INI check and upload.
     */
    private boolean bRepeatedLogin;

    /**
     * Only reads settings; no network work happens until logon. For example, a router connect
     * timeout of 20 becomes 20000 ms.
     */
    public SocketCommander(NetworkManager manager, XGateRouter router, boolean web)
    {
        this.manager = manager;
        this.router = router;
        this.webMode = web;

        this.userAccount = new UserAccount();

        this.showDiagnostics = this.userAccount.isShowDiagnosticMessages();

        // convert to milliseconds as that's what the socket level routines want
        this.ipTransferTimeout = router.getIpxferto() * 1000;
        this.ipConnectionTimeout = router.getIpconto() * 1000;

        this.userName = this.userAccount.getUsername();
        this.userPassword = this.userAccount.getPassword();

        Log.d("@@@", String.format("connect timeout is %d, transfer timeout is %d",
                this.ipConnectionTimeout, this.ipTransferTimeout));

        connectionType = router.getRouterType();

        // web sessions use their own connection type
        if (this.webMode)
        {
            connectionType = 99;
        }

        this.bufLen = router.getIpbufsz();
        Log.d("@@@", "bufLen =" + bufLen);

        if (this.showDiagnostics)
        {
            this.manager.appendLog(String.format("ipconto is %d, ipxferto is %d", this.ipConnectionTimeout,
                    this.ipTransferTimeout));
        }

        this.bRepeatedLogin = false;
    }

    /**
     * are we connected to a remote host?
     * 
     * @return true/false
     */
    public boolean isConnected()
    {
        if (socketChannel == null)
            return false;
        else
            return socketChannel.isConnected();
    }

    /**
     * do everything needed to cancel the currently active operations.
     */
    public void cancel()
    {
        // A pending select returns at once after wakeup. handleServerResponse then checks
        // manager.isCancelled; in the download loops the woken select has no keys, so it takes the
        // timeout path and disconnects.
        try
        {
            if (selector!=null)
                selector.wakeup();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * this routine gets all the .bz2 files from the outbound mail directory.
     * 
     * @return An ArrayList<File> of .bz2 files to be sent.
     */
    public static ArrayList<File> filesByModDate()
    {
        // Files come back in the order listFiles gives; no sorting by date happens here, and names
        // not ending in .bz2 are skipped.
        ArrayList<File> files = new ArrayList<File>();

        File dir = new File(Config.MAIL_OUTBOUND_BZ2_DIR);

        for (File file : dir.listFiles())
        {
            Log.d("@@@", "FILE TO SEND -->" + file.getName() + "<--");
            if (file.getName().endsWith(".bz2"))
                files.add(file);
        }

        return files;
    }

    /**
     * this routine gets all the .bz2 files from the outbound weather directory.
     * 
     * @return An ArrayList<File> of .bz2 files to be sent.
     */
    public static ArrayList<File> weatherFilesByModDate()
    {
        // Same filter as filesByModDate, applied to the outbound weather directory.
        ArrayList<File> files = new ArrayList<File>();

        File dir = new File(Config.WEATHER_OUTBOUND_DIR);

        for (File file : dir.listFiles())
        {
            Log.d("@@@", "FILE TO SEND -->" + file.getName() + "<--");
            if (file.getName().endsWith(".bz2"))
                files.add(file);
        }
        return files;
    }


    /**
     * this method takes us through the steps of connecting, logging on, posting
     * files, receiving input files, and eventually signing off and closing down
     * the socket connection.
     */
    public void doHandleSendReceiveMail()
    {
        
        // logon runs the whole session synchronously. Any exception it throws is printed and
        // dropped, and completion is reported as true in every case.
        try
        {
            logon();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        // the logon->logoff ack sequence will call disconnect and advance the state
        // to indicated we are done with the gateway connection
        manager.didCompleteSendReceiveMail(true);
    }
    
    /**
     * this method handles the weather network transfers only
     * 
     */
    public void doHandleSendReceiveWeather()
    {
        
        // Same as the mail entry point; the weather mode flag held by the manager steers sendFiles
        // and the reply handling.
        try
        {
            logon();
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        // the logon->logoff ack sequence will call disconnect and advance the state
        // to indicated we are done with the gateway connection
        
        manager.didCompleteSendReceiveWeather(true);
    }


    /**
     * the routine connects to the gateway and logs on.
     * 
     * @throws IOException
     */
    private void logon() throws IOException, CompressorException
    {
    	// The host comes from the configured host list, indexed by the server index stored in the
    	// user account.
    	String hostname = Config.CONFIG_HOSTS.get(this.userAccount.getServerIndex()).getServer_ip();
    	
    	Log.d("@@@", "hostname -->" + Config.CONFIG_HOSTS.get(userAccount.getServerIndex()).getServer_ip());
        int port = this.userAccount.getPort();

        if (this.showDiagnostics)
            manager.appendLog("socketCommander logging onto server " + hostname + ":" + port);
        
        // The channel is registered for all of its valid operations before connect, so the
        // following select can report connect readiness.
        this.selector = Selector.open();
        this.socketChannel = SocketChannel.open();
        this.socketChannel.configureBlocking(false);
        this.socketChannel.register(this.selector, this.socketChannel.validOps());
        // A non-blocking connect returns immediately; completion is detected through the select
        // below.
        this.socketChannel.connect(new InetSocketAddress(hostname, port));

        // code verifies that we have actually connected to the gateway after the connect call.
        // returns immediately if there are no valid operations
        long startTime = new Date().getTime();
        try
        {
            // Waits at most ipConnectionTimeout. If it fails or times out, the selected set stays
            // empty, didConnect stays false and errorConnect is called.
            this.selector.select(this.ipConnectionTimeout);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Log.d("@@@", "TIME TO CONNECT -->" + (new Date().getTime() - startTime));

        boolean didConnect = false;
        // Keys must be removed by hand because the selector never clears its selected set.
        for (Iterator<SelectionKey> it = this.selector.selectedKeys().iterator(); it.hasNext();)
        {
            Log.d("@@@", "IN LOOP");
            SelectionKey selKey = it.next();
            it.remove();
            try
            {
                if (selKey.isValid())
                {
                    if (selKey.isConnectable())
                    {
                        SocketChannel sChannel = (SocketChannel) selKey.channel();
                        // In non-blocking mode finishConnect returns false while the connection is
                        // still pending, which is treated as a failed connect.
                        boolean success = sChannel.finishConnect();
                        if (!success)
                        {
                            manager.appendLog("connectToHost failed in socketCommander: " + hostname);
                            selKey.cancel();
                        }
                        else
                        {
                            didConnect = true;
                            manager.appendLog(String.format("connected to %s on port %d", hostname, port));
                            
                            try
                            {
                                // The entire rest of the session runs nested inside this call; the
                                // CompletedException thrown on the logoff acknowledgement unwinds
                                // back to here.
                                doAfterLogon();
                            }
                            catch (CompletedException ce)
                            {
                                Log.d("@@@", "DID COMPLETE!");
                            }
                        }
                    }
                }
            }
            catch (IOException ioe)
            {
                // Because the session runs inside this try, an IOException from any later step,
                // not only the connect, is caught here and cancels the key.
                ioe.printStackTrace();
                selKey.cancel();
            }
        }
        Log.d("@@@", "didConnect -->" + didConnect);
        // errorConnect runs only when no key finished connecting, which includes a connect
        // timeout.
        if (didConnect==false)
        {
        	manager.errorConnect();
        }
    }

    /**
     * The tag is stored before the write so the dispatcher knows what the reply answers. With a
     * non-zero tag the call only returns after the whole chain that follows the reply has run.
     */
    private void sendToServer(String cmd, int itag) throws IOException, CompressorException, CompletedException
    {
        if (this.showDiagnostics)
        {
            // keep the password out of the diagnostic log
            String logged = cmd;
            // Every occurrence of the password text is replaced in the logged copy only; the bytes
            // written to the socket are unchanged.
            if (this.userPassword != null && !this.userPassword.isEmpty())
                logged = cmd.replace(this.userPassword, "****");
            this.manager.appendLog("sending command -->" + logged + "<--");
        }
        this.tag = itag;
        // Switches the interest to reads so the next select waits for the server's reply rather
        // than write readiness.
        this.socketChannel.register(this.selector, SelectionKey.OP_READ);
        this.socketChannel.write(this.enc.encode(CharBuffer.wrap(cmd)));
        if (itag != noResponseNeeded)
            handleServerResponse();
    }

    /**
     * prior to the logon step a socket connection will have been set up. This
     * routine adjusts the socket buffers and sends the login text through the
     * socket connection
     * 
     * @throws CompletedException
     */
    private void doAfterLogon() throws IOException, CompressorException, CompletedException
    {
        // Disables Nagle's algorithm so short commands leave at once instead of being held for
        // coalescing.
        this.socketChannel.socket().setTcpNoDelay(true);

        // If the system reports more than was asked, half the request is asked for and the
        // reported value is kept. For example, asking 8192 and reading 16384 leads to asking 4096;
        // if that reads back 8192, bufLen becomes 8192 and sets the upload chunk size.
        if (bufLen > 0)
        {
            this.socketChannel.socket().setSendBufferSize(bufLen);
            int n = this.socketChannel.socket().getSendBufferSize();
        	Log.d("@@@", String.format("setSendBufferSize: %d - getSendBufferSize: %d", bufLen, n));
        	if (n> bufLen)
        	{
        		n=bufLen/2;
        		this.socketChannel.socket().setSendBufferSize(n);
        		n = this.socketChannel.socket().getSendBufferSize();
        		Log.d("@@@", "Adjusting buffer size to match system: " + n);
        		bufLen = n;
        	}
        }
        // Command format is user, password, "a" plus the application version, connection type and
        // a trailing 0, ended by CRLF; parseLoginReply reads the answer.
        String cmd = String.format("login %s %s a%s %d 0\r\n", this.userName, this.userPassword,
                XGateApplication.VERSION, this.connectionType);

        sendToServer(cmd, logon);
    }

    /**
     * the server can respond to many different things that we send. Each type
     * of response is handled in it's own restricted manner.
     * 
     * @throws IOException
     * @throws CompletedException
     */
    private void handleServerResponse() throws IOException, CompressorException, CompletedException
    {
        // Makes one select with the transfer timeout and one read of up to 2048 bytes. The text
        // before the first blank line is taken as the response, and any bytes after it are kept as
        // the start of a file download. It then dispatches on tag; it returns without dispatching
        // on cancellation, end of stream or when nothing readable arrived.
        Charset charset = Charset.forName("ISO-8859-1");
        CharsetDecoder decoder = charset.newDecoder();

        String line = null;
        boolean needMore = false;
        String response = null;
        ByteBuffer overflowBuffer = null;

        boolean didGetOk = false;

        // Cancellation is checked before and after the select, since cancel wakes the select
        // early.
        if (!manager.isCancelled())
        {
            Log.d("@@@", "1 BEFORE SELECT -->" + this.ipTransferTimeout);
            // handle selectable channels
            this.selector.select(this.ipTransferTimeout);
            Log.d("@@@", "1 AFTER SELECT cancelled -->" + manager.isCancelled());

            if (!manager.isCancelled())
            {
                // Only the first selected key is examined, and it is removed so that a later
                // select reports the channel afresh.
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                SelectionKey selKey = it.next();
                it.remove();

                try
                {
                    if (selKey.isValid())
                    {
                        if (selKey.isReadable())
                        {
                            int numBytesRead = 0;
                            // can't use a sub-2k ByteBuffer as it causes an Exception 
                            ByteBuffer tmpbuf = ByteBuffer.allocateDirect(2048);                               

                            // A count of -1 means the server closed the connection; the channel is
                            // closed and nothing is dispatched.
                            if ((numBytesRead = this.socketChannel.read(tmpbuf)) == -1)
                            {
                                this.socketChannel.close();
                                manager.appendLog(String.format("\n1 Failed to read data from the device at step %d?",
                                        this.tag));
                                Log.d("@@@", "at read timeout!");
                                return;
                            }

                            Log.d("@@@", "BUFFER POSITION BEFORE FLIP -->" + tmpbuf.position());
                            
                            // Flipping limits the buffer to the bytes just read, so the decode
                            // sees exactly those bytes.
                            tmpbuf.flip();           
                            
                            Log.d("@@@", "BUFFER POSITION AFTER FLIP -->" + tmpbuf.position());                                

                            String tmpline = decoder.decode(tmpbuf).toString();
                            // The blank line (CRLF CRLF) separates a command line from file data
                            // that may follow in the same packet. split drops trailing empty
                            // strings, so a reply ending exactly at the blank line yields one part
                            // and no overflow.
                            String[] outercomponents = tmpline.split("\\r\\n\\r\\n");

                            // handle the case where more than the first part of the command was transmitted into
                            // the first network block. In that case keep the extra bytes so they can be
                            // written to the designated file
                            if (outercomponents.length>1 && outercomponents[1].length() > 0)
                            {  
                                Log.d("@@@", "incoming command HAS OVERFLOW");
                                Log.d("@@@", "incoming command starts with: "+tmpline.substring(0,Math.min(tmpline.length()-1,100)));
                                // The overflow reuses the raw byte buffer, positioned past the
                                // header and its 4-byte separator. This works because ISO-8859-1
                                // maps each byte to one character, so character counts equal byte
                                // offsets. For example, a 10-character header puts the position at
                                // 14, and every byte after that, including any later blank lines
                                // inside the data, goes to the file.
                                overflowBuffer = tmpbuf;
                                overflowBuffer.position(outercomponents[0].length()+4);
                                Log.d("@@@", "OVERFLOW BUFFER POSITION -->" + overflowBuffer.position());                                
                           }
                           else
                           {
                               Log.d("@@@", "incoming command NO OVERFLOW");
                               overflowBuffer = null;
                           }
                            line = outercomponents[0];
                        }
                    }
                }
                catch (Exception ioe)
                {
                    // Any failure while reading cancels the key; line stays null, so nothing is
                    // dispatched.
                    selKey.cancel();
                }
                

                if (line != null)
                {
                    line = line.replace("\\s+$", "");

                    // remove any trailing control characters
                    line = Util.removeFormattingCharacters(line);

                    if (needMore)
                        response += line;
                    else
                        response = line;

                    Log.d("@@@", new StringBuilder().append("1 incoming response is -->")
                            .append(line).append("<--").toString());
                    didGetOk = true;
                }

                if (didGetOk)
                {
                    Log.d("@@@", new StringBuilder().append("response is -->").append(response)
                            .append("<--").toString());
                    // Dispatch on the tag stored by the command this reply answers; each branch
                    // may send the next command and nest deeper.
                    switch (this.tag)
                    {
                        case logon:

                            // A failed login disconnects and reports completion. After a good one,
                            // web mode stops here and control returns up the chain to logon
                            // without BYE.
                            if (parseLoginReply(response))
                            {
                                manager.appendLog("Logged onto the server.");
                                if (manager.isWebMode())
                                {
                                    Log.d("@@@", "DONE WEB MODE");
                                }
                                else
                                {
                                    // On the second login after all uploads in mail mode, mail is
                                    // received if the server reports any, otherwise the session
                                    // logs off. When that path reaches the logoff acknowledgement,
                                    // CompletedException unwinds past the check below, so
                                    // resetServer is not reached.
                                    if (this.bRepeatedLogin && manager.isSendReceiveMailMode())
                                    {
                                        Log.d("@@@",
                                                "we've logged in once already and sent, now just receive mail");
                                        if (this.m_ServerNumberOfEmails > 0)
                                            receiveMail();
                                        else
                                        {
                                            manager.appendLog("no incoming mail");
                                            goodBye();
                                        }
                                    }

                                    // A second login in weather mode sends nothing further here; a
                                    // first login goes to resetServer, which leads to the INI
                                    // check and the upload.
                                    if (this.bRepeatedLogin && manager.isSendReceiveWeatherMode())
                                    {
                                        Log.d("@@@",
                                            "we've logged in once already and sent weather request, now just receive it");
                                    }
                                    else
                                    {
                                        resetServer();
                                    }
                                }
                            }
                            else
                            {
                                // The connection is closed before completion is reported.
                                disconnect();
                                manager.notificationOfCompletedTransfer();
                            }
                            break;

                        case sentFile:

                            Log.d("@@@", new StringBuilder().append("sentFile data: ").append(response)
                                    .toString());

                            break;

                        case ackSend:

                            Log.d("@@@", new StringBuilder().append("data (ackSend) is ").append(response)
                                    .toString());

                            // parseSendAck classifies the reply; ACK means the uploaded mail
                            // bundle was accepted.
                            if (parseSendAck(response).equals("ACK"))
                            {
                                Log.d("@@@", String.format("file %s was successfully sent", this.bz2Files
                                        .get(0).getName()));
                                manager.appendLog("messages were successfully sent to the server");

                                // move files to the sent folder
                                int num = bzFileNumber(this.bz2Files.get(0));
                                moveMessagesToSentFolder(num);

                                // nextFileToSend deletes the accepted file. If more remain, a
                                // login tagged repeatLogon follows, and its reply calls sendFiles,
                                // which rebuilds the list from the directory rather than reusing
                                // this one.
                                File s = nextFileToSend();
                                if (s != null)
                                {
                                    Log.d("@@@", "reset server, more files to send...");
                                    String cmd = String.format("login %s %s a%s %d 0\r\n", this.userName,
                                            this.userPassword, XGateApplication.VERSION, this.connectionType);
                                    sendToServer(cmd, repeatLogon);
                                }
                                else
                                {
                                    // repeat the logon to receive data
                                    this.bRepeatedLogin = true;
                                    // With the queue empty, a fresh login tagged logon fetches
                                    // current counts, and bRepeatedLogin routes that reply to
                                    // receiving.
                                    Log.d("@@@", "repeating login for receive state");
                                    String cmd = String.format("login %s %s a%s %d 0\r\n", this.userName,
                                            this.userPassword, XGateApplication.VERSION, this.connectionType);

                                    sendToServer(cmd, logon);
                                }
                            }

                            else if (parseSendAck(response).equals("WX_DATA"))
                            {
                            	// The size follows the first space of the reply, so "wx_data 5120"
                            	// gives 5120. The weather input file is not deleted here;
                            	// processWeatherOutputFile removes it once the result has arrived.
                            	transferFileSize = Integer.parseInt(response.substring(response.indexOf(" ")+1));
                                Log.d("@@@", String.format("weather input file %s was successfully sent", this.bz2Files
                                        .get(0).getName()));
                                Log.d("@@@", String.format("weather output file  of size %s was prepared on the server", transferFileSize));
                                manager.appendLog("Getting the weather file from the server (size: " + transferFileSize + " B)");

                                {
                                    int responseTimeout = this.ipTransferTimeout;
                                    int numBytesRead;
                                    ByteBuffer tmpbuf=null;

                                    // Used only to compute the progress fraction for the 500-byte
                                    // reads.
                                    int totaliterations = (int) Config.roundUp(transferFileSize, 500);
                                    Log.d("@@@", "TOTAL READ ITERATIONS -->" + totaliterations);

                                    boolean done = false;                                    
                                    int iteration = 0;                              
                                    int totalRead = 0;

                                    String inboundPath = getInboundWeatherFilePath(true);
                                    File inboundFile = new File(inboundPath);
                                    // Opened in append mode, so the bytes land after whatever the
                                    // file already holds.
                                    FileChannel fileChannel = new FileOutputStream(inboundFile, true).getChannel();
                                    iteration = 1;

                                    boolean didError = false;
                                    
                                    try
                                    {
                                        // Bytes that arrived with the reply are written and
                                        // counted first; if they already cover the size, the read
                                        // loop is skipped.
                                        if (overflowBuffer != null)
                                        {
                                            int overflowwrite = fileChannel.write(overflowBuffer);
                                            Log.d("@@@", "WROTE OVERFLOW BYTES -->" + overflowwrite);
                                            totalRead += overflowwrite;
                                            done = totalRead >= transferFileSize;
                                        }
                                        
                                        while (!done)
                                        {
                                            manager.setMailProgress(iteration/((float)totaliterations));
                                            // A fresh 500-byte buffer each pass means each read
                                            // stores at most 500 bytes.
                                            tmpbuf = ByteBuffer.allocateDirect(500);
                                            this.socketChannel.register(this.selector, SelectionKey.OP_READ);

                                            // The wait grows with the message count: a 30000 ms
                                            // base with 250 messages gives 75000 ms, while under
                                            // 100 messages the base applies unchanged.
                                            this.selector.select((long) Math.max(responseTimeout, responseTimeout
                                                    * this.m_ServerNumberOfEmails / 100.0));

                                            Set<SelectionKey> selectedKeys = this.selector.selectedKeys();
                                            // No ready keys means a timeout or a wakeup from
                                            // cancel. The session disconnects and marks the error
                                            // so the partial file is kept on disk but not
                                            // processed.
                                            if (selectedKeys.size() == 0)
                                            {
                                                
                                                Log.d("@@@",
                                                        "timed out receiving weather, save what we've got for later...");
                                                manager.appendLog(String.format("Failed to read data from the device while getting weather file, disconnecting."));
                                                done=true;
                                                didError = true;
                                                this.disconnect();
                                                
                                                break;
                                            }
                                            else
                                            {
                                                Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

                                                while (keyIterator.hasNext())
                                                {
                                                    SelectionKey key = keyIterator.next();

                                                    if ((key.isValid()) && (key.isReadable()))
                                                    {
                                                        numBytesRead = this.socketChannel.read(tmpbuf);

                                                        // End of stream returns from the whole handler; the
                                                        // finally block still closes the file and clears the
                                                        // progress bar.
                                                        if (numBytesRead == -1)
                                                        {
                                                            this.socketChannel.close();

                                                            manager.appendLog(String
                                                                    .format("Failed to read data from the device while getting file"));
                                                            Log.d("@@@", "at read timeout!");
                                                            didError = true;
                                                            return;
                                                        }

                                                        tmpbuf.flip();

                                                        fileChannel.write(tmpbuf);
                                                        totalRead += numBytesRead;
                                                        Log.d("@@@",
                                                                "TOTAL READ BYTES -->" + numBytesRead);

                                                        // Completion is judged by the total byte count, not
                                                        // by the end of the stream.
                                                        if (totalRead >= transferFileSize)
                                                            done = true;
                                                    }

                                                    // The key is removed so the next select reports
                                                    // fresh readiness.
                                                    keyIterator.remove();
                                                }
                                            }

                                            iteration++;
                                        }
                                    }
                                    finally
                                    {
                                        // Runs on every exit, including the early return on end of
                                        // stream.
                                        fileChannel.close();
                                        manager.setMailProgress(0.0f);
                                    }
                                    
                                    Log.d("@@@", "TOTAL WEATHER INBOUND FILE -->" + inboundFile.length());
                                    
                                    // Only a download that reached the announced size is
                                    // decompressed and acknowledged.
                                    if (!didError)
                                    {
                                    	manager.appendLog("Done downloading the weather output file");
                                    	processWeatherOutputFile();
                                    }
                                }
                            }
                            else
                            {
                                // Any other reply is logged and completion reported; the
                                // connection is not closed on this path.
                                manager.appendLog(String.format("file %s failed to send",
                                        this.bz2Files.get(0)));
                            	manager.appendLog(String.format("server response was %s", response));
                                manager.notificationOfCompletedTransfer();

                            }

                            break;

                        case repeatLogon:
                            
                            Log.d("@@@", new StringBuilder().append("repeat logon reply is ").append(response).toString());
                            // A good reply re-enters sendFiles, which rebuilds the queue and
                            // uploads its first file.
                            if (parseLoginReply(response))
                            {
                                sendFiles();
                            }
                            else
                            {
                                Log.d("@@@", "failed to repeat logon?");
                                manager.appendLog("failed to continue logon to server?");
                                manager.notificationOfCompletedTransfer();
                            }
                            break;

                        case serverCommandReceive:

                            StringBuffer overflow = new StringBuffer();
                            
                            // True only when a download should follow; parsing also sets
                            // transferFileSize and may replace the expected message count.
                            if (parseIncomingHeader(response, overflow))
                            {

                                manager.appendLog(String.format("server has sent %d message(s)", this.m_ServerNumberOfEmails));
                                
                                Log.d("@@@", "transferFileSize -->" + transferFileSize);

                                manager.appendLog(String.format("incoming file size is %d.", transferFileSize));

                                {
                                    // Same receive loop as the weather branch, but the bytes go to
                                    // the compressed inbound mail file, which receiveMail has
                                    // already prepared for a resume or a fresh start.
                                    int responseTimeout = this.ipTransferTimeout;
                                    int numBytesRead;
                                    ByteBuffer tmpbuf=null;

                                    int totaliterations = (int) Config.roundUp(transferFileSize, 500);
                                    Log.d("@@@", "TOTAL READ ITERATIONS -->" + totaliterations);

                                    boolean done = false;                                    
                                    int iteration = 0;                              
                                    int totalRead = 0;

                                    String inboundPath = getInboundFilePath(true);
                                    File inboundFile = new File(inboundPath);
                                    FileChannel fileChannel = new FileOutputStream(inboundFile, true).getChannel();
                                    iteration = 1;

                                    boolean didError = false;
                                    
                                    try
                                    {
                                        if (overflowBuffer != null)
                                        {
                                            int overflowwrite = fileChannel.write(overflowBuffer);
                                            Log.d("@@@", "WROTE OVERFLOW BYTES -->" + overflowwrite);
                                            totalRead += overflowwrite;
                                            done = totalRead >= transferFileSize;
                                        }
                                        
                                        while (!done)
                                        {
                                            manager.setMailProgress((float)iteration/(float)totaliterations);
                                            tmpbuf = ByteBuffer.allocateDirect(500);
                                            this.socketChannel.register(this.selector, SelectionKey.OP_READ);

                                            this.selector.select((long) Math.max(responseTimeout, responseTimeout
                                                    * this.m_ServerNumberOfEmails / 100.0));

                                            Set<SelectionKey> selectedKeys = this.selector.selectedKeys();
                                            if (selectedKeys.size() == 0)
                                            {
                                                
                                                Log.d("@@@",
                                                        "timed out receiving, save what we've got for later");
                                                manager.appendLog(String.format("Failed to read data from the device while getting file, disconnecting."));
                                                done=true;
                                                didError = true;
                                                this.disconnect();
                                                
                                                break;
                                            }
                                            else
                                            {
                                                Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

                                                while (keyIterator.hasNext())
                                                {
                                                    SelectionKey key = keyIterator.next();

                                                    if ((key.isValid()) && (key.isReadable()))
                                                    {
                                                        numBytesRead = this.socketChannel.read(tmpbuf);

                                                        if (numBytesRead == -1)
                                                        {
                                                            this.socketChannel.close();

                                                            manager.appendLog(String
                                                                    .format("Failed to read data from the device while getting file"));
                                                            Log.d("@@@", "at read timeout!");
                                                            didError = true;
                                                            return;
                                                        }

                                                        tmpbuf.flip();

                                                        fileChannel.write(tmpbuf);
                                                        totalRead += numBytesRead;
                                                        Log.d("@@@",
                                                                "TOTAL READ BYTES -->" + numBytesRead);

                                                        if (totalRead >= transferFileSize)
                                                            done = true;
                                                    }

                                                    keyIterator.remove();
                                                }
                                            }

                                            iteration++;
                                        }
                                    }
                                    finally
                                    {
                                        fileChannel.close();
                                        manager.setMailProgress(0.0f);
                                    }
                                    
                                    Log.d("@@@", "TOTAL INBOUND FILE -->" + inboundFile.length());
                                    
                                    // processInboundFile unpacks and delivers the mail, sends ACK
                                    // and then logs off.
                                    if (!didError)
                                        processInboundFile();

                                }

                            }
                            else
                            {
                                // A false result with zero messages is the normal no-mail case;
                                // otherwise the header could not be read. Both end the connection
                                // without sending BYE.
                                if (this.m_ServerNumberOfEmails == 0)
                                {
                                    Log.d("@@@", "no messages to receive");
                                    manager.appendLog("no incoming mail");
                                }
                                else
                                {
                                    Log.d("@@@", new StringBuilder()
                                            .append("failed to parse header ").append(response).toString());
                                    manager.appendLog("failed to parse the server command");
                                }

                                disconnect();
                                manager.notificationOfCompletedTransfer();
                            }
                            break;

                        // Closes the connection, notifies the manager and throws so the nested
                        // chain unwinds to the catch in logon.
                        case logoffAck:
                            Log.d("@@@", "logoff ack, we are done with the server");
                            disconnect();
                            manager.appendLog("connection closed");
                            if (manager.isSendReceiveWeatherMode() && !manager.isCancelled())
                            {
                                manager.appendLog("Please hit the Back button to go back to the Weather screen ");
                            }
                            manager.notificationOfCompletedTransfer();
                            manager.notificationOfLogoff();
                            throw new CompletedException("did disconnect");

                        case logoff:
                            Log.d("@@@", "logoff");
                            break;

                        // The reply is the byte length of the compressed INI, such as "4096". The
                        // file is overwritten rather than appended, then filled by 2048-byte reads
                        // until that length is reached.
                        case downloadingNetINI:
                            {
                                ByteBuffer tmpbuf;
                                int numBytesRead;

                                Charset inicharset = Charset.forName("US-ASCII");
                                CharsetDecoder inidecoder = inicharset.newDecoder();

                                boolean done = false;
                                int totalRead = 0;

                                File inboundFile = new File(Config.getIniCompressedFilePath());
                                FileChannel fileChannel = new FileOutputStream(inboundFile, false)
                                        .getChannel();

                                boolean didError = false;

                                // get the current file length from the server response
                                int fileLength = Integer.parseInt(response);
                                Log.d("@@@", new StringBuilder().append("INI FILE LENGTH -->")
                                        .append(fileLength).toString());

                                if (overflowBuffer != null)
                                {
                                    int overflowwrite = fileChannel.write(overflowBuffer);
                                    Log.d("@@@", "WROTE OVERFLOW BYTES FOR INI FILE-->" + overflowwrite);
                                    totalRead += overflowwrite;
                                    done = totalRead >= fileLength;
                                }

                                try
                                {
                                    while (!done)
                                    {
                                        Log.d("@@@", "===== TOP OF INI READ");
                                        tmpbuf = ByteBuffer.allocateDirect(2048);

                                        Log.d("@@@", "===== HERE 1");
                                        
                                        this.socketChannel.register(this.selector, SelectionKey.OP_READ);

                                        Log.d("@@@", "===== HERE 2");
                                        // Unlike the mail download, this wait is not scaled by the
                                        // message count.
                                        this.selector.select(this.ipTransferTimeout);
                                        Log.d("@@@", "===== HERE 3");

                                        Set<SelectionKey> selectedKeys = this.selector.selectedKeys();
                                        Log.d("@@@", "===== HERE 4");
                                        if (selectedKeys.size() == 0)
                                        {
                                            Log.d("@@@",
                                                    "timed out receiving, save what we've got for later");
                                            manager.appendLog(String
                                                    .format("Failed to read data from the device while getting file, disconnecting."));
                                            done = true;
                                            didError=true;
                                            this.disconnect();
                                            break;
                                        }
                                        else
                                        {
                                            Log.d("@@@", "===== HERE 1");
                                            Iterator<SelectionKey> keyIterator = selectedKeys
                                                    .iterator();

                                            while (keyIterator.hasNext())
                                            {
                                                SelectionKey key = keyIterator.next();
                                                Log.d("@@@", new StringBuilder()
                                                        .append("\tTOP OF KEY ITERATOR -->")
                                                        .append(key).toString());
                                                if ((key.isValid()) && (key.isReadable()))
                                                {
                                                    numBytesRead = this.socketChannel.read(tmpbuf);

                                                    Log.d("@@@", new StringBuilder()
                                                            .append(" numBytesRead -->")
                                                            .append(numBytesRead).toString());

                                                    if (numBytesRead == -1)
                                                    {
                                                        this.socketChannel.close();

                                                        manager.appendLog(String
                                                                .format("Failed to read data from the device while getting file"));
                                                        Log.d("@@@", "at read timeout!");
                                                        didError = true;
                                                        return;
                                                    }
                                                    try
                                                    {
                                                        tmpbuf.flip();

                                                        totalRead += numBytesRead;

                                                        Log.d("@@@",
                                                                "BEFORE WRITE INI totalRead="
                                                                        + totalRead + " fileLength="
                                                                        + fileLength);

                                                        fileChannel.write(tmpbuf);

                                                        Log.d("@@@", "AFTER WRITE INI");

                                                        if (totalRead >= fileLength)
                                                        {
                                                            done = true;
                                                        }
                                                    }
                                                    catch (Throwable e)
                                                    {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                keyIterator.remove();
                                                Log.d("@@@", new StringBuilder()
                                                        .append("\tBOTTOM OF KEY ITERATOR -->")
                                                        .append(key).toString());
                                            }
                                            Log.d("@@@", "\tAFTER KEY ITERATOR");
                                        }
                                        Log.d("@@@", "\tBOTTOM OF WHILE");
                                    }
                                }
                                finally
                                {
                                    fileChannel.close();
                                }

                                Log.d("@@@", "NEW INI FILE -->" + inboundFile.length());

                                // processNetINI decompresses the INI, reloads the router list and
                                // continues with sendFiles.
                                if (!didError)
                                {
                                    processNetINI();
                                }
                            }
                            break;

                        // The serverReset tag also lands in this default branch, so after xsvrrst
                        // nothing more is sent and the chain returns to logon.
                        case serverCommandSend:

                        default:

                            Log.d("@@@",
                                    String.format("data for tag %d is %s", this.tag, response));

                            break;
                    }
                }
            }
        }

    }

    private void processNetINI() throws IOException, CompressorException, CompletedException
    {
        // Decompresses the downloaded bzip2 INI over the local INI path, deletes the compressed
        // copy and reloads the routers from the new file before the upload phase starts.
        String compressedPath = Config.getIniCompressedFilePath();
        String uncompressedPath = Config.getIniFilePath();
        
        File toDecompress = new File(compressedPath);
        
        File decompressed = new File(uncompressedPath);
        
        InputStream is = new FileInputStream(toDecompress);
        CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream("bzip2", is);
        FileOutputStream os = new FileOutputStream(decompressed);
        IOUtils.copy(in, os);
        is.close();
        os.close();
        
        toDecompress.delete();
        
        Config.loadRouters();
        
        sendFiles();
    }

    private void processInboundFile() throws IOException, CompressorException, CompletedException
    {
        // Decompresses the mail bundle, copies it to incoming1.eml, splits it into messages using
        // the size header lines at its top, and delivers each one. It then sends ACK and BYE.
        String compressedPath = getInboundFilePath(true);
        String uncompressedPath = getInboundFilePath(false);
        
        File toDecompress = new File(compressedPath);
        File decompressed = new File(uncompressedPath);
        
        InputStream is = new FileInputStream(toDecompress);
        CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream("bzip2", is);
        FileOutputStream os = new FileOutputStream(decompressed);
        IOUtils.copy(in, os);
        is.close();
        os.close();
        
        InputStream is1 = new FileInputStream(uncompressedPath);
        OutputStream os1 = new FileOutputStream(Config.TMP_STORAGE_DIR+"incoming1.eml");
        
        copyFile(is1, os1);
        
        toDecompress.delete();
        
        // determine the sizes of the included emails for later unpacking
        try
        {
        	// the file starts with one header line per included email, giving its size
            BufferedReader in1 = new BufferedReader(new FileReader(Config.TMP_STORAGE_DIR+"incoming1.eml"));
            String str;
            
            ArrayList<Integer> sizes = new ArrayList<Integer>();
            
            // The whole second token must be digits; a header line whose size field has any other
            // character is logged and skipped.
            Pattern pattern = Pattern.compile("(\\d+)");
            
            int totalread = 0;
            
            while ((str = in1.readLine()) != null)
            {
            	Log.d("@@@", new StringBuilder().append("str -->").append(str).append("<--").toString());
            	// Header lines start with a digit, and the first line that does not (the blank
            	// separator) ends the scan. Each header adds its length plus 2 for the CRLF that
            	// readLine strips, so two 5-character headers make 14.
            	if (str.matches("^\\d.*"))
            	{
            	        // the length of the text read so far
                        totalread += (str.length() + 2);
                        
                        Log.d("@@@", new StringBuilder().append("header -->").append(str).toString());

                        // filesize of the file we're working on
                        Matcher m = pattern.matcher(str.split(" ")[1]);
                        if (m.matches())
                        {
                            int bytesForEml = Integer.parseInt(m.group(1));
                            Log.d("@@@", new StringBuilder().append("bytesForEml -->").append(bytesForEml).toString());
                            sizes.add(bytesForEml);
                        }
                        else
                            Log.d("@@@", "NO MATCH");
            	}
            	else
                    break;
            }
            
            in1.close();
            
            UserAccount userAccount = new UserAccount();
            
            FileInputStream inFile = new FileInputStream(Config.TMP_STORAGE_DIR+"incoming1.eml");
            
            FileChannel inChannel = inFile.getChannel();
            
            Charset inicharset = Charset.forName("ISO-8859-1");
            CharsetDecoder inidecoder = inicharset.newDecoder();
            
            // convert the sub files to email, extract bigmail message, and post to mailbox
            totalread += 2;
            
            // The extra 2 covers the blank separator line. Continuing the example, the first
            // message starts at byte 16, and a 300-byte message puts the next at 316.
            for (int bytesForEml : sizes)
            {
            	    Log.d("@@@", new StringBuilder().append("read bytesForEml -->").append(bytesForEml).toString());
                
                StringBuffer emlbuffer = new StringBuffer();
                
                ByteBuffer buf2 = ByteBuffer.allocateDirect(bytesForEml);
                // A positional read does not move the channel's position; the offset is tracked in
                // totalread instead.
                int read = inChannel.read(buf2, totalread);

                totalread += read;
                
                // A read of zero or less means the offset is at or past the end of the file, so
                // the remaining sizes are skipped.
                if (read <= 0)
                        break;
                
                Log.d("@@@", new StringBuilder().append("2 read -->").append(read).toString());


                buf2.flip();
                // An ISO-8859-1 decode followed by an encode with the same charset returns the
                // original bytes unchanged, so the message bytes pass through intact.
                String data = inidecoder.decode(buf2).toString();

                emlbuffer.append(data);

                Log.d("@@@", new StringBuilder().append("emlbuffer -->").append(emlbuffer).append("<--").toString());
                
                Session session = Session.getInstance(new Properties());
                
                MimeMessage message = new MimeMessage(session, new ByteArrayInputStream(emlbuffer.toString().getBytes(inicharset)));                   

                System.out.println("Subject : " + message.getSubject());
                System.out.println("From : " + message.getFrom()[0]);
                System.out.println("--------------");
                System.out.println("Body : " + message.getContent());
                Enumeration mimeHeaders = message.getAllHeaders();
                
                // if there's a x-bigmail header, save the header value to a file
                // for use in the mapping app
                
                String[] bigmailheader = message.getHeader("X-BigMail");
                // A message with an X-BigMail header is not delivered to the mailbox. Each such
                // header value is written, plus a newline, to a file named after its first ';'
                // field: a value "abc;rest" goes to abc.eml. Every other message goes to the local
                // maildrop.
                if (bigmailheader!=null && bigmailheader.length != 0)
                {
            	    Log.d("@@@", "FOUND BIGMAIL -->"+bigmailheader[0]);
                	    
                    while (mimeHeaders.hasMoreElements())
                    {
                        Header header = (Header) mimeHeaders.nextElement();
                        System.out.println("MIME Header: " + header.getName() +"= " + header.getValue());
                        
                        if (header.getName().equals("X-BigMail"))
                        {
                            String[] items=header.getValue().split(";");
                            File bigmailFile = new File(Config.BIGMAIL_IN_DIR+items[0]+".eml");
                            // Names such as "../x" whose canonical path leaves the bigmail
                            // directory are skipped with a log entry.
                            if (!isInsideDirectory(new File(Config.BIGMAIL_IN_DIR), bigmailFile))
                            {
                                Log.d("@@@", "BIGMAIL NAME OUTSIDE DIRECTORY -->"+items[0]);
                                continue;
                            }
                            FileOutputStream outfile = new FileOutputStream(bigmailFile);
                            outfile.write((header.getValue()+"\n").getBytes());
                            outfile.close();
                    
                            Log.d("@@@", "WROTE BIGMAIL -->"+Config.BIGMAIL_IN_DIR+items[0]+".eml");
                        }
                    }
                }
                else
                    // deliver it immediately via normal email for parsing in mail app
                    importMail(userAccount.getUsername(), message); 
            } // end loop through files that need to be converted to .eml

            inFile.close();
        }
        catch (Exception e)
        {
            // An error here stops delivery of the remaining messages, but the ACK and BYE below
            // are still sent.
            e.printStackTrace();
        }

        // The ACK is written without waiting for a reply; goodBye then sends BYE and waits for its
        // acknowledgement.
        String cmd = "ACK\r\n";
        if (showDiagnostics)
            manager.appendLog("sending command -->" + cmd + "<--");
        socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
        Log.d("@@@", "ack sent for received compressed file");
        
        goodBye();

    }
    
    private void processWeatherOutputFile() throws IOException, CompressorException, CompletedException
    {
 	    // Decompresses the weather result into the inbound weather directory, deletes both the
 	    // compressed result and the sent request, acknowledges the download, records the update
 	    // time and logs off.
 	    Log.d("@@@", "PROCESSING THE WEATHER OUTPUT FILE");
 	    manager.appendLog("Processing the weather output file");
        String compressedPath = getInboundWeatherFilePath(true);
        String uncompressedPath = getInboundWeatherFilePath(false);
        
        File toDecompress = new File(compressedPath);
 	    Log.d("@@@", "COMPRESSED WEATHER OUTPUT FILE SIZE: "+toDecompress.length());	           
        File decompressed = new File(uncompressedPath);
        
        InputStream is = new FileInputStream(toDecompress);
        CompressorInputStream in = new CompressorStreamFactory().createCompressorInputStream("bzip2", is);
        FileOutputStream os = new FileOutputStream(decompressed);
        IOUtils.copy(in, os);
        is.close();
        os.close();
        
        toDecompress.delete();
        
        // The request file is removed only once its result has arrived; after a failed download it
        // stays, and compressOutgoingWeather's retry branch reuses it.
        File compressedInputFile = new File(Config.WEATHER_OUTBOUND_DIR+"input.JSON.bz2");
        compressedInputFile.delete();
        
        manager.appendLog("Weather output file decompressed (size: " + decompressed.length() + " B)");

        
        Log.d("@@@", new StringBuilder().append("DECOMPRESSED WEATHER OUTPUT FILE NAME: ").append(uncompressedPath).toString());
 	    Log.d("@@@", "DECOMPRESSED WEATHER OUTPUT FILE SIZE: "+decompressed.length());

         String cmd = "ACK\r\n";
         if (showDiagnostics)
             manager.appendLog("sending command -->" + cmd + "<--");
         socketChannel.write(enc.encode(CharBuffer.wrap(cmd)));
         Log.d("@@@", "ack sent for received weather compressed file");
 		
 		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(XGateApplication.getAppContext());
 		
 		DateTimeZone zoneUTC = DateTimeZone.UTC;
         
 		DateTime lastUpdatedDateTime = new DateTime();
 		 
         SharedPreferences.Editor editor = sharedPreferences.edit();
         // Stored in UTC using Joda's full ISO-8601 format with milliseconds.
         editor.putString("last_update_time_utc", lastUpdatedDateTime.withZone(zoneUTC).toString(ISODateTimeFormat.dateTime()));
         editor.commit();
         
 		// The default of 1 means a missing flag is treated as set, and it is then written as 0.
 		if (sharedPreferences.getInt("update", 1)==1)
 		{
             editor.putInt("update", 0);
             Log.v("MainWeatherActivity.onResume", "Update flag set to 0");
             editor.commit();
 		}
	           
	    goodBye();       
    }

    private void importMail(String maildropName, Message message) throws LocalMailSystemException,
            IOException, MessagingException
    {
        // Appends the message to the named maildrop under the POP mail directory. The appender is
        // rolled back on a write failure, and the maildrop is always released in the finally
        // block.
        File directory = new File(Config.POP_MAIL_DIR);
        MaildropRepository maildropRepository = new MaildropRepository();
        maildropRepository.setDir(directory);
        Maildrop maildrop = maildropRepository.borrowMaildrop(maildropName);
        try
        {
            MaildropAppender appender = maildrop.allocateAppender();
            try
            {
                OutputStream outputStream = appender.getOutputStream();
                message.writeTo(outputStream);
                appender.commit();
            }
            catch (IOException e)
            {
                appender.rollback();
                throw e;
            }
            catch (MessagingException e)
            {
                appender.rollback();
                throw e;
            }
        }
        finally
        {
            maildropRepository.releaseMaildrop(maildrop);
        }
    }

    /**
     * the routine handles the incoming mail file header. it looks for a series
     * of parameters separated by spaces and extracts them.
     * 
     * @param header
     *            - file header attributes. Fields are separated by spaces.
     * @param overflow
     *            - receives any data that followed the header
     * @return true if a file transfer should follow
     */
    private boolean parseIncomingHeader(String header, StringBuffer overflow)
    {
        // Expects "name size count", for example "srv 1200 3": size 1200 and 3 messages gives
        // true. A size of 0 gives false. A count of -1 means a resumed download and is accepted
        // only when the login reported a server checkpoint. A wrong number of fields is logged and
        // gives false.
        boolean positive = true;

        boolean restart = false;
        String serverName = null;

        Log.d("@@@", "incoming header is " + header);
        
        // handleServerResponse has already cut the reply at the blank line, so in practice the
        // first part is the whole header.
        String[] outercomponents = header.split("\\r\\n\\r\\n");
        
        // handle the case where more than the first part of the header was transmitted into
        // the first network block. In that case pass the extra data back to the calling routine
        if (outercomponents.length>1 && outercomponents[1].length() > 0)
        {
            overflow.append(outercomponents[1]);
            Log.d("@@@", "incoming header HAS OVERFLOW");
        }
        else
            Log.d("@@@", "incoming header NO OVERFLOW");
        
        String[] components = outercomponents[0].split(" ");

        if (components.length != 3)
        {
            Log.d("@@@", "components are wrong");
            manager.appendLog("unable to parse server response "+outercomponents[0]);
        }
        else
        {
            serverName = components[0];
            transferFileSize = Integer.parseInt(components[1]);
            int numberOfMessages = Integer.parseInt(components[2]);

        
            Log.d("@@@", String.format("download header has name %s, size %d, message count %d",
                serverName, transferFileSize, numberOfMessages));
        
            if (transferFileSize != 0)
            {
                if (numberOfMessages == -1)
                {
                    if (this.m_ServerCheckPoint == 0)
                    {
                        Log.d("@@@",
                                "something's wrong? numberOfMessages says restart download, checkpoint says not to?");
                        manager.appendLog("Inconsistent state, aborting transfer and resetting. Try again.");
                    }
                    else
                    {

                        Log.d("@@@", "this is a midfile restart");
                        restart = true;
                    }
                }
                else
                {
                    // The header's count overrides the login's count when they differ.
                    if (numberOfMessages != m_ServerNumberOfEmails)
                    {
                        Log.d("@@@", String.format(
                                "mismatch between m_ServerNumberOfEmails (%d) and numberOfMessages (%d)",
                                m_ServerNumberOfEmails, numberOfMessages));
                        this.m_ServerNumberOfEmails = numberOfMessages;
                    }

                    this.runningTransferTotal = (int) this.m_ServerCheckPoint;
                    // positive is always true here, so the result is simply whether any messages
                    // are expected.
                    restart = (m_ServerNumberOfEmails > 0) ? positive : false;
                }
            }
        }
        return restart;
    }

    private void resetServer() throws IOException, CompressorException, CompletedException
    {
        // get shared preferences
        // they global, using the application context should be enough
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(XGateApplication.CONTEXT);

        // Any non-null value asks for a one-time reset; the key is removed before the command is
        // sent so a later session does not repeat it.
        if (preferences.getString("resetServer", null) != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("resetServer");
            editor.commit();

            String cmd = "xsvrrst\n";

            sendToServer(cmd, serverReset);
        }
        else
            getINIFile();
    }

    private void getINIFile() throws IOException, CompressorException, CompletedException
    {
        // get a checksum for the INI file
        String iniPath = Config.getIniFilePath();
        
        // The local INI is checksummed and compared with the login reply's fifth field; a match
        // skips the download.
        long crc = csum(new File(iniPath));
        
        Log.d("@@@", "INI CHECKSUM m_ServerIniCheckSum=" + m_ServerIniCheckSum);
        Log.d("@@@", "INI CHECKSUM crc=" + crc);

        // if the INI file doesn't match the current checksum we need to transfer it from the server
        if (crc != m_ServerIniCheckSum)
        {
            String cmd = "xini\r\n";
            // sendToServer blocks through the whole INI download and the steps after it, so this
            // log entry appears only once that chain returns.
            sendToServer(cmd, downloadingNetINI);
            manager.appendLog("sending -->" + cmd );
        }
        else
            sendFiles();
    }

    /**
     * logoff from the server
     * 
     * @throws IOException
     * @throws CompressorException 
     * @throws CompletedException 
     */
    public void goodBye() throws IOException, CompressorException, CompletedException
    {
    	// Sends BYE tagged logoffAck. When the acknowledgement arrives, the call ends by
    	// CompletedException rather than returning.
    	String mServerType = "mail";
    	if (manager.isSendReceiveWeatherMode())
    		mServerType = "weather";
        Log.d("@@@", "logging off the "+mServerType+" server");

        if (this.showDiagnostics)
            manager.appendLog("logging off the "+mServerType+" server");

        this.status = ConnectionStatus.loggingOff;
        String cmd = "BYE\n";
        sendToServer(cmd, logoffAck);
    }
    
    
    /**
     * send a message back to the server to keep it awake
     * 
     * @throws IOException
     * @throws CompressorException 
     * @throws CompletedException 
     */
    public void heartbeat() throws IOException, CompressorException, CompletedException
    {
        // Sent without waiting for a reply; sendToServer sets tag to zero.
        Log.d("@@@", "sending heartbeat to server");

        if (this.showDiagnostics)
            manager.appendLog("sending heartbeat to server");

        String cmd = "hrtb\n";
        sendToServer(cmd, noResponseNeeded);
    }


    /**
     * Parse the server response during a send.
     * 
     * @param resp
     * @return "ACK", "WX_DATA" or "ERR"
     */
    private String parseSendAck(String resp)
    {
    // A substring test, checked in order and case-sensitive: "wx_data 5120" gives WX_DATA, and a
    // reply containing ACK gives ACK even if it also mentions wx_data.
    String retval;
    	
    	if (resp.contains("ACK"))
    		retval = "ACK";
    	else if (resp.contains("wx_data"))
    	    retval = "WX_DATA";
    	else
    		retval = "ERR";
    	return retval;
    }

    /**
     * send compressed file(s) to the server
     * 
     * @throws IOException
     * @throws CompressorException 
     * @throws CompletedException 
     */
    private void sendFiles() throws IOException, CompressorException, CompletedException
    {
        // In mail mode the queue is bundled into a new compressed file before the list is read; in
        // weather mode only the request file is compressed. If weather finds nothing to send,
        // goodBye normally ends the session by exception before the code below runs.
        Log.d("@@@", "IN SEND FILES");
        if (manager.isSendReceiveMailMode())
        {
            // bundle and compress the queued outgoing mail
            compressOutgoingMail();

            // get a list of all of the files we want to send
            this.bz2Files = filesByModDate();
        }
        
        if (manager.isSendReceiveWeatherMode())
        {
            // compress the outgoing weather file
            compressOutgoingWeather();
            
            // get a list of all of the files we want to send
            this.bz2Files = weatherFilesByModDate();
            if (bz2Files.size()==0)
            {
            	manager.appendLog("no weather file to sent it was most likely already received)");
            	goodBye();
            }
        }
        
        if (manager.isCancelled())
            goodBye();
        else
        {
            if (this.showDiagnostics)
                manager.appendLog("sending compressed file(s)");

            this.status = ConnectionStatus.postingToServer;
            // Only the first file is started here; later files follow from the ACK replies in the
            // dispatcher.
            if (this.bz2Files.size() > 0)
            {
                File fileToSend = this.bz2Files.get(0);
                sendFile(fileToSend);
            }
            else
            {
                manager.appendLog("No outbound mail");
               
                // Without outbound files, mail is received if the login reported any, otherwise
                // the session logs off.
                if (this.m_ServerNumberOfEmails > 0)
                {
                    Log.d("@@@", "receiving");
                    receiveMail();
                }
                else
                {
                    Log.d("@@@", "nothing to receive");
                    manager.appendLog("No inbound mail");
                    this.goodBye();
                }
            }
        }
    }

    /**
     * there is data to send. Do a send.
     * 
     * @param fileToSend
     * @throws IOException
     * @throws CompressorException 
     * @throws CompletedException 
     */
    private void sendFile(File fileToSend) throws IOException, CompressorException, CompletedException
    {
        // When there is no client checkpoint but the server reported a previous checksum, a file
        // whose csum matches is assumed already delivered. It is deleted and dropped from the
        // queue, the saved checksum is cleared so only one file is skipped, and the next file, a
        // receive or a logoff follows.
        if (manager.isCancelled())
            this.goodBye();
        else
        {

            // deal with the situation where there is possibly a previous file that did the server
            // checkpoint fail. Don't want to send a full file when we've previously transmitted the
            // whole thing.
            if ((!this.skipACKCheck) && (this.m_ClientCheckPoint == 0)
                    && (this.m_ClientPreviousDownloadCheckSum > 0))
            {
                long checksumvalue = csum(fileToSend);

                Log.d("@@@", String
                        .format(
                                "m_ClientCheckPoint: %d, m_ClientPreviousDownloadCheckSum: %d, checksumvalue: %d",
                                this.m_ClientCheckPoint, this.m_ClientPreviousDownloadCheckSum, checksumvalue));

                if (checksumvalue == this.m_ClientPreviousDownloadCheckSum)
                {

                    Log.d("@@@", "delayed ACK or identical message");

                    // move the file to the sent bin
                    int num = bzFileNumber(fileToSend);
                    moveMessagesToSentFolder(num);

                    // delete the file
                    fileToSend.delete();

                    // remove from memory list
                    this.bz2Files.remove(0);
                    this.m_ClientPreviousDownloadCheckSum = 0;

                    // start sending the next file
                    if (this.bz2Files.size() > 0)
                    {
                        Log.d("@@@", "sending next file");
                        sendFile(this.bz2Files.get(0));
                    }
                    else
                    {
                        if (this.m_ServerNumberOfEmails > 0)
                            receiveMail();
                        else
                            goodBye();
                    }

                    return;
                }
            }

            if (manager.isSendReceiveWeatherMode())
            	manager.appendLog("sending weather request to the server");
            else
            	manager.appendLog("sending messages to server");
           
            boolean bRestart;
            if (this.m_ClientCheckPoint > 0)
                bRestart = true;
            else
                bRestart = false;

            // Files shorter than 40 bytes are deleted and dropped without being sent, and the next
            // file or a logoff follows.
            this.transferFileSize = (int) fileToSend.length();
      
            // sanity check: empty files are trash
            if (this.transferFileSize < 40)
            {
                Log.d("@@@", "invalid file size?");
                fileToSend.delete();
                this.bz2Files.remove(0);
                
                if (this.bz2Files.size()>0)
                {
                    Log.d("@@@", "sending next file");
                    sendFile(this.bz2Files.get(0));
                }
                else
                    this.goodBye();
            }
            else
            {
                Log.d("@@@", "sending file of size " + transferFileSize);
                manager.appendLog("sending file of size: " + transferFileSize + "B");

                this.lastByteCountReceived = -1;

                // A checkpoint at or past the file's length cannot be resumed: with a checkpoint
                // of 5000 and a 4000-byte file, the whole file is sent as a fresh transfer.
                if (this.m_ClientCheckPoint >= transferFileSize)
                {
                    this.m_ClientCheckPoint = 0;
                    bRestart = false;
                }

                // With a 10000-byte file and a checkpoint of 4000, 6000 bytes are sent under the
                // command "xsend client.x.bz2 6000 1".
                int sendingSize = this.transferFileSize - this.m_ClientCheckPoint;

                Log.d("@@@", String.format("Sending mail size = %d bytes (original size %d)",
                        sendingSize, this.transferFileSize));
                String cmd = String.format("xsend client.x.bz2 %d %d\r\n", sendingSize,
                        bRestart ? 1 : 0);
                
                // Weather requests announce only the size, as "wx 6000".
                if (this.manager.isSendReceiveWeatherMode())
                	cmd = String.format("wx %d\r\n", sendingSize);

                // The announcement gets no reply of its own; the file bytes follow at once, and
                // the single reply is awaited in beginSendingFile under ackSend.
                sendToServer(cmd, noResponseNeeded);

                beginSendingFile(fileToSend);
            }
        }
    }

    /**
     * run a checksum on a file
     * 
     * @param fileToSend
     * @return the folded checksum
     * @throws IOException
     */
    private long csum(File fileToSend) throws IOException
    {
        // Decoding as ISO-8859-1 makes each character equal its byte value (0 to 255). The sum is
        // then folded twice: a sum of 200000 gives 3392 plus 3.05, truncated to 3395, and the
        // second fold keeps 3395.
        long crc = 0;

        int sum = 0;

        Log.d("@@@", "ORIG FILE LENGTH -->" + fileToSend.length());
        FileInputStream inFile = new FileInputStream(fileToSend);

        FileChannel inChannel = inFile.getChannel();
        ByteBuffer buf = ByteBuffer.allocateDirect(8192);
        int read;

        while ((read = inChannel.read(buf, 0)) > 0)
        {
            buf.flip();

            Charset inicharset = Charset.forName("ISO-8859-1");
            CharsetDecoder inidecoder = inicharset.newDecoder();

            String data = inidecoder.decode(buf).toString();

            char aChar;
            for (int index = 0; index < data.length(); index++)
            {
                aChar = data.charAt(index);
                sum += aChar;
            }

            double twoTo16 = Math.pow(2, 16);
            double twoTo32 = Math.pow(2, 32);

            int folded = (int) ((sum % twoTo16) + ((sum % twoTo32) / twoTo16));
            crc = (int) ((folded % twoTo16) + ((folded % twoTo32) / twoTo16));
        }

        return crc;
    }

    /**
     * send a file to the server
     * 
     * @param fileToSend
     * @throws IOException
     * @throws CompletedException 
     * @throws CompressorException 
     */
    private void beginSendingFile(File fileToSend) throws IOException, CompressorException, CompletedException
    {
        // The chunk size is bufLen, then the router's buffer size, then 1024. Sending starts at
        // the client checkpoint, and each chunk waits for write readiness and writes until the
        // socket has taken the whole chunk. For example, 2500 bytes at 1024 go as 1024, 1024 and
        // 452, with progress updated after each chunk.
        manager.appendLog("sending file to server");

        int writeSize = this.bufLen;
        if (writeSize == 0)
        {
            writeSize = this.router.getIpbufsz();
            if (writeSize == 0)
                writeSize = 1024;
        }
        RandomAccessFile raf = new RandomAccessFile(fileToSend, "r");

        FileChannel fc = raf.getChannel();
        int startIndex;
        long totalToSend;

        if (this.m_ClientCheckPoint > 0)
        {
            Log.d("@@@", "sending partial data");

            startIndex = this.m_ClientCheckPoint;
            totalToSend = fc.size() - this.m_ClientCheckPoint;
        }
        else
        {
            Log.d("@@@", "sending all data");
            startIndex = 0;
            totalToSend = fc.size();
        }

        int totaliterations = (int) Config.roundUp(totalToSend, writeSize);

        long totalWritten = 0;
        int iteration = 1;

        while (totalWritten < totalToSend)
        {
            int toWrite = writeSize;

            if ((totalToSend - totalWritten) < writeSize)
                toWrite = (int) (totalToSend - totalWritten);

            Log.d("@@@", "WRITE START =" + startIndex + " WRITE=" + toWrite);

            int written = 0;

            do
            {
                this.socketChannel.register(this.selector, SelectionKey.OP_WRITE);

                Log.d("@@@", "1 BEFORE WRITE SELECT -->" + this.ipTransferTimeout);

                this.selector.select(this.ipTransferTimeout);

                Log.d("@@@", "1 AFTER WRITE SELECT -->" + this.ipTransferTimeout);

                Iterator<SelectionKey> it = this.selector.selectedKeys().iterator();
                it.next();
                it.remove();

                // Each pass maps only the part of the current chunk that has not been written yet,
                // so a partial write resumes exactly where it stopped.
                MappedByteBuffer buffer = fc.map(FileChannel.MapMode.READ_ONLY, startIndex
                        + written, toWrite - written);

                buffer.clear();

                int n = this.socketChannel.write(buffer);
                written += n;

                if (n > 0)
                    Log.d("@@@", "written=" + written);
            }
            while (written < toWrite);

            manager.setMailProgress((float) iteration / (float) totaliterations);

            totalWritten += toWrite;
            startIndex += toWrite;
            iteration++;
        }
        Log.d("@@@", "done send");
        manager.setMailProgress(0.0f);

        // Nothing more is sent, so the tag is set directly and the acknowledgement for the whole
        // upload is read.
        this.socketChannel.register(this.selector, SelectionKey.OP_READ);
        this.tag = ackSend;
        handleServerResponse();
    }

    /**
     * Create the name of the next outgoing file from a persistent counter.
     * 
     * @return the file name
     */
    private String getNextOutgoingFileName()
    {
        // Returns "outbound." plus the stored counter and saves counter plus one, so the first
        // call gives outbound.0. The counter advances even if the file is never written.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(XGateApplication.CONTEXT);

        int current = preferences.getInt("nextOutboundFileIndex", 0);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("nextOutboundFileIndex", current + 1);
        editor.commit();

        return "outbound." + current;
    }

    /**
     * Collect all of the outgoing files into a collective file and compress it
     * prior to sending.
     * 
     * @throws IOException
     * @throws CompressorException 
     */
    @SuppressWarnings("resource")
    private void compressOutgoingMail() throws IOException, CompressorException
    {
        // Concatenates every queued file into one bundle, each preceded by a text line "name
        // length", then adds the remote-fetch block when it is enabled. The bundle is
        // bzip2-compressed next to itself as .bz2, and the bundle and its source files are
        // deleted.
        File uncompressedFile = null;
        File dir = null;
        
        if (manager.isSendReceiveMailMode())
        {
		  	Log.d("@@@", "IN compressOutgoingMail");
		  	
			uncompressedFile = new File(Config.MAIL_OUTBOUND_BZ2_DIR + "/" + getNextOutgoingFileName());
		
			// This is the .eml directory
			dir = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
        }
		
        if (manager.isSendReceiveWeatherMode())
        {
		  	Log.d("@@@", "IN compressOutgoingWeather");
		  	
			uncompressedFile = new File(Config.WEATHER_OUTBOUND_DIR + "input_none.JSON");

			// This is the .JSON/.JSON.bz2 directory
			dir = new File(Config.WEATHER_OUTBOUND_BZ2_DIR);
        }

		File[] files = dir.listFiles();

	    boolean remoteFetch = false;
	    if (this.userAccount.isRemoteFetchEnabled() && Config.REMOTE_SERVERS.size()>0)
	        remoteFetch = true;
	    
		// Nothing is written when the queue is empty and remote fetch is off, so no new .bz2
		// appears.
		if (files.length != 0 || remoteFetch)
		{
		    FileChannel outChan;
		    outChan = new FileOutputStream(uncompressedFile, false).getChannel();

		    // transferFrom does not move the output channel's position, so the write offset is
		    // tracked in startByte and the position is set by hand after each file.
		    long startByte = outChan.position();
		    Log.d("@@@", "INITIAL startByte=" + startByte);

		    for (File infile : files)
		    {
		            Log.d("@@@", "PROCESS MAIL/WEATHER FILE -->" + infile.getName() + " length ="
		                            + infile.length());
		
		            // build the text header
		            StringBuffer stringBuffer = new StringBuffer();
		            // A file "m1.eml" of 2048 bytes gets the header "m1.eml 2048" followed by a
		            // newline.
		            stringBuffer.append(infile.getName() + " " + infile.length() + "\n");
		            String headerString = stringBuffer.toString();
		            Log.d("@@@", "headerString=" + headerString);
		            
		            // write the text header
		            ByteBuffer buf = ByteBuffer.allocate(headerString.length());
		            buf.clear();
		            buf.put(headerString.getBytes());
		            buf.flip();
		            
		    	    Log.d("@@@", "POSITION BEFORE HEADER=" + outChan.position());
		            int headerWritterBytes = outChan.write(buf);
		            Log.d("@@@", "wrote header bytes=" + headerWritterBytes);
		    	    Log.d("@@@", "POSITION AFTER HEADER=" + outChan.position());
		            
		            startByte += headerWritterBytes;
		            
		            // write the binary data
		            RandomAccessFile raf = new RandomAccessFile(infile, "r");
		            FileChannel inChan = raf.getChannel();
		            
		            long inFileSize = infile.length();
		            
		            Log.d("@@@", "startByte to write=" + startByte);
		            
		            int bytesWritten = 0;
		            
		            // make sure it all gets transferred
		            do
		            {
		                // transferFrom is repeated until the input's length has been copied,
		                // stopping early on cancellation.
		                if (bytesWritten >= infile.length())
		                        break;
		
		                Log.d("@@@", "POSITION BEFORE DATA=" + outChan.position());
		                
		                bytesWritten += outChan.transferFrom(inChan, startByte, (int) inFileSize);
		
		                Log.d("@@@", "POSITION AFTER DATA=" + outChan.position());
		                Log.d("@@@", "wrote ======>" + bytesWritten);
		
		                startByte += bytesWritten;
		            } while (!manager.isCancelled());
		
		            // On cancellation the session disconnects and returns before compressing,
		            // leaving the partial bundle and the unsent sources on disk.
		            if (!manager.isCancelled())
		            {
		                // put the outgoing location back correctly
		                outChan.position(startByte);
		                Log.d("@@@", "wrote data bytes=" + bytesWritten);
		            }
		            else
		            {
		                Log.d("@@@", "canceling");
		                this.disconnect();
		                return;
		            }
		
		            inChan.close();
		            
		            // A source file is deleted only after its bytes have been copied into the
		            // bundle.
		            infile.delete();
		
		            Log.d("@@@", "DELETED ORIGINAL FILE -->" + infile);

		    }
		    
		        // write the remote fetch commands for fetching from external servers
		        Log.d("@@@", "REMOTE SERVER enabled=" + userAccount.isRemoteFetchEnabled());
		        Log.d("@@@", "REMOTE SERVER size=" + Config.REMOTE_SERVERS.size());
		        
		        if (userAccount.isRemoteFetchEnabled() && Config.REMOTE_SERVERS.size() > 0)
		        {
		
		                String username = userAccount.getUsername() + "@"
		                                + userAccount.getDomain();
		
		                StringBuffer commandBuffer = new StringBuffer();
		                
		                for (RemoteServer remoteServer : Config.REMOTE_SERVERS)
		                {
		
		                    String fetchType;
		                    // Account types 1, 3 and 4 are fetched over IMAP; every other type
		                    // uses POP3.
		                    switch (remoteServer.getAccount_type())
		                    {
		                            case 1:
		                            case 3:
		                            case 4:
		                                    fetchType = "IMAP";
		                                    break;
		                            default:
		                                    fetchType = "POP3";
		                    }
		
		                    // one poll command line per remote server
		                    String command = String
		                                    .format("poll %s protocol %s port %d username \"%s\" password \"%s\" to %s",
		                                        remoteServer.getHost(), fetchType, remoteServer.getPort(),
		                                        remoteServer.getUsername(), remoteServer.getPassword(),
		                                        username);
		
		                    // Each line reads like: poll host protocol IMAP port N username "u"
		                    // password "p" to user@domain, with " ssl" appended when the server
		                    // uses SSL.
		                    if (remoteServer.isSsl())
		                        command += " ssl";
		
		                    command += "\n";
		                    
		                    commandBuffer.append(command);
		                }
		                
		                // format is: username cmdLen fetch async debug numToFetch
		                String header = String.format("%s %d fetch %d %d %d\n", username, commandBuffer.length(),
		                		userAccount.isRemoteFetchAsync() ? 1 : 0,
		                		userAccount.isRemoteFetchDebug() ? 1 : 0,
		                		userAccount.getRemoteFetchNum());
		                // The header gives the fetch owner, the byte length of the command block
		                // that follows, and the async, debug and count settings. For example, a
		                // 120-character block with async on, debug off and 10 to fetch gives
		                // "user@domain 120 fetch 1 0 10".
		                Log.d("@@@", "REMOTE HEADER=" + header);
		                
		                // write the text header
		                ByteBuffer buf = ByteBuffer.allocate(header.length());
		                buf.clear();
		                buf.put(header.getBytes());
		                buf.flip();
		                outChan.write(buf);
		                
		                // write the commands; they hold passwords, so only their length is logged
		                Log.d("@@@", "REMOTE COMMANDS length=" + commandBuffer.length());
		                
		                buf = ByteBuffer.allocate(commandBuffer.length());
		                buf.clear();
		                buf.put(commandBuffer.toString().getBytes());
		                buf.flip();
		                outChan.write(buf);
		
		        }
		        outChan.close();
		
		        Log.d("@@@", "TOTAL UNCOMPRESSED FILE=" + uncompressedFile.length());
		
		        // Now compress it!
		        
		        File input = uncompressedFile;
		        // The compressed name is the bundle's path plus ".bz2", such as outbound.7.bz2,
		        // which filesByModDate then picks up.
		        File output = new File(uncompressedFile.getAbsolutePath()+".bz2");
		        OutputStream out = new FileOutputStream(output);
		        CompressorOutputStream cos = new CompressorStreamFactory().createCompressorOutputStream("bzip2", out);
		        FileInputStream in = new FileInputStream(input);
		        IOUtils.copy(in, cos);
		        // Closing the compressor stream flushes the bzip2 trailer, so the size logged next
		        // covers the complete file.
		        cos.close();
		        in.close();

		        Log.d("@@@", "TOTAL COMPRESSED FILE=" + output.length());

		        Log.d("@@@",
		                        "DELETE UNCOMPRESSED FILE -->" + uncompressedFile.getAbsolutePath() + " length ="
		                                        + uncompressedFile.length());

		        uncompressedFile.delete();
		}
    }
    
    private void compressOutgoingWeather() throws IOException, CompressorException
    {	
							Log.d("@@@", "IN compressOutgoingWeather");
							
							// A non-empty input.JSON is compressed to input.JSON.bz2 and deleted.
							// An empty or absent one is taken to mean a retry, and the .bz2 left
							// from the earlier attempt is sent again.
							File uncompressedFile = new File(Config.WEATHER_OUTBOUND_DIR + "input.JSON");
							
							Log.d("@@@", "TOTAL UNCOMPRESSED FILE=" + uncompressedFile.length());
							
							if (uncompressedFile.length() > 0)
							{
								// Now compress it!
								
								File input = uncompressedFile;
								File output = new File(uncompressedFile.getAbsolutePath()+".bz2");
								OutputStream out = new FileOutputStream(output);
								CompressorOutputStream cos = new CompressorStreamFactory().createCompressorOutputStream("bzip2", out);
								FileInputStream in = new FileInputStream(input);
								IOUtils.copy(in, cos);
								cos.close();
								in.close();
								
								Log.d("@@@", "TOTAL COMPRESSED FILE=" + output.length());
								
								Log.d("@@@",
								                            "DELETE UNCOMPRESSED FILE -->" + uncompressedFile.getAbsolutePath() + " length ="
								                                            + uncompressedFile.length());
								
								uncompressedFile.delete();
							}
							else
							{
								File output = new File(uncompressedFile.getAbsolutePath()+".bz2");
			
								Log.d("@@@", "RETRY : COMPRESSED FILE ALREADY THERE");
								Log.d("@@@", "TOTAL COMPRESSED FILE=" + output.length());
							}
						}

    
    /**
     * delete all the outgoing files
     */
    private void deleteOutgoingFiles()
    {
        File dir = new File(Config.OUTGOING_MAIL_QUEUE_DIR);
        File[] files = dir.listFiles();

        for (File infile : files)
        {
            Log.d("@@@", "DELETE MAIL FILE -->" + infile.getName() + " length ="
                    + infile.length());

            infile.delete();
        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        // Canonical paths resolve ".." and links. The added separator stops a sibling directory
        // such as /data/bigmail2 from matching the base /data/bigmail.
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 1024-byte chunks until read returns -1.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    public static byte[] getBytesFromFile(File file) throws IOException
    {
        // Reads the whole file into an array sized from its length and throws if fewer bytes
        // arrive.
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
        {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length)
        {
            throw new IOException("Could not completely read file " + file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * disconnect the socket connection
     * 
     * @throws IOException
     */
    private void disconnect() throws IOException
    {
        // Both handles are closed and nulled, so isConnected reports false afterwards.
        this.status = ConnectionStatus.loggingOff;
        this.socketChannel.close();
        this.selector.close();
        this.socketChannel = null;
        this.selector = null;
    }

    private String getInboundFilePath(boolean compressed)
    {
        // Compressed and plain mail bundles sit side by side in the inbound bz2 directory.
        if (compressed)
            return Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml.bz2";
        else
            return Config.MAIL_INBOUND_BZ2_DIR + "/inbound.eml";
    }
    
    private String getInboundWeatherFilePath(boolean compressed)
    {
        // Weather keeps the compressed and the plain results in separate directories.
        if (compressed)
            return Config.WEATHER_INBOUND_BZ2_DIR + "output.JSON.bz2";
        else
            return Config.WEATHER_INBOUND_DIR + "output.JSON";
    }

    /**
     * receive the mail from the server
     * 
     * @throws IOException
     * @throws CompletedException 
     * @throws CompressorException 
     */
    private void receiveMail() throws IOException, CompressorException, CompletedException
    {
        // Decides where the download resumes, prepares the inbound file and sends xget tagged
        // serverCommandReceive; the reply drives the rest of the receive.
        this.status = ConnectionStatus.fetchingFromServer;

        manager.appendLog("receiving mail from server");

        if (this.m_ServerNumberOfEmails > 200)
        {
                manager.appendLog("--> WARNING");
                manager.appendLog(String
                                .format("The server will take a while to process %d messages"
                                                + " for delivery, please wait", this.m_ServerNumberOfEmails));
        }

        String inboundPath = getInboundFilePath(true);
        File inboundFile = new File(inboundPath);
        boolean inboundExists = inboundFile.exists();
        
        // if there's a checkpoint, look to see if the file has survived or not
        if (this.m_ServerCheckPoint > 0)
        {
            // A surviving partial file sets the resume point: with a server checkpoint of 4000 and
            // 3500 bytes on disk, xget asks from 3500.
            if (inboundExists)
            {
                long size = inboundFile.length();
                this.m_ServerCheckPoint = size;
                Log.d("@@@", "1 SET m_ServerCheckPoint="+m_ServerCheckPoint);
            }
            else
            {
                int lastDownloadCheckSum = PreferenceManager.getDefaultSharedPreferences(XGateApplication.CONTEXT).getInt("lastDownloadCheckSum", -1);
                // With no partial file, a stored checksum equal to the checkpoint is acknowledged
                // with xack. The xget below still follows with the same checkpoint; any other
                // value restarts the download from zero.
                if (lastDownloadCheckSum==this.m_ServerCheckPoint)
                {
                    // the previous download matches the checkpoint, just acknowledge it
                    Log.d("@@@", "repeating login for receive state");
                    
                    String cmd = String.format("xack %d\r\n", lastDownloadCheckSum);

                    sendToServer(cmd, noResponseNeeded);
                    manager.appendLog("sent xack");
                }
                else
                {
                        this.m_ServerCheckPoint = 0;
                        Log.d("@@@", "2 SET m_ServerCheckPoint="+m_ServerCheckPoint);
                }
            }
        }

        Log.d("@@@", "status -->" + this.status);

        if (this.status != ConnectionStatus.loggingOff)
        {
            Log.d("@@@", "BEFORE XGET HERE");

             // A fresh download deletes any leftover file first, because the download loop
             // appends.
             if (this.m_ServerCheckPoint == 0 && inboundFile.exists())
             {
             try
             { 
             Log.d("@@@", "DELETE INBOUND FILE");
             inboundFile.delete();
             } catch (Exception e)
             {
             e.printStackTrace();
             }
             }

            String cmd = String.format("xget %d\r\n", this.m_ServerCheckPoint);

            // Blocks through the download, delivery and logoff, so the log line below normally
            // runs only if no logoff acknowledgement unwound the chain.
            sendToServer(cmd, serverCommandReceive);

            Log.d("@@@", "SEND XGET HERE");

            manager.appendLog("sending -->" + cmd);
        }
        else
            Log.d("@@@", "SKIP XGET");
    }

    /**
     * interpret the result of a login and store the values the server reports.
     * 
     * @param response
     * @return true if the reply starts with "chk"
     */
    private boolean parseLoginReply(String response)
    {
        // A reply such as "chk 0 0 3 0 5123" means server checkpoint 0, client checkpoint 0, 3
        // messages, previous checksum 0 and INI checksum 5123. Fields past the fifth are ignored,
        // and missing ones stay zero because everything is cleared first, so nothing from an
        // earlier login carries over.
        boolean loggedOn = false;

        // clear all this out, if needed it will be reset right before use
        this.m_ServerIniCheckSum = 0;
        this.m_ClientPreviousDownloadCheckSum = 0;
        this.m_ServerNumberOfEmails = 0;
        this.m_ClientCheckPoint = 0;
        this.m_ServerCheckPoint = 0;
        Log.d("@@@", "3 SET m_ServerCheckPoint="+m_ServerCheckPoint);

        String[] elements = response.split(" ");

        if (!(elements[0].equals("chk")))
        {
            manager.appendLog("Failed to log on to the server: " + response);
        }
        else
        {
            for (int i = 1; i < elements.length; i++)
            {
                String element = elements[i];

                switch (i)
                {
                    case 1:
                        this.m_ServerCheckPoint = Integer.parseInt(element);
                        Log.d("@@@", "4 SET m_ServerCheckPoint="+m_ServerCheckPoint);
                        Log.d("@@@", "m_ServerCheckPoint " + this.m_ServerCheckPoint);
                        break;
                    case 2:
                        this.m_ClientCheckPoint = Integer.parseInt(element);
                        Log.d("@@@", "m_ClientCheckPoint " + this.m_ClientCheckPoint);
                        break;
                    case 3:
                        this.m_ServerNumberOfEmails = Integer.parseInt(element);
                        Log.d("@@@", "m_ServerNumberOfEmails " + this.m_ServerNumberOfEmails);
                        break;
                    case 4:
                        this.m_ClientPreviousDownloadCheckSum = Integer.parseInt(element);
                        Log.d("@@@", "m_ClientPreviousDownloadCheckSum "
                                + this.m_ClientPreviousDownloadCheckSum);
                        break;
                    case 5:
                        this.m_ServerIniCheckSum = Integer.parseInt(element);
                        Log.d("@@@", "m_ServerIniCheckSum " + this.m_ServerIniCheckSum);
                        break;
                }
            }

            loggedOn = true;
        }

        return loggedOn;
    }

    /**
     * delete the current file to send. that file has now been sent and we can
     * move on to the next file. If there is no next file, return null.
     * 
     * @return a java.io.File object to be sent or null
     */
    private File nextFileToSend()
    {
        // The list advances even when the delete fails; the failure is only logged.
        File lastfile = this.bz2Files.remove(0);
        
        if (!lastfile.delete())
            Log.d("@@@", "could not remove file:"+lastfile.getName());
        
        File nextfile = null;
        if (this.bz2Files.size() > 0)
        {
            nextfile = this.bz2Files.get(0);
        }
        return nextfile;
    }

    /**
     * move successfully sent messages to the sent folder; not implemented yet.
     */
    private void moveMessagesToSentFolder(int num)
    {
        // TODO Implement email sent folder
    }

    /**
     * retrieve the number at the end of the filename;
     * 
     * @param file
     * @return the number, or 0 if the name doesn't match
     */
    private int bzFileNumber(File file)
    {
        // The whole name must match, so "outbound12.bz2" gives 12 and any other name gives 0.
        int filenum = 0;
        Pattern pattern = Pattern.compile("outbound(\\d+)\\.bz2$");

        Matcher m = pattern.matcher(file.getName());
        if (m.matches())
            filenum = Integer.parseInt(m.group(1));

        Log.d("@@@", "bzFileNumber=" + filenum + " for file:" + file.getName());

        return filenum;
    }
}
