/*
 * Stand-in for the satellite routers and modems the app dials (hardware, not to be had here). One
 * program, one link, reachable on ports of 127.0.0.1:
 *   at       Hayes modem lines: AT, AT%... and AT&... settings (OK), ATD<number> (link up), +++,
 *            ATH (link down), AT+CPAS (+CPAS: 4 while a call is up, +CPAS: 0 otherwise)
 *   wxa      login <password> first, then connect, disconnect, status (status 2 up, status 0 down)
 *   ccp      connect, disconnect, status, as wxa without the login
 *   maxwell  SOAP over HTTP at /sdk: getStatus (label "Internet connection status", value 1 up,
 *            0 down), performTask (task 2, "set state" 1 or 0; responseCode 0 when done) and
 *            setSettings (an error element per setting, 0 when accepted), each checking the user
 *            name and password it is given; it counts the firewall settings it receives.
 * Run alone: java device.DeviceServer AT_PORT WXA_PORT CCP_PORT MAXWELL_PORT PASSWORD
 */
package device;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceServer {
    private final String password;
    private volatile boolean linkUp = false;
    private volatile int firewallSettings = 0;
    private volatile String phoneNumber = null;
    private final List<ServerSocket> lineServers = new ArrayList<ServerSocket>();
    private HttpServer http;

    /** The device and router password; the Maxwell user name is "admin". */
    public DeviceServer(String password) {
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        DeviceServer server = new DeviceServer(args[4]);
        server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        System.out.println("device listening");
        Thread.currentThread().join();
    }

    public boolean isLinkUp() {
        return linkUp;
    }

    public int getFirewallSettings() {
        return firewallSettings;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void start(int atPort, int wxaPort, int ccpPort, int maxwellPort) throws IOException {
        listen(atPort, "at");
        listen(wxaPort, "wxa");
        listen(ccpPort, "ccp");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), maxwellPort), 0);
        http.createContext("/sdk", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = soap(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
    }

    public void stop() throws IOException {
        for (ServerSocket s : lineServers)
            s.close();
        if (http != null)
            http.stop(0);
    }

    private void listen(int port, String kind) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        lineServers.add(serverSocket);
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread t = new Thread(() -> serve(socket, kind), "device-" + kind);
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Socket socket, String kind) {
        boolean loggedIn = !kind.equals("wxa");
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                String reply;
                if (kind.equals("at")) {
                    reply = hayes(line);
                } else if (line.startsWith("login ")) {
                    loggedIn = line.substring(6).equals(password);
                    reply = loggedIn ? "OK" : "ERR bad password";
                } else if (!loggedIn) {
                    reply = "ERR login first";
                } else if (line.equals("connect")) {
                    linkUp = true;
                    reply = "OK";
                } else if (line.equals("disconnect")) {
                    linkUp = false;
                    reply = "OK";
                } else if (line.equals("status")) {
                    reply = "status " + (linkUp ? 2 : 0);
                } else {
                    reply = "ERR unknown command";
                }
                out.write((reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private String hayes(String line) {
        String cmd = line.toUpperCase();
        // This stub takes +++ as an ordinary line and echoes nothing back. A Hayes modem sees +++
        // as an escape only when it has a pause before and after it and no line ending, and it
        // echoes commands by default.
        if (cmd.equals("AT") || cmd.equals("+++"))
            return "OK";
        if (cmd.startsWith("ATD")) {
            if (cmd.length() == 3)
                return "NO CARRIER";
            phoneNumber = line.substring(3);
            linkUp = true;
            return "CONNECT";
        }
        if (cmd.equals("ATH")) {
            linkUp = false;
            return "OK";
        }
        // This stub answers with the +CPAS line alone. A modem keeping the standard AT command set
        // follows that line with a final OK.
        if (cmd.equals("AT+CPAS"))
            return "+CPAS: " + (linkUp ? 4 : 0);
        return cmd.startsWith("AT%") || cmd.startsWith("AT&") ? "OK" : "ERROR";
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private String soap(String request) {
        boolean allowed = "admin".equals(element(request, "userName")) && password.equals(element(request, "password"));
        String result;
        if (request.contains("<sdk:getStatus>")) {
            result = allowed ? "<sdk:getStatusResponse><response><options><name>Internet connection status</name><value>"
                    + (linkUp ? 1 : 0) + "</value></options></response></sdk:getStatusResponse>"
                    : "<sdk:getStatusResponse><response></response></sdk:getStatusResponse>";
        } else if (request.contains("<sdk:performTask>")) {
            String state = element(request, "value");
            boolean done = allowed && ("1".equals(state) || "0".equals(state));
            if (done)
                linkUp = "1".equals(state);
            result = "<sdk:performTaskResponse><responseCode>" + (done ? 0 : 1) + "</responseCode></sdk:performTaskResponse>";
        } else {
            StringBuilder errors = new StringBuilder();
            Matcher m = Pattern.compile("<tag>(\\w+)</tag>\\s*<value>([^<]*)</value>").matcher(request);
            while (m.find()) {
                if (allowed && m.group(1).equals("FA"))
                    firewallSettings++;
                if (allowed && m.group(1).equals("ND"))
                    phoneNumber = m.group(2);
                errors.append("<error>").append(allowed ? 0 : 1).append("</error>");
            }
            result = "<sdk:setSettingsResponse>" + errors + "</sdk:setSettingsResponse>";
        }
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sdk=\"urn:sdk\"><soapenv:Body>"
                + result + "</soapenv:Body></soapenv:Envelope>";
    }
}
