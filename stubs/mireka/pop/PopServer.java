/*
 * Stand-in for mireka's POP3 server (mireka is not served by any registry): serves the maildrops
 * of a MaildropRepository over POP3 (USER, PASS, STAT, LIST, UIDL, RETR, DELE, NOOP, RSET, QUIT),
 * to the users its LoginValidator accepts. Deletions are applied at QUIT.
 */
package mireka.pop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mireka.pop.store.Maildrop;
import mireka.pop.store.MaildropRepository;

public class PopServer {
    /** Decides whether a user name and password may open the user's maildrop. */
    public interface LoginValidator {
        boolean isValid(String user, String password);
    }

    private final MaildropRepository repository;
    private final LoginValidator validator;
    private final InetAddress bindAddress;
    private final int port;
    private ServerSocket serverSocket;

    public PopServer(MaildropRepository repository, LoginValidator validator, InetAddress bindAddress, int port) {
        this.repository = repository;
        this.validator = validator;
        this.bindAddress = bindAddress;
        this.port = port;
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(bindAddress, port));
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    final Socket socket = listening.accept();
                    Thread session = new Thread(() -> serve(socket), "pop3-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    // the server socket was closed
                }
            }
        }, "pop3-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            reply(out, "+OK POP3 ready");
            String user = null;
            Maildrop maildrop = null;
            List<File> messages = null;
            Set<Integer> deleted = new HashSet<Integer>();
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.trim().split(" ", 2);
                String cmd = parts[0].toUpperCase();
                String arg = parts.length > 1 ? parts[1].trim() : null;
                if (cmd.equals("QUIT")) {
                    if (maildrop != null)
                        for (int i : deleted)
                            maildrop.delete(messages.get(i - 1));
                    reply(out, "+OK bye");
                    return;
                } else if (maildrop == null) {
                    if (cmd.equals("USER") && arg != null) {
                        user = arg;
                        reply(out, "+OK");
                    } else if (cmd.equals("PASS") && user != null && arg != null) {
                        if (validator.isValid(user, arg)) {
                            maildrop = repository.borrowMaildrop(user);
                            messages = maildrop.getMessages();
                            reply(out, "+OK maildrop ready");
                        } else {
                            user = null;
                            reply(out, "-ERR invalid user name or password");
                        }
                    } else {
                        reply(out, "-ERR not allowed before login");
                    }
                } else if (cmd.equals("STAT")) {
                    int count = 0;
                    long size = 0;
                    for (int i = 1; i <= messages.size(); i++)
                        if (!deleted.contains(i)) {
                            count++;
                            size += messages.get(i - 1).length();
                        }
                    reply(out, "+OK " + count + " " + size);
                } else if (cmd.equals("LIST") || cmd.equals("UIDL")) {
                    boolean uidl = cmd.equals("UIDL");
                    if (arg != null) {
                        int n = messageNumber(arg, messages, deleted);
                        if (n < 0)
                            reply(out, "-ERR no such message");
                        else
                            reply(out, "+OK " + n + " " + describe(messages.get(n - 1), uidl));
                    } else {
                        StringBuilder sb = new StringBuilder("+OK\r\n");
                        for (int i = 1; i <= messages.size(); i++)
                            if (!deleted.contains(i))
                                sb.append(i).append(' ').append(describe(messages.get(i - 1), uidl)).append("\r\n");
                        sb.append(".");
                        reply(out, sb.toString());
                    }
                } else if (cmd.equals("RETR")) {
                    int n = arg == null ? -1 : messageNumber(arg, messages, deleted);
                    if (n < 0) {
                        reply(out, "-ERR no such message");
                    } else {
                        reply(out, "+OK " + messages.get(n - 1).length() + " octets");
                        sendMessage(out, maildrop.getInputStream(messages.get(n - 1)));
                    }
                } else if (cmd.equals("DELE")) {
                    int n = arg == null ? -1 : messageNumber(arg, messages, deleted);
                    if (n < 0) {
                        reply(out, "-ERR no such message");
                    } else {
                        deleted.add(n);
                        reply(out, "+OK message " + n + " deleted");
                    }
                } else if (cmd.equals("RSET")) {
                    deleted.clear();
                    reply(out, "+OK");
                } else if (cmd.equals("NOOP")) {
                    reply(out, "+OK");
                } else {
                    reply(out, "-ERR unknown command");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static int messageNumber(String arg, List<File> messages, Set<Integer> deleted) {
        try {
            int n = Integer.parseInt(arg);
            return (n >= 1 && n <= messages.size() && !deleted.contains(n)) ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String describe(File message, boolean uidl) {
        if (uidl) {
            String name = message.getName();
            return name.substring(0, name.length() - 4);
        }
        return String.valueOf(message.length());
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Sends the message line by line, dot-stuffed, ending with the lone dot. */
    private static void sendMessage(OutputStream out, InputStream message) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(message, StandardCharsets.ISO_8859_1))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("."))
                    sb.append('.');
                sb.append(line).append("\r\n");
            }
            sb.append(".\r\n");
            out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }
}
