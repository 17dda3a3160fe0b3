/*
 * Starts the activation server on a free local port for the whole class and sets it as
 * http.proxyHost and http.proxyPort, so the program's requests to its fixed host reach it. Each
 * test walks the menus to a page that fetches, waits for DataFetcher's background load to lay out
 * the reply, then checks the requested URL and the page text. The last test points the proxy at a
 * closed port to follow the path taken without a network.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NetworkTest extends Host {
    static HttpServer server;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address for
        // the proxy setting.
        server = ActivationServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Paints once the fetch has laid out its page: a paint during that layout may read half-built lines. */
    void fetched(final String title) throws Exception {
        // The title alone is not enough: it may already match while loading is still true and
        // lines are still being built.
        waitFor(() -> !DataFetcher.loading && title.equals(PageManager.title));
        paint();
        assertEquals(title, PageManager.title);
    }

    void assertNotActivated() {
        assertEquals(0, GameCanvas.activationState);
        assertTrue(Options.accessRecordStore("activation", "", 0, 0x30).startsWith("ERR:"));
    }

    @Test
    public void versionPageGetsAppCodeAndVersion() throws Exception {
        start(240, 320, false);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT, DOWN);
        // Sent without press's paint, so the only paint comes after fetched has waited for the
        // layout.
        canvas.keyPressed(SELECT);
        fetched("Версия");
        assertEquals("http://activation.example/version.php?p=02&v=2.0.0", DataFetcher.url);
        assertTrue(text().contains("Ваша версия 2.0.0."));
        assertEquals("back", PageManager.links[6][1]);
    }

    @Test
    public void paymentPageLeadsToSmsActivationWhichIsNotSent() throws Exception {
        start(240, 320, false);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT);
        assertEquals("act", page());
        canvas.keyPressed(SELECT);
        fetched("Оплата");
        assertEquals("http://activation.example/paysms.php?p=02", DataFetcher.url);
        assertEquals("sms://1121:PDD2-02", PageManager.keyTargets[0]);
        // Selecting the SMS key goes to the act_er page; the server never answers with an
        // activation, so the program stays unactivated.
        press(SELECT);
        assertEquals("act_er", page());
        assertNotActivated();
    }

    @Test
    public void twoStepActivationSendsTheNumberAndIsRefused() throws Exception {
        start(240, 320, false);
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, SELECT, DOWN, DOWN, SELECT);
        assertEquals(4, GameCanvas.state);
        press('5', LEFT_SOFT, '1', '2', '3', DOWN, SELECT);
        canvas.keyPressed(RIGHT_SOFT);
        fetched("Отказ");
        assertTrue(DataFetcher.url.startsWith("http://activation.example/twoact.php?p=02&r=240x320&c="));
        assertTrue(DataFetcher.url.endsWith("&n=123d"));
        assertEquals("Номер 123d не активирован.\n", text());
        assertNotActivated();
    }

    @Test
    public void withoutServerNoInternetIsShownAndCancelEnds() throws Exception {
        // Binds and then closes a socket to get a port number nothing listens on, so the proxy
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        closed.close();
        Field status = DataFetcher.class.getDeclaredField("statusText");
        status.setAccessible(true);
        try {
            start(240, 320, false);
            press(DOWN, DOWN, DOWN, DOWN, DOWN, SELECT, DOWN, SELECT);
            waitFor(() -> "нет Inet'a".equals(status.get(null)));
            assertEquals("нет Inet'a", status.get(null));
            assertTrue(DataFetcher.loading);
            // With the load still waiting, the right soft key cancels it, clears the loading flag
            // and sets state 0.
            press(RIGHT_SOFT);
            assertFalse(DataFetcher.loading);
            assertEquals(0, GameCanvas.state);
        } finally {
            // Restored in finally so later tests in this class reach the server even when an
            // assertion here fails.
            System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        }
    }
}
