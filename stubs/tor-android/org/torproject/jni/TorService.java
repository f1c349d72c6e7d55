/*
 * Stand-in for org.torproject.jni.TorService, the embedded Tor service of tor-android, whose
 * library is not served here. It runs no Tor and relays no traffic: it opens a listener on the
 * loopback address as its SOCKS port, walks through a few bootstrap phases on the main looper and
 * sends the status broadcasts that MainActivity listens for. Only the members MainActivity calls.
 */
package org.torproject.jni;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class TorService extends Service {
    public static final String ACTION_STATUS = "org.torproject.android.intent.action.STATUS";
    public static final String ACTION_ERROR = "org.torproject.android.intent.action.ERROR";
    public static final String EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS";
    private static final int STEP_MS = 400;
    /** Bootstrap phases: progress, tag, summary. */
    private static final String[][] PHASES = {
            {"0", "starting", "Starting"},
            {"25", "handshake_done", "Handshake with a relay done"},
            {"50", "loading_descriptors", "Loading relay descriptors"},
            {"75", "enough_dirinfo", "Loaded enough directory info to build circuits"},
            {"100", "done", "Done"},
    };

    public class LocalBinder extends Binder {
        public TorService getService() { return TorService.this; }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServerSocket socks;
    private volatile int phase;

    private final Runnable bootstrap = new Runnable() {
        @Override public void run() {
            if (socks == null) return;
            if (++phase == PHASES.length - 1) broadcast("ON");
            else handler.postDelayed(this, STEP_MS);
        }
    };

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (socks != null) { broadcast(phase == PHASES.length - 1 ? "ON" : "STARTING"); return START_STICKY; }
        phase = 0;
        broadcast("STARTING");
        try {
            socks = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            sendBroadcast(new Intent(ACTION_ERROR).setPackage(getPackageName())
                    .putExtra(Intent.EXTRA_TEXT, "Tor could not open its SOCKS port: " + e.getMessage()));
            return START_NOT_STICKY;
        }
        handler.postDelayed(bootstrap, STEP_MS);
        return START_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(bootstrap);
        broadcast("STOPPING");
        try { if (socks != null) socks.close(); } catch (IOException ignored) {}
        socks = null;
        broadcast("OFF");
        super.onDestroy();
    }

    /** Answers "status/bootstrap-phase" from the current phase, null for any other key. */
    public String getInfo(String key) {
        if (!"status/bootstrap-phase".equals(key)) return null;
        String[] p = PHASES[phase];
        return "NOTICE BOOTSTRAP PROGRESS=" + p[0] + " TAG=" + p[1] + " SUMMARY=\"" + p[2].replace(' ', '_') + "\"";
    }

    public int getSocksPort() { return socks == null ? -1 : socks.getLocalPort(); }

    private void broadcast(String status) {
        sendBroadcast(new Intent(ACTION_STATUS).setPackage(getPackageName()).putExtra(EXTRA_STATUS, status));
    }
}
