/*
 * Keeps a local service answering on one port for the sign-in test classes. start reuses a server
 * that already answers, or launches one in a child JVM and polls until it does. stop ends only a
 * process this class started. await drives the main looper while network callbacks arrive from
 * other threads.
 */
package solretec.ve.vepatria;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/ServiceStandIn.java on the port of url_service for the sign-in tests, and waits for
 * answers that reach the main looper from OkHttp's threads. Used as a class rule.
 */
public final class StandIn extends ExternalResource {
    /**
     * Static, so start and stop share it across the class rule's calls. It stays null when the
     * server was already running, which keeps stop from ending a server it did not start.
     */
    private static Process process;

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void start() throws Exception {
        if (answers()) {
            return;
        }
        // Launches the stub as a single-file source program with the JDK running the tests,
        // sharing this console's output.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServiceStandIn.java")
                .inheritIO().start();
        // Polls every 100 ms for up to 60 seconds.
        long end = System.currentTimeMillis() + 60_000;
        while (!answers()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the stand-in did not start");
            }
            Thread.sleep(100);
        }
    }

    public static void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            // Waiting for the exit frees the port before another test class starts.
            process.waitFor();
            process = null;
        }
    }

    private static boolean answers() {
        // A successful connection is the only readiness signal; the socket closes at once.
        try (Socket ignored = new Socket("127.0.0.1", 8765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs callbacks that OkHttp threads posted to the main looper, so done can see
            // their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
