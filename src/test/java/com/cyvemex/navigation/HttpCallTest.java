package com.cyvemex.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Job 14: HTTPS posts and their cancelling through NavigationNexus.http_call. */
public class HttpCallTest extends ClientCase {
    /**
     * Used for both the key store and the key inside it.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private HttpsServer server;
    /**
     * Counted down when /slow is entered, so a test can wait until the request is being served.
     */
    private final CountDownLatch slowRequestArrived = new CountDownLatch(1);
    /**
     * Lets the /slow handler return; stopServer counts it down so a held handler ends before the
     * server stops.
     */
    private final CountDownLatch releaseSlowRequest = new CountDownLatch(1);

    /**
     * Kept under target and reused when it already exists.
     */
    private static final File KEY_STORE = new File("target/https-test.p12");

    @BeforeClass
    public static void trustTheServer() throws Exception {
        // The server's certificate, for 127.0.0.1, trusted through the platform's trust settings
        // before the app starts.
        if (!KEY_STORE.exists()) {
            // keytool comes from the running JDK; the IP SAN lets the certificate match a URL
            // whose host is 127.0.0.1.
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", KEY_STORE.getPath(), "-storepass", new String(PASSWORD))
                    .inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        // Set before any test launches the app, so the default trust managers created for
        // TLSSocketFactory-style contexts load this store.
        System.setProperty("javax.net.ssl.trustStore", KEY_STORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
    }

    @Before
    public void startServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        // The server presents its key; with no trust managers given it uses the defaults.
        tls.init(kmf.getKeyManagers(), null, null);

        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/echo", exchange -> {
            byte[] body = ("echo:" + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.getResponseHeaders().add("X-served-by", "test");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/chunked", exchange -> {
            // A response length of 0 makes the server send the body in chunks, with no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("in chunks".getBytes());
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            slowRequestArrived.countDown();
            try {
                // Holds the request up to 20 seconds unless released; an interrupt just ends the
                // wait.
                releaseSlowRequest.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        // Each exchange runs on its own pool thread, so a held /slow request does not block the
        // others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        releaseSlowRequest.countDown();
        server.stop(0);
    }

    private String httpCall(String header, String body) throws Exception {
        // A null body is passed as null, as the cancel command sends no body.
        return new String(client.httpCall(header, body == null ? null : body.getBytes()));
    }

    private String url(String path) {
        // Url values carry host, port and path with no scheme.
        return "127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void postAnswersStatusHeadersAndBody() throws Exception {
        String response = httpCall("Cmd=HttpPost\nRequestId=1\nUrl=" + url("/echo"), "hello");

        // The reply is the status line, CRLF-separated headers, a blank line, then the body.
        assertTrue(response, response.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(response, response.contains("\r\nX-served-by: test\r\n"));
        assertTrue(response, response.endsWith("\r\n\r\necho:hello"));

        // A body without a Content-Length is read to its end.
        response = httpCall("Cmd=HttpPost\nRequestId=3\nUrl=" + url("/chunked"), "hello");
        assertTrue(response, response.endsWith("\r\n\r\nin chunks"));
    }

    @Test
    public void cancelStopsAPostStillRunning() throws Exception {
        // The client posts from one thread and cancels from another.
        Future<String> post = Executors.newSingleThreadExecutor().submit(
                () -> httpCall("Cmd=HttpPost\nRequestId=7\nUrl=" + url("/slow"), "wait"));
        // Cancelling only after the server holds the request makes sure a post is still running.
        assertTrue(slowRequestArrived.await(20, TimeUnit.SECONDS));

        assertEquals("Status=OK", httpCall("Cmd=HttpCancel\nRequestId=7", null));
        // The cancelled post answers Status=Cancelled with a leading newline.
        assertEquals("\nStatus=Cancelled", post.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void postWithoutNetworkAnswersNoConnection() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The missing network is detected before any connection is made.
        assertEquals("Error=Network error, there is no Internet connection",
                httpCall("Cmd=HttpPost\nRequestId=2\nUrl=" + url("/echo"), "hello"));
    }
}
