/*
 * Carries length-prefixed frames over one socket. connect() replaces any earlier socket. write()
 * and read() take the current stream under the object lock and then do their I/O outside it.
 * close() drops the socket and both streams, so later calls fail with "not connected". Reads and
 * writes use separate locks, so one thread can block in read() while another writes.
 */
package com.obretor.push.request;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The TCP connection to the push server. Frames: short command, short version, int length,
 * byte[length] UTF-8 JSON. The obretor.push.server property (host:port) overrides the address.
 */
public class PushConnection {
    private final String host;
    private final int port;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    /** A frame read from the server. */
    public static final class Frame {
        public final short command;
        public final short version;
        public final String body;

        Frame(short command, short version, String body) {
            this.command = command;
            this.version = version;
            this.body = body;
        }
    }

    public PushConnection(String host, int port) {
        String server = System.getProperty("obretor.push.server");
        // lastIndexOf lets the host contain colons, e.g. "::1:9000" gives host "::1" and port
        // 9000; a value with no colon, or one only at index 0, is ignored, and a non-numeric port
        // throws NumberFormatException.
        if (server != null && server.lastIndexOf(':') > 0) {
            host = server.substring(0, server.lastIndexOf(':'));
            port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        }
        this.host = host;
        this.port = port;
    }

    public synchronized void connect() throws IOException {
        close();
        Socket s = new Socket();
        // Waits at most 10000 ms; if this fails, the fields stay null from close(), so write() and
        // read() report "not connected".
        s.connect(new InetSocketAddress(host, port), 10000);
        socket = s;
        in = new DataInputStream(s.getInputStream());
        out = new DataOutputStream(s.getOutputStream());
    }

    public void write(short command, short version, String body) throws IOException {
        DataOutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null) {
            throw new IOException("not connected");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Locking the stream keeps concurrent writers from interleaving header and body bytes of
        // different frames.
        synchronized (o) {
            o.writeShort(command);
            o.writeShort(version);
            o.writeInt(bytes.length);
            o.write(bytes);
            o.flush();
        }
    }

    public Frame read() throws IOException {
        DataInputStream i;
        synchronized (this) {
            i = in;
        }
        if (i == null) {
            throw new IOException("not connected");
        }
        short command = i.readShort();
        short version = i.readShort();
        // The length is taken as sent: a negative one throws NegativeArraySizeException, and
        // readFully throws EOFException if the stream ends first.
        byte[] bytes = new byte[i.readInt()];
        i.readFully(bytes);
        return new Frame(command, version, new String(bytes, StandardCharsets.UTF_8));
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        socket = null;
        in = null;
        out = null;
    }
}
