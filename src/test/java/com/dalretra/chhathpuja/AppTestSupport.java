package com.dalretra.chhathpuja;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import stubserver.CatalogueServer;

/** Starts the server stand-in and waits for answers that arrive on the main looper. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static HttpServer startServer() throws IOException {
        return CatalogueServer.start(new File("stubs/server"), CatalogueServer.PORT);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
