package com.example.hktvnetworktest_https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launch, network test and exit, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Idles the main looper until the worker's last banner is in the log, and returns the log. */
    static String awaitFinish(TextView log) throws InterruptedException {
        return awaitLog(log, "=== LOG network test finished");
    }

    /** Idles the main looper until the log holds the given text, and returns the log. */
    static String awaitLog(TextView log, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!log.getText().toString().contains(text)) {
            assertTrue("the log did not show " + text, System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return log.getText().toString();
    }

    /**
     * A slow plain-http host: a listener on 127.0.0.1:80 with a queue of one, filled, so that a new
     * connection's first SYN is dropped and sent again about a second later.
     */
    static ServerSocket slowHost(List<Closeable> held) throws IOException {
        ServerSocket http = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"));
        held.add(http);
        held.add(new Socket("127.0.0.1", 80));
        held.add(new Socket("127.0.0.1", 80));
        return http;
    }

    /**
     * Accepts every connection from 500 ms after the log shows the text, when a 30 ms try is over,
     * until the listener is closed; the thread it returns ends then.
     */
    static Thread acceptAfter(ServerSocket http, TextView log, String text) throws InterruptedException {
        awaitLog(log, text);
        Thread.sleep(500);
        Thread accepting = new Thread(() -> {
            try {
                while (true) http.accept();
            } catch (IOException closed) {
            }
        });
        accepting.start();
        return accepting;
    }

    @Test
    public void launchShowsLabelEmptyLogAndBothButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView log = activity.findViewById(R.id.textView);

        assertTrue(activity.getSupportActionBar() != null);
        assertEquals("Network test", toolbar.getTitle().toString());
        assertEquals("", log.getText().toString());
        assertTrue(log.getMovementMethod() instanceof ScrollingMovementMethod);
        assertTrue(log.isShown());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        assertTrue(activity.findViewById(R.id.fab2).isShown());
    }

    @Test
    public void startLogsEveryEntryInOrderAndScrollsToTheEnd() throws Exception {
        // Port 80 stands in for the plain-http hosts, slow for the first one of each list; nothing
        // listens on 443 or 8443.
        List<Closeable> held = new ArrayList<>();
        try {
            ServerSocket wh = slowHost(held);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View fab = activity.findViewById(R.id.fab);
            TextView log = activity.findViewById(R.id.textView);

            fab.performClick();
            assertEquals(View.GONE, fab.getVisibility());
            assertTrue(log.getText().toString().startsWith("=== WH network test start "));

            Thread whAccepting = acceptAfter(wh, log, "fwms-tac.retail-shop.example FAIL!!!\n");
            awaitLog(log, "Access http://logapps.media-group.example OK\n");
            wh.close();
            whAccepting.join();
            acceptAfter(slowHost(held), log, "=== LOG network test start ");

            String text = awaitFinish(log);
            assertTrue(text.contains("\nAccess http://ppmsapi.retail-shop.example OK\n"));
            assertTrue(text.contains("\nAccess http://whgr.media-group.example OK\nAccess http://logapps"));
            assertTrue(text.contains("\n!!!Access https://www.google.com FAIL!!!\n"));
            assertEquals(25 + 6, text.split("Access ").length - 1);
            int whFinished = text.indexOf("=== WH network test finished ");
            assertTrue(whFinished > text.indexOf("Access http://logapps.media-group.example OK"));
            assertTrue(whFinished < text.indexOf("\n\n=== LOG network test start "));
            assertTrue(text.matches("(?s).*\n=== LOG network test finished [^\n]* ===\n"));

            int bottom = log.getLayout().getLineTop(log.getLineCount()) - log.getHeight();
            assertTrue(bottom > 0);
            assertEquals(bottom, log.getScrollY());
        } finally {
            for (Closeable socket : held) socket.close();
        }
    }

    @Test
    public void exitFinishesTheActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fab2).performClick();
        assertTrue(activity.isFinishing());
    }
}
