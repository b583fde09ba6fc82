package com.zentalin.singsmule;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.zentalin.singsmule.stubserver.StubServer;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the server stand-in and waits for the app's background tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    private static Process server;

    /** The stand-in runs in its own JVM, outside Robolectric's sandbox, once for the whole run. */
    @BeforeClass
    public static synchronized void startServer() throws Exception {
        if (server != null) return;
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("user.dir") + "/target/classes",
                StubServer.class.getName(), System.getProperty("stub.keystore"), "changeit")
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Runs the main looper until the condition holds, as the device would while tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
