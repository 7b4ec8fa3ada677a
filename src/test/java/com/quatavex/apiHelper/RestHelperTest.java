package com.quatavex.apiHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatavex.TestSupport;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.DirectoryServer;

/** RestHelper through RestClient against a local server that its base URL reaches through the stand-in's proxy. */
@RunWith(RobolectricTestRunner.class)
public class RestHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DirectoryServer server;
    private volatile int status = 200;
    private volatile long delay;
    /** What the server received last: method, URI, content type, X-Token header and body. */
    private volatile String method, uri, contentType, token, body;
    private Integer code;
    private String message;
    private RestResponse response;
    private final RestHelper.RestHelperCallback callback = (requestId, errorMsg, restResponse) -> {
        code = requestId;
        message = errorMsg;
        response = restResponse;
    };

    @Before
    public void setUp() throws Exception {
        server = new DirectoryServer(0, exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            token = exchange.getRequestHeaders().getFirst("X-Token");
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] answer = ("answer to " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        TestSupport.proxyTo(server.port());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void awaitCallback() {
        TestSupport.waitFor(() -> code != null);
    }

    @Test
    public void getAndFormPostWithQueryAndHeaderAnswerOneWithTheBody() {
        new RestHelper().sendRequest("list", "list.php", callback);
        awaitCallback();
        assertEquals(1, (int) code);
        assertEquals("GET", method);
        assertEquals("answer to /list.php", response.getResString());

        code = null;
        HashMap<String, String> query = new HashMap<>();
        query.put("lang", "en");
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", "Asha K");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Token", "abc");
        new RestHelper().sendRequest("login", "login.php", query, params, headers, callback);
        awaitCallback();
        assertEquals(1, (int) code);
        assertEquals("POST", method);
        assertEquals("/login.php?lang=en&", uri);
        assertTrue(contentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("name=Asha+K", body);
        assertEquals("abc", token);
        assertEquals("answer to /login.php", response.getResString());
    }

    @Test
    public void jsonAndMultipartPostsSendTheirBodies() throws Exception {
        new RestHelper().sendRequest("save", "save.php", new JSONObject().put("id", 7), callback);
        awaitCallback();
        assertEquals(1, (int) code);
        assertTrue(contentType.startsWith("application/json"));
        assertEquals("{\"id\":7}", body);

        code = null;
        File document = folder.newFile("document.txt");
        Files.write(document.toPath(), "document bytes".getBytes(StandardCharsets.UTF_8));
        File photo = folder.newFile("photo.png");
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        HashMap<String, Object> params = new HashMap<>();
        params.put("title", "My photo");
        params.put("media", new ArrayList<>(Arrays.asList(photo.getPath())));
        HashMap<String, String> files = new HashMap<>();
        files.put("document", document.getPath());
        new RestHelper().sendRequest("upload.php", params, files, callback);
        awaitCallback();
        assertEquals(1, (int) code);
        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        assertTrue(body.contains("name=\"title\"\r\n\r\nMy photo\r\n"));
        assertTrue(body.contains("name=\"document\"; filename=\"document.txt\""));
        assertTrue(body.contains("document bytes"));
        assertTrue(body.contains("name=\"media\"; filename=\"photo.png\""));
        assertTrue(body.contains("\u0089PNG"));
        assertFalse(body.contains(photo.getPath()));
    }

    @Test
    public void serverErrorAnswersZeroOfflineThreeAndCancelTwo() {
        status = 500;
        new RestHelper().sendRequest("list", "list.php", callback);
        awaitCallback();
        assertEquals(0, (int) code);

        code = null;
        status = 200;
        delay = 1000;
        RestHelper helper = new RestHelper();
        helper.sendRequest("list", "list.php", callback);
        helper.cancelRequest();
        awaitCallback();
        assertEquals(2, (int) code);

        code = null;
        TestSupport.goOffline();
        new RestHelper().sendRequest("list", "list.php", callback);
        assertEquals(3, (int) code);
        assertEquals("No internet connection", message);
    }
}
