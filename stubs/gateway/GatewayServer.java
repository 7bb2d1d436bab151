/*
 * Stand-in for the satellite mail gateway (the real server can't be had here). It speaks the
 * gateway protocol of the app's SocketCommander on a port of 127.0.0.1: login/chk, xsvrrst, xini,
 * xsend + ACK, xget, wx/wx_data, hrtb, BYE. It keeps everything in one folder:
 *   users/<user>/*.eml     mail waiting for a user (mail between its users is delivered there)
 *   kept/outbound/*.eml    mail for anybody else
 *   kept/control/*.eml     control messages (to control@...)
 *   kept/fetch.txt         the remote-fetch header and poll lines it was sent
 *   sessions.log           logons, web sessions (type 99), heartbeats and logoffs
 *   net.ini                the net.ini it serves when the client's checksum differs
 * Weather: no weather source can be had, so output.JSON is computed from each requested position.
 * Run alone: java gateway.GatewayServer PORT FOLDER USER:PASSWORD...
 */
package gateway;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

public class GatewayServer {
    private final File root;
    private final int port;
    private final Map<String, String> users = new HashMap<String, String>();
    private ServerSocket serverSocket;

    public GatewayServer(File root, int port) {
        this.root = root;
        this.port = port;
        new File(root, "kept/outbound").mkdirs();
        new File(root, "kept/control").mkdirs();
    }

    public static void main(String[] args) throws Exception {
        GatewayServer server = new GatewayServer(new File(args[1]), Integer.parseInt(args[0]));
        for (int i = 2; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            server.addUser(user[0], user[1]);
        }
        server.start();
        System.out.println("gateway listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    public synchronized void addUser(String user, String password) {
        users.put(user, password);
        userDir(user).mkdirs();
    }

    /** Puts a mail in a user's queue, as if another user or a remote fetch had sent it. */
    public void queueMail(String user, byte[] eml) throws IOException {
        Files.write(new File(userDir(user), UUID.randomUUID() + ".eml").toPath(), eml);
    }

    public File getFolder() {
        return root;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    Thread session = new Thread(() -> serve(socket), "gateway-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "gateway-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() throws IOException {
        if (serverSocket != null)
            serverSocket.close();
    }

    private File userDir(String user) {
        return new File(root, "users/" + user);
    }

    private void record(String file, String text) throws IOException {
        Files.write(new File(root, file).toPath(), text.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void serve(Socket socket) {
        String user = null;
        List<File> sent = new ArrayList<File>();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                String[] words = line.trim().split("\\s+");
                String cmd = words[0];
                if (cmd.equals("login")) {
                    String password;
                    synchronized (this) {
                        password = words.length >= 5 ? users.get(words[1]) : null;
                    }
                    if (password == null || !password.equals(words[2])) {
                        reply(out, "ERR invalid user or password\r\n");
                        continue;
                    }
                    user = words[1];
                    record("sessions.log", "login " + user + " type " + words[4] + "\n");
                    reply(out, String.format("chk 0 0 %d 0 %d\r\n", waiting(user).size(), csum(netIni())));
                } else if (user == null) {
                    reply(out, "ERR not logged in\r\n");
                } else if (cmd.equals("xsvrrst")) {
                    reply(out, "OK\r\n");
                } else if (cmd.equals("xini")) {
                    byte[] data = bzip2(netIni());
                    reply(out, data.length + "\r\n\r\n", data);
                } else if (cmd.equals("xsend")) {
                    receiveBundle(user, bunzip2(readBytes(in, Integer.parseInt(words[2]))));
                    reply(out, "ACK\r\n");
                } else if (cmd.equals("xget")) {
                    sent = waiting(user);
                    byte[] data = bzip2(incoming(sent));
                    reply(out, String.format("client.x.bz2 %d %d\r\n\r\n", data.length, sent.size()), data);
                } else if (cmd.equals("ACK")) {
                    for (File mail : sent)
                        mail.delete();
                    sent.clear();
                } else if (cmd.equals("wx")) {
                    byte[] data = bzip2(weather(bunzip2(readBytes(in, Integer.parseInt(words[1])))));
                    reply(out, "wx_data " + data.length + "\r\n\r\n", data);
                } else if (cmd.equals("hrtb")) {
                    record("sessions.log", "hrtb " + user + "\n");
                } else if (cmd.equals("BYE")) {
                    record("sessions.log", "BYE " + user + "\n");
                    reply(out, "BYE\r\n");
                    return;
                } else if (!cmd.equals("xack")) {
                    reply(out, "ERR unknown command\r\n");
                }
            }
        } catch (Exception e) {
            System.err.println("gateway: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            line.write(c);
        if (c == -1 && line.size() == 0)
            return null;
        return line.toString("ISO-8859-1");
    }

    private static byte[] readBytes(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int read = 0;
        while (read < size) {
            int n = in.read(data, read, size - read);
            if (n < 0)
                throw new IOException("short transfer");
            read += n;
        }
        return data;
    }

    private static void reply(OutputStream out, String header, byte[]... data) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(header.getBytes(StandardCharsets.ISO_8859_1));
        for (byte[] d : data)
            all.write(d);
        out.write(all.toByteArray());
        out.flush();
    }

    private byte[] netIni() throws IOException {
        File ini = new File(root, "net.ini");
        return ini.exists() ? Files.readAllBytes(ini.toPath()) : new byte[0];
    }

    /** The client's checksum: the sum of the first 8192 bytes, folded twice as it folds it. */
    static long csum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < Math.min(data.length, 8192); i++)
            sum += data[i] & 0xff;
        double twoTo16 = Math.pow(2, 16);
        double twoTo32 = Math.pow(2, 32);
        int folded = (int) ((sum % twoTo16) + ((sum % twoTo32) / twoTo16));
        return (int) ((folded % twoTo16) + ((folded % twoTo32) / twoTo16));
    }

    private List<File> waiting(String user) {
        File[] files = userDir(user).listFiles((d, name) -> name.endsWith(".eml"));
        List<File> list = new ArrayList<File>(Arrays.asList(files == null ? new File[0] : files));
        list.sort((a, b) -> a.getName().compareTo(b.getName()));
        return list;
    }

    /** "<n> <size>\r\n" for each message, "\r\n", then the messages. */
    private static byte[] incoming(List<File> mails) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int n = 1;
        for (File mail : mails) {
            byte[] data = Files.readAllBytes(mail.toPath());
            header.write(String.format("%d %d\r\n", n++, data.length).getBytes(StandardCharsets.ISO_8859_1));
            body.write(data);
        }
        header.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
        header.write(body.toByteArray());
        return header.toByteArray();
    }

    /** "<name> <length>\n<bytes>" for each message, then an optional remote-fetch header and its poll lines. */
    private void receiveBundle(String user, byte[] bundle) throws Exception {
        int pos = 0;
        while (pos < bundle.length) {
            int eol = pos;
            while (eol < bundle.length && bundle[eol] != '\n')
                eol++;
            String[] header = new String(bundle, pos, eol - pos, StandardCharsets.ISO_8859_1).trim().split(" ");
            pos = eol + 1;
            int length = Integer.parseInt(header[1]);
            byte[] data = Arrays.copyOfRange(bundle, pos, pos + length);
            pos += length;
            if (header.length == 6 && header[2].equals("fetch"))
                record("kept/fetch.txt", String.join(" ", header) + "\n" + new String(data, StandardCharsets.ISO_8859_1));
            else
                deliver(data);
        }
    }

    private void deliver(byte[] eml) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(eml));
        boolean kept = false;
        Set<String> delivered = new HashSet<>();
        Address[] recipients = message.getAllRecipients();
        for (Address address : recipients == null ? new Address[0] : recipients) {
            String local = ((InternetAddress) address).getAddress().split("@")[0];
            boolean isUser;
            synchronized (this) {
                isUser = users.containsKey(local);
            }
            if (isUser) {
                if (delivered.add(local))
                    queueMail(local, eml);
            }
            else if (!kept) {
                String folder = local.equals("control") ? "kept/control/" : "kept/outbound/";
                Files.write(new File(root, folder + UUID.randomUUID() + ".eml").toPath(), eml);
                kept = true;
            }
        }
    }

    /** A forecast for each requested position, computed from its latitude and longitude. */
    private static byte[] weather(byte[] request) {
        Gson gson = new Gson();
        JsonObject in = gson.fromJson(new String(request, StandardCharsets.UTF_8), JsonObject.class);
        JsonArray answers = new JsonArray();
        for (JsonElement element : in.getAsJsonArray("locations")) {
            JsonObject location = element.getAsJsonObject();
            double lat = location.get("latitude").getAsDouble();
            double lon = location.get("longitude").getAsDouble();
            JsonObject answer = new JsonObject();
            answer.addProperty("name", location.get("name").getAsString());
            answer.addProperty("latitude", lat);
            answer.addProperty("longitude", lon);
            answer.add("temperature", value(303.15 - 0.5 * Math.abs(lat), "K"));
            answer.add("pressure", value(101325 - 10 * Math.abs(lat), "Pa"));
            answer.add("wind_speed", value(2 + Math.abs(lat) / 10, "M/S"));
            answer.add("wind_direction", value((lon + 360) % 360, "Deg"));
            answers.add(answer);
        }
        JsonObject out = new JsonObject();
        out.addProperty("generated", Instant.now().toString());
        out.add("locations", answers);
        return gson.toJson(out).getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject value(double value, String unit) {
        JsonObject o = new JsonObject();
        o.addProperty("value", Math.round(value * 10) / 10.0);
        o.addProperty("unit", unit);
        return o;
    }

    private static byte[] bzip2(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bz = new BZip2CompressorOutputStream(out)) {
            bz.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] bunzip2(byte[] data) throws IOException {
        try (BZip2CompressorInputStream bz = new BZip2CompressorInputStream(new ByteArrayInputStream(data))) {
            return bz.readAllBytes();
        }
    }
}
