/*
 * Shared Robolectric helpers. startServer launches DirectoryServer on a system-chosen port and
 * routes HTTPS through it. waitFor polls a condition while advancing the main looper, so callbacks
 * posted from background threads run. verify drives the verification screen. Tests call
 * startServer before any activity sends a request, since connections pick up the proxy and socket
 * factory when they open.
 */
package com.quatavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.quatavex.activity.MobileVerificationActivity;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.DirectoryServer;

/**
 * Starts the directory stand-in on a free port, points the app's hosts at it through the JVM's
 * proxy setting and trusts its certificate, and runs the main looper while the app's background threads work.
 */
public final class TestSupport {

    public static final Path MEMBERS = Paths.get("stubs", "members.tsv");

    public static DirectoryServer startServer(Path members) throws IOException {
        // Port 0 lets the system pick a free port, which server.port() then reports.
        DirectoryServer server = new DirectoryServer(0, members);
        proxyTo(server.port());
        return server;
    }

    /** Sends the app's HTTPS requests, whatever their host, through the stand-in's proxy on the local port. */
    public static void proxyTo(int port) throws IOException {
        // These JVM-wide properties send every HTTPS connection through the local port, whatever
        // its host name, and they stay set after the test.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        // Connections opened after this use DirectoryServer.tls()'s socket factory, so they accept
        // the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(DirectoryServer.tls().getSocketFactory());
    }

    public static void waitFor(BooleanSupplier done) {
        // Gives up after 15 seconds. Each round advances the main looper 50 ms so posted callbacks
        // such as onPostExecute run, then sleeps 10 ms of real time for background threads.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next of the app's activities that activity starts (the permission request is passed over). */
    public static Intent waitForStartedActivity(Activity activity) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component, such as the system permission request, are skipped.
            // getNextStartedActivity removes each entry, so each poll moves along the queue.
            if (next != null && next.getComponent() != null) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    public static void goOffline() {
        // With a null active network, the app's connectivity check reports offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Verifies number in MobileVerificationActivity as its user does; gives the activity. */
    public static MobileVerificationActivity verify(String number) {
        // setupActivity runs create, start and resume, so the views exist before the number is
        // typed.
        MobileVerificationActivity activity = Robolectric.setupActivity(MobileVerificationActivity.class);
        ((EditText) activity.findViewById(R.id.etNumber)).setText(number);
        // The click only starts verification; callers wait for its outcome with waitFor or
        // waitForStartedActivity.
        activity.findViewById(R.id.btnVerify).performClick();
        return activity;
    }
}
