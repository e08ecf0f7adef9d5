/*
 * Helpers shared by the Robolectric tests: starting the HTTPS compile server once, trusting its
 * certificate, and idling the main looper while waiting for results. startServer launches a
 * python3 process only when port 80 gives no answer or no certificate has been written yet. It
 * then makes that certificate the only trust root for HttpsURLConnection. idleUntil and
 * optionsMenu idle the main looper because Robolectric keeps posted work queued there until a test
 * runs it.
 */
package com.solnelin.pythonprogrammingcompiler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

// Test helper: starts the compile server stand-in (stubs/compile_server.py) when nothing answers on its port, and trusts its certificate
public class TestHelper {
    /**
     * The path is relative to the working directory, so the server's certificate, log and queue
     * folders end up under target.
     */
    static final File DATA = new File("target/compile-server");

    /**
     * synchronized so that two threads calling it at once cannot both launch a server.
     */
    static synchronized void startServer() throws Exception {
        if (!answers()) {
            DATA.mkdirs();
            // The server's output and errors go to server.log, and the shutdown hook stops the
            // process when the JVM exits.
            Process server = new ProcessBuilder("python3", "stubs/compile_server.py", DATA.getPath())
                    .redirectErrorStream(true).redirectOutput(new File(DATA, "server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Allows up to 20 seconds for the port to accept connections and the certificate file
            // to appear.
            waitFor(TestHelper::answers, 20000);
        }
        try (FileInputStream in = new FileInputStream(new File(DATA, "cert.pem"))) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // A keystore holding only this certificate means HTTPS connections opened afterwards
            // accept only servers that present it.
            keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 80), 500);
            // A listener on the port is not enough: the certificate file must also exist, or
            // loading it below would fail.
            return new File(DATA, "cert.pem").exists();
        } catch (Exception ex) {
            return false;
        }
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once the deadline passes while the condition is
            // still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    // Runs the main looper until the condition holds (network answers arrive on it)
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each check idles the main looper first, because network answers are posted there and run
        // only while it is idled.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        }, 30000);
    }

    // The options menu as AppCompat's action bar holds it
    static Menu optionsMenu(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The Toolbar found by this id holds the menu whose items' visibility the tests check.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }
}
