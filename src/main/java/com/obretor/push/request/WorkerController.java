/*
 * Runs one daemon worker thread. Its loop connects, sends a register request when PushConfig has
 * no token and a login request otherwise, then reads frames until the connection fails or the
 * worker is replaced, and retries after a wait of up to five seconds. Answers with command 1 or 2
 * mark the session logged in; after that, flush() sends the session's queued requests on a single
 * sender thread, which also sends heartbeats. The static worker field is the stop signal: stop()
 * clears it and closes the connection.
 */
package com.obretor.push.request;

import android.content.Context;

import com.obretor.log.PushUtils;
import com.obretor.push.PushConfig;
import com.obretor.push.PushSession;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The push worker: a thread that connects, registers (no token yet) or logs in, then reads the
 * server's frames and hands them to the session. Pending requests go out on flush() once logged in.
 */
public final class WorkerController {
    /**
     * Command 0 frames are heartbeats and are skipped when read; command 100 frames carry pushed
     * messages.
     */
    static final short HEARTBEAT = 0;
    static final short PUSH_MESSAGE = 100;
    private static final long RETRY_DELAY = 5000L;

    private static final Object WAIT = new Object();
    /**
     * One sender thread keeps heartbeats and queued requests in submission order and off the
     * worker, which stays blocked in read().
     */
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
    private static volatile Thread worker;
    private static volatile PushConnection connection;
    private static volatile PushSession session;
    private static volatile boolean loggedIn;

    private WorkerController() {
    }

    public static void init() {
        stop();
    }

    public static synchronized void start(PushConnection conn, PushSession pushSession) {
        if (worker != null) {
            return;
        }
        connection = conn;
        session = pushSession;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                work();
            }
        }, "obretor_push_worker");
        thread.setDaemon(true);
        worker = thread;
        thread.start();
    }

    public static synchronized void stop() {
        worker = null;
        loggedIn = false;
        if (connection != null) {
            connection.close();
        }
        // Wakes a worker that is waiting between attempts, so it sees the cleared field and exits
        // without waiting out the delay.
        retryConnect();
    }

    public static boolean isRunning() {
        return worker != null;
    }

    /** Ends the wait between two connection attempts. */
    public static void retryConnect() {
        synchronized (WAIT) {
            WAIT.notifyAll();
        }
    }

    /** Heartbeat when connected, else reconnect now. */
    public static void onWakeUp(Context context) {
        final PushConnection conn = connection;
        // Without login there is no usable connection, so the wake-up cuts the retry wait short
        // instead of sending a heartbeat.
        if (!loggedIn || conn == null) {
            retryConnect();
            return;
        }
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    conn.write(HEARTBEAT, (short) 1, "{}");
                } catch (IOException e) {
                    // Closing makes the worker's blocked read() fail, which sends it into the
                    // reconnect path.
                    conn.close();
                }
            }
        });
    }

    /** Sends the session's pending requests (once logged in). */
    public static void flush() {
        if (!loggedIn) {
            return;
        }
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                PushConnection conn = connection;
                PushSession pushSession = session;
                // Checked again on the sender thread because the connection may have dropped
                // between scheduling and running.
                if (!loggedIn || conn == null || pushSession == null) {
                    return;
                }
                try {
                    for (BaseRequest request : pushSession.takeRequests()) {
                        send(conn, request);
                    }
                } catch (IOException e) {
                    PushUtils.logDebug("sdk_push_service", "send failed: " + e);
                    conn.close();
                }
            }
        });
    }

    private static void send(PushConnection conn, BaseRequest request) throws IOException {
        conn.write(request.getCommand(), (short) request.getVersion(), request.getPayload().toJson());
    }

    /**
     * Clears the field only while it still names this thread, so an old worker cannot clear one
     * started after a stop().
     */
    private static synchronized void quit(Thread self) {
        if (worker == self) {
            worker = null;
        }
    }

    private static void work() {
        Thread self = Thread.currentThread();
        PushConnection conn = connection;
        PushSession pushSession = session;
        while (worker == self) {
            try {
                conn.connect();
                pushSession.onDisconnected();
                BaseRequest first = (PushConfig.getToken() == 0) ? new RegisterRequest() : new LoginRequest();
                try {
                    // A runtime failure while building the first body stops the worker for good
                    // rather than retrying.
                    first.buildBody(null);
                } catch (RuntimeException e) {
                    PushUtils.logException(e);
                    quit(self);
                    break;
                }
                // The token is set from PushConfig after buildBody, replacing whatever the body
                // held.
                if (first.message instanceof LoginBody) {
                    ((LoginBody) first.message).token = PushConfig.getToken();
                }
                send(conn, first);
                while (worker == self) {
                    PushConnection.Frame frame = conn.read();
                    if (frame.command == PUSH_MESSAGE) {
                        pushSession.onPushMessage(frame.body);
                    } else if (frame.command != HEARTBEAT) {
                        pushSession.onAnswer(frame.command, frame.body);
                        // 1 and 2 are the register and login commands, and every other answer also
                        // calls flush(), which does nothing until logged in.
                        if (frame.command == 1 || frame.command == 2) {
                            loggedIn = true;
                        }
                        flush();
                    }
                }
            } catch (Exception e) {
                PushUtils.logDebug("sdk_push_service", "push connection lost: " + e);
            }
            conn.close();
            // A stopped or replaced worker leaves without the retry wait.
            if (worker != self) {
                break;
            }
            loggedIn = false;
            pushSession.onDisconnected();
            synchronized (WAIT) {
                try {
                    // Waits up to RETRY_DELAY (5 s); retryConnect() ends the wait early, and an
                    // interrupt ends the loop.
                    WAIT.wait(RETRY_DELAY);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        conn.close();
    }
}
