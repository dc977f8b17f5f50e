package com.altero.pugpig;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.android.billingclient.api.PlayStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import publisher.PublisherServer;

/** Base of the app's tests: the stand-in server, looper idling and a clean state per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    @BeforeClass
    public static void startServer() throws Exception {
        PublisherServer.start();
    }

    public static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with its clock, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /** Whether the app's log holds a line with this text. */
    public static boolean logged(String text) {
        return ShadowLog.getLogsForTag(PPLog.TAG).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** A server on 127.0.0.1 that answers every request with this status and body; its URL. */
    public static String replyServer(int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Counts the notifications of one name from one sender. */
    public static class Counter {
        public int count;

        public Counter(String name, Object sender) {
            NotificationCenter.addObserver(this, "hit", name, sender);
        }

        void hit() {
            count++;
        }
    }

    @After
    public void clearStatics() throws Exception {
        Field observers = NotificationCenter.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((List<?>) observers.get(null)).clear();
        Field documents = DocumentManager.class.getDeclaredField("sharedManager");
        documents.setAccessible(true);
        documents.set(null, null);
        PlayStore.reset();
    }
}
