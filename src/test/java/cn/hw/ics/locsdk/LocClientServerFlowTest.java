/*
 * Runs DefaultLocClient against the stub server and a throwaway HttpServer to check request
 * contents and failure reporting. The client, stub and results are fields so tearDown can stop
 * them after any test. LocHttpClient's settings are static, so the gate switch is reset there too.
 * The tests cover refresh marking and each failure code reaching onFailed, including the server id
 * being dropped after repeated connection failures. They also cover routing to a configured path,
 * signing over a changed path, and sending through a gateway.
 */
package cn.hw.ics.locsdk;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.LocStubServer;

import static cn.hw.ics.locsdk.StandInFlow.APP_KEY;
import static cn.hw.ics.locsdk.StandInFlow.APP_SECRET;
import static cn.hw.ics.locsdk.StandInFlow.URI;
import static cn.hw.ics.locsdk.StandInFlow.idleUntil;
import static cn.hw.ics.locsdk.StandInFlow.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 2 to 4: refresh, errors reaching onFailed, server address, signing and gateway. */
@RunWith(RobolectricTestRunner.class)
public class LocClientServerFlowTest {
    /**
     * Two access points on floor 1 and one on floor 2, as the stub's radio map places them.
     */
    private static final String FLOOR1_A = "02:00:00:00:01:01";
    private static final String FLOOR1_B = "02:00:00:00:01:02";
    private static final String FLOOR2_A = "02:00:00:00:02:01";

    private LocStubServer stub;
    private DefaultLocClient client;
    private final StandInFlow.Results results = new StandInFlow.Results();

    private DefaultLocClient startClient(Application app) {
        client = new DefaultLocClient(app, APP_KEY, APP_SECRET, 1, 2);
        client.setOnLocResultReceivedListener(results);
        client.start();
        return client;
    }

    @After
    public void tearDown() {
        if (client != null) {
            client.stop();
        }
        if (stub != null) {
            stub.stop();
        }
        // The gate flag is static and would otherwise carry into later tests.
        LocHttpClient.setIsGateEv(false);
    }

    private static JSONObject locInfo(LocStubServer.Request request) throws Exception {
        return new JSONObject(request.locInfo);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket closes when the try ends, so
        // nothing listens there afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    @Test
    public void refreshSendsARecentScanAtOnceElseTheNextScan() throws Exception {
        Application app = StandInFlow.app();
        stub = StandInFlow.startStandIn();
        startClient(app);

        // no scan yet: a new one is asked for, and the first batch with Wi-Fi goes as a refresh
        client.refresh();
        scan(app, FLOOR1_A, -60, FLOOR1_B, -60);
        idleUntil("the first request", 8000, () -> stub.getRequests().size() >= 1);
        assertEquals(1, locInfo(stub.getRequests().get(0)).getInt("isRefresh"));
        // the request after it is an ordinary one again
        idleUntil("a position", 8000, () -> !results.fixes.isEmpty());
        // Only the first request is a refresh; the flag falls back to 0 on the next one.
        assertEquals(0, locInfo(stub.getRequests().get(1)).getInt("isRefresh"));

        // a scan younger than 10 s goes at once, marked as a refresh
        int sent = stub.getRequests().size();
        client.refresh();
        // A second refresh with a scan younger than 10 s must produce a request within 1.5 s, with
        // no new scan.
        idleUntil("the refresh request", 1500, () -> stub.getRequests().size() > sent);
        JSONObject refresh = locInfo(stub.getRequests().get(sent));
        assertEquals(1, refresh.getInt("isRefresh"));
        JSONObject wifi = refresh.getJSONArray("fingerinfoAll").getJSONObject(0);
        assertEquals(23, wifi.getInt("rqtype"));
        // The request carries both floor-1 access points of the last scan.
        assertEquals(2, wifi.getJSONArray("wifilist").length());
    }

    @Test
    public void serverErrorsAndConnectionFailuresReachOnFailed() throws Exception {
        Application app = StandInFlow.app();
        stub = StandInFlow.startStandIn();
        startClient(app);
        scan(app, FLOOR1_A, -60, FLOOR1_B, -60);
        idleUntil("a position", 8000, () -> !results.fixes.isEmpty());
        // Records when the server id was first held; the connection-failure loop below waits
        // relative to this time.
        long serverIdTime = System.currentTimeMillis();
        assertEquals("S01", client.getServerId());

        // the server's own codes: a request signed with another secret
        LocHttpClient.setAppSecret("not-the-secret");
        // With a mismatched secret, the stub rejects the next scan's request.
        scan(app, FLOOR1_A, -62, FLOOR1_B, -58);
        idleUntil("a failure", 8000, () -> results.failures.size() >= 1);
        assertEquals("0xFFFF0001", results.failures.get(0));
        LocHttpClient.setAppSecret(APP_SECRET);

        // a server answering a code of another form (0101) or no result at all (0102)
        AtomicReference<String> answer = new AtomicReference<>();
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        odd.createContext("/", exchange -> {
            // NOW is replaced on every request with the current time, so each reply carries a
            // fresh timestamp.
            byte[] body = answer.get().replace("NOW", String.valueOf(System.currentTimeMillis()))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        odd.start();
        try {
            LocHttpClient.setBaseUrl("http://127.0.0.1:" + odd.getAddress().getPort());
            answer.set("{\"timestamp\":NOW,\"result\":{\"code\":\"500\",\"message\":\"busy\"}}");
            scan(app, FLOOR1_A, -61, FLOOR1_B, -59);
            idleUntil("a failure", 8000, () -> results.failures.size() >= 2);
            assertEquals("0xFFFF0101", results.failures.get(1));
            answer.set("{\"timestamp\":NOW}");
            scan(app, FLOOR1_A, -63, FLOOR1_B, -57);
            idleUntil("a failure", 8000, () -> results.failures.size() >= 3);
            assertEquals("0xFFFF0102", results.failures.get(2));
        } finally {
            odd.stop(0);
        }

        // a stopped server: 0xFFFF0000; the third in a row drops the server id (once it is
        // older than the 10 s during which a held id is kept)
        LocHttpClient.setBaseUrl(stub.getBaseUrl());
        // The base URL points back at the stub before the stub stops, so every request after this
        // fails to connect.
        stub.stop();
        int[] levels = {-64, -66, -68};
        for (int i = 0; i < 3; i++) {
            if (i == 2) {
                // Before the third failure, this sleeps until 10.5 s after the id was first held,
                // so the 10 s hold has passed when that failure counts.
                long wait = serverIdTime + 10500 - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
            assertEquals("S01", client.getServerId());
            scan(app, FLOOR1_A, levels[i], FLOOR1_B, -60);
            // Three failures are already recorded, so the connection failures are the 4th, 5th and
            // 6th.
            final int n = 4 + i;
            idleUntil("a connection failure", 8000, () -> results.failures.size() >= n);
            assertEquals("0xFFFF0000", results.failures.get(n - 1));
        }
        // After the third connection failure in a row, the held server id is cleared.
        assertEquals("", client.getServerId());

        // route info that isn't JSON: the caller's handler hears of it
        final List<Throwable> refused = new CopyOnWriteArrayList<>();
        // locate is called directly, bypassing the client. A non-JSON argument must come back
        // through onFailed rather than as a thrown exception, which would end the test.
        LocHttpClient.getInstance(APP_KEY, APP_SECRET).locate("user", "{}", "", new LocHttpResponseHandler() {
            @Override
            public void onSuccess(int code, String body) {
            }

            @Override
            public void onFailed(Throwable throwable) {
                refused.add(throwable);
            }
        });
        idleUntil("the refusal", 3000, () -> !refused.isEmpty());
    }

    @Test
    public void requestsGoToTheConfiguredServerSignedAndThroughTheGateway() throws Exception {
        Application app = StandInFlow.app();
        stub = StandInFlow.startStandIn();
        LocHttpClient http = LocHttpClient.getInstance(APP_KEY, APP_SECRET);
        // configIvas points the shared client at the stub with a custom path, which the first
        // request must use.
        http.configIvas(stub.getBaseUrl(), "/ivas/locate");
        // The key header sent follows setAppKey, even though the instance was created with
        // APP_KEY.
        LocHttpClient.setAppKey("key-4");
        startClient(app);
        scan(app, FLOOR1_A, -60, FLOOR1_B, -60);
        idleUntil("a position", 8000, () -> !results.fixes.isEmpty());
        LocStubServer.Request first = stub.getRequests().get(0);
        assertEquals("/ivas/locate", first.path);
        assertEquals("key-4", first.headers.get("key"));

        // setBaseUrl + setURI; the sign follows the new path, so the server still answers
        LocHttpClient.setBaseUrl(stub.getBaseUrl());
        LocHttpClient.setURI("/v2/locate");
        scan(app, FLOOR2_A, -60);
        // A floor-2 position shows that the stub accepted a request signed over the new path.
        idleUntil("a floor-2 position", 8000, () -> "2".equals(results.last().get("floor")));
        assertEquals("/v2/locate", stub.getRequests().get(stub.getRequests().size() - 1).path);

        // the gateway: the server address is left dead, requests go to the gate with its headers
        LocHttpClient.setBaseUrl("http://127.0.0.1:" + freePort());
        // The base address was set to a port with nothing listening, so a position can only come
        // through the gateway. The gate is given the path, its id and key (checked below as
        // headers), and a URL on the stub.
        http.configGate(URI, "gate-id", "gate-key", stub.getBaseUrl() + URI);
        http.openGate(true);
        scan(app, FLOOR1_A, -60, FLOOR1_B, -60);
        idleUntil("a floor-1 position", 8000, () -> "1".equals(results.last().get("floor")));
        LocStubServer.Request gated = stub.getRequests().get(stub.getRequests().size() - 1);
        assertEquals(URI, gated.path);
        assertEquals("gate-id", gated.headers.get("x-hw-id"));
        assertEquals("gate-key", gated.headers.get("x-hw-appkey"));
        // No step of the test, including the address switches, may have produced a failure.
        assertTrue(results.failures.isEmpty());
    }
}
