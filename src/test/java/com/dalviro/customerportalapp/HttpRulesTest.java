/*
 * Tests the app's HTTP layer directly, without screens, against two servers. One is a JDK
 * HttpServer on loopback that echoes each request's Content-Type, Cookie header and body, and
 * records each path it served. The other is the portal, reached through
 * CustomerPortalManager.buildURL. Error display is tested with hand-built HttpResponse objects and
 * read back from Robolectric's toast and dialog shadows. Host.install must run before any request
 * so http and https go through Android's OkHttp handlers, which accept the PATCH used here.
 */
package com.dalviro.customerportalapp;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.dalviro.customerportalapp.net.CustomerPortalManager;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.net.http.HttpStatus;
import com.dalviro.customerportalapp.net.http.request.FormUrlEncodedRequest;
import com.dalviro.customerportalapp.net.http.request.MultipartFormRequest;
import com.dalviro.customerportalapp.net.http.request.SimpleHttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Rules of HttpRequest.submit, the form requests' bodies and HttpResponse's error display. */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {

    /**
     * URLs use the literal loopback address, so requests stay on this machine and need no name
     * lookup.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    /** A plain local server that answers each request with what it received. */
    private HttpServer server;
    /**
     * Filled by answer on the server's thread and read after submit returns. JUnit makes a new
     * test instance per test, so each test starts with an empty list.
     */
    private final List<String> paths = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.install();
        // Port 0 lets the system choose a free port, read back in local through getAddress; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        paths.add(exchange.getRequestURI().getPath());
        // The echo is three lines: Content-Type, Cookie, then the raw body. A missing header
        // appears as the text null. Tests take index 1 for the cookie and read the body after the
        // second newline.
        String received = exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                + exchange.getRequestHeaders().getFirst("Cookie") + "\n"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        // /moved answers 303 with a cookie and a Location, so a test can check that the client
        // neither follows the redirect nor drops the cookie.
        if (exchange.getRequestURI().getPath().equals("/moved")) {
            exchange.getResponseHeaders().add("Set-Cookie", "SEEN=yes; Path=/");
            exchange.getResponseHeaders().add("Location", "/echo");
            status = 303;
        }
        byte[] out = received.getBytes(StandardCharsets.UTF_8);
        // The length passed is in bytes, not characters, so non-ASCII text such as "café" is
        // counted correctly.
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private URL local(String path) throws Exception {
        return new URL("http://" + LOOPBACK + ":" + server.getAddress().getPort() + path);
    }

    /**
     * Portal URLs come from the app's own base address, so these requests reach the same server
     * the screens use.
     */
    private static URL portal(String path) throws Exception {
        return CustomerPortalManager.getInstance().buildURL(path);
    }

    private static String body(HttpResponse response) {
        return new String(response.getResponseBody(), StandardCharsets.UTF_8);
    }

    /**
     * Failures become responses with no body and the exception's message as error text. Android's
     * connection connects only when the answer is read, so a name that doesn't resolve, a refused
     * port and a connect timeout all give 503; a failure while writing the request gives 400.
     */
    @Test
    public void failuresBecomeResponses() throws Exception {
        // .invalid is a reserved top-level domain that does not resolve, so the lookup fails when
        // the answer is read.
        HttpResponse unknown = new SimpleHttpRequest(HttpRequestMethod.GET, new URL("http://nowhere.invalid/x"), null).submit();
        assertFailure("503 Service Unavailable", "nowhere.invalid", unknown);

        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("email", Screens.SINGLE);
        HttpResponse refused = new FormUrlEncodedRequest(HttpRequestMethod.POST,
                new URL("http://" + LOOPBACK + ":" + closedPort + "/x"), form, null).submit();
        assertFailure("503 Service Unavailable", String.valueOf(closedPort), refused);

        // The null field makes writing the multipart body fail, which gives 400. An empty fragment
        // only requires some error text to be present.
        form.put("note", null);
        HttpResponse unwritable = new MultipartFormRequest(HttpRequestMethod.POST, local("/x"), form, null).submit();
        assertFailure("400 Bad Request", "", unwritable);

        // A server whose accept queue is full drops new connections, so connecting times out.
        List<Socket> queued = new ArrayList<>();
        // Backlog 1 and no accept call: once the queue is full, further connects are dropped and
        // time out after 300 ms. Fifty attempts is the cap before the test gives up. Each socket
        // is added before connect, so the finally block also closes the one that timed out.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), full.getLocalPort());
            try {
                while (queued.size() < 50) {
                    Socket socket = new Socket();
                    queued.add(socket);
                    socket.connect(address, 300);
                }
                fail("the accept queue never filled");
            } catch (SocketTimeoutException expected) {
                // full now
            }
            HttpResponse timedOut = new SimpleHttpRequest(HttpRequestMethod.GET,
                    new URL("http://" + LOOPBACK + ":" + full.getLocalPort() + "/x"), null).submit();
            // Only the presence of error text is checked, because the wording of the timeout
            // message is not fixed.
            assertFailure("503 Service Unavailable", "", timedOut);
        } finally {
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }

    /**
     * The error text is passed as the assertion message, so a failure shows the actual text.
     */
    private static void assertFailure(String status, String inMessage, HttpResponse response) {
        assertEquals(status, response.getResponseStatus().toString());
        assertNull(response.getResponseBody());
        assertTrue(response.getErrorText(), response.getErrorText() != null && response.getErrorText().contains(inMessage));
    }

    /**
     * Against the portal: a 2xx keeps its body, a 4xx its error text only, and the session cookie
     * is stored and sent back. A 3xx is handed back, not followed, and its cookie is kept.
     */
    @Test
    public void statusesBodiesAndCookies() throws Exception {
        // A private jar, separate from the manager's cookies, shows that submit sends and stores
        // cookies only through the jar it is given.
        CookieManager cookies = new CookieManager();
        Map<String, String> form = new LinkedHashMap<>();
        form.put("email", Screens.SINGLE);
        form.put("password", "wrong");
        HttpResponse refused = new FormUrlEncodedRequest(HttpRequestMethod.POST, portal("/api/login"), form, cookies).submit();
        // A wrong password gives 400 with no body. The error text is a JSON array whose first
        // object names the failing field in source.
        assertEquals(400, refused.getResponseStatus().getCode());
        assertNull(refused.getResponseBody());
        assertEquals("password", refused.getErrorsAsJsonArray().getJSONObject(0).getString("source"));

        form.put("password", Screens.PASSWORD);
        HttpResponse signedIn = new FormUrlEncodedRequest(HttpRequestMethod.POST, portal("/api/login"), form, cookies).submit();
        assertEquals(200, signedIn.getResponseStatus().getCode());
        assertNull(signedIn.getErrorText());
        assertEquals(Screens.SINGLE, signedIn.getBodyAsJsonObject().getString("email"));

        HttpResponse user = new SimpleHttpRequest(HttpRequestMethod.GET, portal("/api/user"), cookies).submit();
        assertEquals(Screens.SINGLE, user.getBodyAsJsonObject().getString("email"));
        // Without a jar, no session cookie is sent, so the same request is refused with 401.
        HttpResponse noJar = new SimpleHttpRequest(HttpRequestMethod.GET, portal("/api/user"), null).submit();
        assertEquals(401, noJar.getResponseStatus().getCode());

        CookieManager local = new CookieManager();
        HttpResponse moved = new SimpleHttpRequest(HttpRequestMethod.GET, local("/moved"), local).submit();
        assertEquals(303, moved.getResponseStatus().getCode());
        // The path list holds only /moved, which proves the Location pointing to /echo was not
        // requested.
        assertEquals(List.of("/moved"), paths);
        HttpResponse echo = new SimpleHttpRequest(HttpRequestMethod.GET, local("/echo"), local).submit();
        // Index 1 of the echo is the Cookie header: the jar kept SEEN=yes from the 303 and sends
        // it back.
        assertEquals("SEEN=yes", body(echo).split("\n")[1]);
    }

    /** Url-encoded fields (null ones left out) and multipart text and file parts reach the server as sent. */
    @Test
    public void formBodiesAsSent() throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("email", "a b@c.d");
        form.put("note", null);
        form.put("name", "Zoë");
        // PATCH goes through here only because Host installed Android's handlers.
        String[] urlEncoded = body(new FormUrlEncodedRequest(HttpRequestMethod.PATCH, local("/form"), form, null).submit()).split("\n");
        assertEquals("application/x-www-form-urlencoded", urlEncoded[0]);
        // Trace: the space becomes +, @ becomes %40, and ë is sent as its two UTF-8 bytes, each
        // percent-encoded. The null note is left out, and the field order follows the
        // LinkedHashMap.
        assertEquals("email=a+b%40c.d&name=Zo%C3%AB", urlEncoded[2]);

        File file = File.createTempFile("meter", ".txt");
        Files.write(file.toPath(), "reading 42".getBytes(StandardCharsets.UTF_8));
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("description", "Broken meter at the café");
        // The device's locale writes other digits; the part names keep the ones the server reads.
        Locale device = Locale.getDefault();
        // The finally block restores the previous default locale, so later tests in this JVM
        // format as before.
        Locale.setDefault(new Locale("ar", "EG"));
        String multipart;
        try {
            multipart = body(new MultipartFormRequest(HttpRequestMethod.POST, local("/upload"), fields, null, file).submit());
        } finally {
            Locale.setDefault(device);
        }
        // The boundary is cut from the echoed Content-Type line, which ends at the first newline;
        // 9 is the length of "boundary=".
        String boundary = multipart.substring(multipart.indexOf("boundary=") + 9, multipart.indexOf('\n'));
        // Text parts come first in map order, then the file part named file1 with the file's name
        // and contents. Each part ends in CRLF, and the closing boundary carries two trailing
        // dashes. The body is taken after the second newline, past the echoed header lines.
        assertEquals("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"description\"\r\n\r\nBroken meter at the café\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file1\";filename=\"" + file.getName() + "\"\r\n\r\nreading 42\r\n"
                + "--" + boundary + "--\r\n", multipart.substring(multipart.indexOf('\n', multipart.indexOf('\n') + 1) + 1));
        file.delete();

        // The portal reads a multipart form too.
        fields.clear();
        fields.put("email", Screens.SINGLE);
        fields.put("password", Screens.PASSWORD);
        // The portal accepts the multipart login form without any cookie jar and answers with the
        // signed-in user.
        HttpResponse signedIn = new MultipartFormRequest(HttpRequestMethod.POST, portal("/api/login"), fields, null).submit();
        assertEquals(Screens.SINGLE, signedIn.getBodyAsJsonObject().getString("email"));
    }

    /** Non-JSON error text: get* throws, opt* is empty; the toast picks message, status line or short raw text. */
    @Test
    public void errorToasts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HttpStatus badRequest = new HttpStatus(400, "Bad Request");
        // Both the body and the error text are HTML, so neither parses as JSON.
        HttpResponse html = new HttpResponse(badRequest, "<html>oops".getBytes(StandardCharsets.UTF_8), "<!DOCTYPE html><p>Error</p>");
        try {
            html.getErrorsAsJsonArray();
            fail("HTML is not a JSON array");
        } catch (JSONException expected) {
            // callers fall back on opt*
        }
        // The opt* accessors return empty containers of length 0 where get* throws.
        assertEquals(0, html.optErrorsAsJsonArray().length());
        assertEquals(0, html.optBodyAsJsonObject().length());
        assertEquals(0, html.optBodyAsJsonArray().length());

        // Trace of the toast rule through the cases below: HTML error text shows the status line,
        // and an array of objects shows the first message. An empty message with a null reason
        // shows only "409". An array of plain strings shows the status line. Short plain text such
        // as the 14-character "Account locked" is shown as is. The 64-character text falls back to
        // the status line.
        html.displayErrorAsToast(context);
        assertEquals("400 Bad Request", ShadowToast.getTextOfLatestToast());
        new HttpResponse(badRequest, null,
                "[{\"source\":\"a\",\"message\":\"First\"},{\"source\":\"b\",\"message\":\"Second\"}]").displayErrorAsToast(context);
        assertEquals("First", ShadowToast.getTextOfLatestToast());
        new HttpResponse(new HttpStatus(409, null), null, "[{\"source\":\"a\",\"message\":\"\"}]").displayErrorAsToast(context);
        assertEquals("409", ShadowToast.getTextOfLatestToast());
        new HttpResponse(badRequest, null, "[\"Card declined\"]").displayErrorAsToast(context);
        assertEquals("400 Bad Request", ShadowToast.getTextOfLatestToast());
        new HttpResponse(badRequest, null, "Account locked").displayErrorAsToast(context);
        assertEquals("Account locked", ShadowToast.getTextOfLatestToast());
        new HttpResponse(badRequest, null, "x".repeat(64)).displayErrorAsToast(context);
        assertEquals("400 Bad Request", ShadowToast.getTextOfLatestToast());
    }

    /** The dialog shows one line per error object, the status line for a null message, else the raw text rule. */
    @Test
    public void errorDialogLines() {
        // The dialog is built from a context wrapped in AppTheme rather than the bare application,
        // so it inflates with the app's theme.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        new HttpResponse(new HttpStatus(400, "Bad Request"), null,
                "[{\"message\":\"Name missing\"},\"skipped\",{\"message\":null},{\"message\":\"Phone invalid\"}]")
                .displayErrorsAsDialog(context, R.string.error_updating_profile);
        // Trace: "Name missing" gives a line, the bare string "skipped" gives none, the null
        // message gives the status line, and "Phone invalid" gives a line. Every line, including
        // the last, ends in a newline.
        assertEquals("Name missing\n400 Bad Request\nPhone invalid\n", dialogMessage());

        new HttpResponse(new HttpStatus(500, "Internal Server Error"), null, "<html><body>trace</body></html>")
                .displayErrorsAsDialog(context, R.string.error_generic);
        // Text that is not a JSON array falls to the raw-text rule; HTML gives only the status
        // line, with no trailing newline.
        assertEquals("500 Internal Server Error", dialogMessage());
    }

    private static String dialogMessage() {
        // getLatestDialog returns the last dialog shown, and android.R.id.message is the standard
        // alert dialog's message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
