/*
 * Tests that run HttpTask against a JDK HttpServer on the loopback address and check what result
 * each kind of reply produces. Before each test the server starts with three handlers: a good
 * reply, XML without a result, and a 500 error. Error message codes 1 and 2 are also set, so
 * failure descriptions can be compared with fixed text. send() builds an EchoData request and
 * starts it through HttpTask.start2. Its notifier puts whatever arrives into the results queue,
 * and send() waits up to 20 seconds for it. The /ok handler runs on the server's thread and passes
 * the posted body back through the bodies queue.
 */
package com.calrovio.epub.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.data.EchoData;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The network layer against a server on this machine: a reply becomes the request class's
 * result, and a failed request becomes the error result that HttpTask builds.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

    private HttpServer server;
    private String baseUrl;
    /**
     * Both queues are bounded at 4 and add() throws when full. Every send() takes its own result
     * out again, and only /ok adds a body, so neither queue fills.
     */
    private final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            // The body is queued before the reply, so it is already there when the test polls it
            // after the result.
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The reply starts with a byte-order mark. A "Y" result from it shows that HttpTask's
            // parsing accepts the mark.
            reply(exchange, 200, "\uFEFF<?xml version=\"1.0\" encoding=\"utf-8\"?><reply><code>Y</code><desc>done</desc></reply>");
        });
        // This is well-formed XML but has no code or desc element, which leads to the fallback
        // receive error.
        server.createContext("/other", exchange -> reply(exchange, 200, "<?xml version=\"1.0\"?><other/>"));
        server.createContext("/broken", exchange -> reply(exchange, 500, "boom"));
        server.start();
        // The URL is built from the port actually bound, because the server was created with port
        // 0.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // These texts are what the failure tests expect: code 2 for the 500 reply and code 1 for a
        // refused connection.
        ErrorMessages.setMessage(1, "network down");
        ErrorMessages.setMessage(2, "bad status");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The body is sent with its exact byte length. Closing the stream in try-with-resources
        // completes the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private EchoData send(String url) throws Exception {
        EchoData request = new EchoData();
        // The space and the ampersand check form encoding: the expected body has "+" and "%26".
        request.value = "a b&c";
        request.osType = "android";
        request.language = "en";
        HttpTask.start2(RuntimeEnvironment.getApplication(), DefaultResultProvider.class,
                new FeedNotifier() {
                    public void onStart() { }
                    // A RequestException reaching onError would fail the instanceof check below.
                    // The error tests pass, so HttpTask delivers failures as an EchoData through
                    // onResult.
                    public void onResult(ApiCall apiCall) { results.add(apiCall); }
                    public void onError(RequestException e) { results.add(e); }
                    public void onData(String u) { }
                    public void onFinish() { }
                    public void onUrl(String u) { }
                    public void onCancel() { }
                    public void onEnd() { }
                }, url, request, "UTF-8", "post", null);
        // poll() returns null when it times out, so a missing callback shows up as "no result:
        // null".
        Object result = results.poll(20, TimeUnit.SECONDS);
        assertTrue("no result: " + result, result instanceof EchoData);
        return (EchoData) result;
    }

    @Test
    public void replyBecomesTheResultOfTheRequestClass() throws Exception {
        EchoData result = send(baseUrl + "/ok");
        assertEquals("Y", result.getResultCode());
        assertEquals("done", result.getResultDesc());
        // The fields are posted as q, os_type and lang, in that order, and URL-encoded in UTF-8.
        assertEquals("q=a+b%26c&os_type=android&lang=en", bodies.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void replyWithoutAResultFallsBackToTheReceiveError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EchoData result = send(baseUrl + "/other");
        assertEquals("N", result.getResultCode());
        // The description is the receive-error string from resources with "(001)" added.
        assertEquals(context.getString(R.string.network_error_receive) + "(001)", result.getResultDesc());
    }

    @Test
    public void failedRequestsBecomeTheErrorResult() throws Exception {
        EchoData status = send(baseUrl + "/broken");
        assertEquals("N", status.getResultCode());
        assertEquals("bad status", status.getResultDesc());

        // The port is bound and then freed when the try block closes. Nothing in the test listens
        // there, so the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        EchoData refused = send("http://127.0.0.1:" + closedPort + "/ok");
        assertEquals("N", refused.getResultCode());
        assertEquals("network down", refused.getResultDesc());
    }

    @Test
    public void errorRepliesLeaveRoomForLaterRequests() throws Exception {
        // Five failures in a row, then a good request. A failed request must not hold anything
        // that blocks the next one.
        for (int i = 0; i < 5; i++) {
            assertEquals("bad status", send(baseUrl + "/broken").getResultDesc());
        }
        assertEquals("Y", send(baseUrl + "/ok").getResultCode());
    }
}
