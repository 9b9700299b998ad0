package com.obretor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * STAND-IN for the push server, which is not available here. It speaks the SDK's frames
 * (short command, short version, int length, UTF-8 JSON body), assigns tokens on register,
 * answers login, keeps apps, tags and aliases per token, records clicks, statistics, usage (PA)
 * data and events, and pushes what its user types on stdin ("appId content") to the connected
 * clients with that app. Address: the obretor.push.server property (default 127.0.0.1:9100).
 * It also stands in for the stat report server: over HTTP at the obretor.stat.server property
 * (default 127.0.0.1:9101) it answers POST /stat/report.php and records each report's data.
 */
public class PushServer {
    public static final int PUSH_MESSAGE = 100;

    private final String host;
    private final int port;
    private ServerSocket serverSocket;
    private HttpServer statServer;
    private final List<Client> clients = new ArrayList<Client>();
    private long nextToken = 1000;
    private long nextMessage = 1;

    private final Map<Long, Set<Integer>> apps = new HashMap<Long, Set<Integer>>();
    private final Map<Long, Map<Integer, Set<Integer>>> tags = new HashMap<Long, Map<Integer, Set<Integer>>>();
    private final Map<Long, Map<String, Integer>> aliases = new HashMap<Long, Map<String, Integer>>();
    /** Locked on its own: the stat handler adds to it without the server's lock, which stop() holds while the HTTP server ends. */
    private final List<String> records = Collections.synchronizedList(new ArrayList<String>());

    private static final String[] COMMANDS = {"heartbeat", "register", "login", "add_app", "delete_app",
            "add_tag", "delete_tag", "bind_alias", "unbind_alias", "click", "statistics", "pa", "event"};

    /** One connected client. */
    private final class Client {
        final Socket socket;
        final DataOutputStream out;
        long token;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void send(int command, String body) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            synchronized (out) {
                out.writeShort(command);
                out.writeShort(1);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
        }
    }

    public PushServer(String address) {
        int colon = address.lastIndexOf(':');
        this.host = address.substring(0, colon);
        this.port = Integer.parseInt(address.substring(colon + 1));
    }

    public static void main(String[] args) throws IOException, JSONException {
        PushServer server = new PushServer(System.getProperty("obretor.push.server", "127.0.0.1:9100"));
        server.start();
        server.startStat(System.getProperty("obretor.stat.server", "127.0.0.1:9101"));
        System.out.println("push server stand-in on " + server.host + ":" + server.getPort()
                + ", stat reports on port " + server.getStatPort() + "; type \"<appId> <content>\" to push a message");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 2);
            try {
                int sent = server.push(Integer.parseInt(parts[0]), parts.length > 1 ? parts[1] : null);
                System.out.println("pushed to " + sent + " client(s)");
            } catch (NumberFormatException e) {
                System.out.println("usage: <appId> <content>");
            }
        }
        server.stop();
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        final ServerSocket ss = serverSocket;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        final Client client = new Client(ss.accept());
                        synchronized (PushServer.this) {
                            clients.add(client);
                        }
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "push-server-client");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "push-server-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Answers the stat report server's POST /stat/report.php at this address (host:port). */
    public synchronized void startStat(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        statServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address.substring(0, colon)),
                Integer.parseInt(address.substring(colon + 1))), 0);
        statServer.createContext("/stat/report.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : form.split("&")) {
                    if (pair.startsWith("data=")) {
                        String record = "stat report " + URLDecoder.decode(pair.substring(5), "UTF-8");
                        records.add(record);
                        System.out.println(record);
                    }
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        statServer.start();
    }

    public synchronized int getStatPort() {
        return statServer.getAddress().getPort();
    }

    public synchronized int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    public synchronized void stop() {
        if (statServer != null) {
            statServer.stop(0);
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closed
        }
        for (Client c : clients) {
            try {
                c.socket.close();
            } catch (IOException e) {
                // closed
            }
        }
        clients.clear();
    }

    private void serve(Client client) {
        try {
            DataInputStream in = new DataInputStream(client.socket.getInputStream());
            while (true) {
                int command = in.readShort();
                in.readShort();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                String answer = handle(client, command, new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                client.send(command, answer);
            }
        } catch (Exception e) {
            synchronized (this) {
                clients.remove(client);
            }
        }
    }

    private synchronized String handle(Client client, int command, JSONObject body) throws JSONException {
        String name = command >= 0 && command < COMMANDS.length ? COMMANDS[command] : "unknown_" + command;
        JSONObject answer = new JSONObject().put("code", 0);
        if (command == 1) {
            long delta = body.optLong("tokenDelta");
            client.token = (delta != 0) ? delta : nextToken++;
            answer.put("token", client.token);
            JSONArray list = body.optJSONArray("apps");
            for (int i = 0; list != null && i < list.length(); i++) {
                appsOf(client.token).add(list.getJSONObject(i).optInt("appId"));
            }
        } else if (command == 2) {
            client.token = body.optLong("token");
            JSONArray list = body.optJSONArray("apps");
            for (int i = 0; list != null && i < list.length(); i++) {
                appsOf(client.token).add(list.getJSONObject(i).optInt("appId"));
            }
        } else if (command == 3) {
            JSONArray list = body.optJSONArray("apps");
            for (int i = 0; list != null && i < list.length(); i++) {
                appsOf(client.token).add(list.getJSONObject(i).optInt("appId"));
            }
        } else if (command == 4) {
            JSONArray list = body.optJSONArray("appIds");
            for (int i = 0; list != null && i < list.length(); i++) {
                appsOf(client.token).remove(list.getInt(i));
            }
        } else if (command == 5 || command == 6) {
            Set<Integer> set = tagsOf(client.token, body.optInt("appId"));
            JSONArray list = body.optJSONArray("tags");
            for (int i = 0; list != null && i < list.length(); i++) {
                if (command == 5) {
                    set.add(list.getInt(i));
                } else {
                    set.remove(list.getInt(i));
                }
            }
        } else if (command == 7) {
            aliasesOf(client.token).put(body.optString("alias"), body.optInt("appId"));
        } else if (command == 8) {
            aliasesOf(client.token).remove(body.optString("alias"));
        }
        String record = "token " + client.token + " " + name + " " + body;
        records.add(record);
        System.out.println(record);
        return answer.toString();
    }

    private Set<Integer> appsOf(long token) {
        if (!apps.containsKey(token)) {
            apps.put(token, new TreeSet<Integer>());
        }
        return apps.get(token);
    }

    private Set<Integer> tagsOf(long token, int appId) {
        if (!tags.containsKey(token)) {
            tags.put(token, new HashMap<Integer, Set<Integer>>());
        }
        if (!tags.get(token).containsKey(appId)) {
            tags.get(token).put(appId, new TreeSet<Integer>());
        }
        return tags.get(token).get(appId);
    }

    private Map<String, Integer> aliasesOf(long token) {
        if (!aliases.containsKey(token)) {
            aliases.put(token, new HashMap<String, Integer>());
        }
        return aliases.get(token);
    }

    /** Pushes a message to the connected clients with this app; no content = a data-only message. */
    public int push(int appId, String content) throws JSONException {
        List<Client> targets = new ArrayList<Client>();
        JSONObject message = new JSONObject();
        synchronized (this) {
            for (Client c : clients) {
                if (apps.containsKey(c.token) && apps.get(c.token).contains(appId)) {
                    targets.add(c);
                }
            }
            long id = nextMessage++;
            JSONObject payload = new JSONObject();
            if (content != null) {
                payload.put("content", content).put("title", content).put("clearable", true);
            }
            message.put("id", id).put("msgId", id).put("taskId", id).put("appId", appId)
                    .put("payload", payload.toString());
        }
        int sent = 0;
        for (Client c : targets) {
            try {
                c.send(PUSH_MESSAGE, message.toString());
                sent++;
            } catch (IOException e) {
                // gone
            }
        }
        return sent;
    }

    /** What the server recorded, one line per request: "token T name body" or "stat report data". */
    public synchronized List<String> getRecords() {
        return new ArrayList<String>(records);
    }

    public synchronized Set<Integer> getApps(long token) {
        return new TreeSet<Integer>(appsOf(token));
    }

    public synchronized Set<Integer> getTags(long token, int appId) {
        return new TreeSet<Integer>(tagsOf(token, appId));
    }

    public synchronized Map<String, Integer> getAliases(long token) {
        return new HashMap<String, Integer>(aliasesOf(token));
    }
}
