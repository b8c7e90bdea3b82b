/*
 * Sends one location request per locate call as a signed JSON POST and hands the outcome back on
 * the main thread. locate runs on the caller's thread only up to queuing the work. A pooled worker
 * then gzips and Base64-encodes the location text, attaches the parsed route JSON, signs the body
 * with getSign and posts it to the address from getFullUrl. Endpoint, credentials and gate
 * settings live in static fields, so every setter, config method and instance shares one
 * configuration, and they must be set before locate for a request to use them. Results travel as
 * message 101 (success) or 102 (failure) to a Handler bound to the main looper.
 */
package cn.hw.ics.locsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import cn.hw.ics.locsdk.util.CryptoUtil;
import cn.hw.ics.locsdk.util.IvasGateConfig;
import cn.hw.ics.locsdk.util.WriteLogUtil;
import cn.hw.ics.locsdk.util.ZipUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LocHttpClient implements IvasGateConfig {
    private static final String TAG = "LocHttpClient";
    /**
     * Lazily created shared instance; volatile so the double-checked lock in getInstance publishes
     * a fully built object.
     */
    private static volatile LocHttpClient locHttpClient;
    /**
     * Cached pool: each locate task runs on an idle or newly created thread, so concurrent
     * requests do not wait on each other.
     */
    private ExecutorService threadPool;

    /**
     * Told the send time of each request on the caller's thread, before the request is queued.
     */
    private UpdateSendTimeListener updateSendTimeListener;
    private int testCount;

    public void setUpdateSendTimeListener(UpdateSendTimeListener updateSendTimeListener) {
        this.updateSendTimeListener = updateSendTimeListener;
    }

    public interface UpdateSendTimeListener {
        void updateTime(long sendTime);
    }

    /**
     * Only the first call's key and secret reach the constructor; later calls return the existing
     * instance and ignore their arguments, though setAppKey and setAppSecret can still change the
     * shared values.
     */
    public static LocHttpClient getInstance(String appKey, String appSecret) {
        if (locHttpClient == null) {
            synchronized (LocHttpClient.class) {
                if (locHttpClient == null) {
                    locHttpClient = new LocHttpClient(appKey, appSecret);
                    locHttpClient.initThreadPool();
                }
            }
        }
        return locHttpClient;
    }

    /**
     * Writes the static key and secret, so a new instance replaces the credentials every other
     * instance signs with. Built this way, the pool stays null until initThreadPool or the first
     * locate creates it.
     */
    public LocHttpClient(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    public void initThreadPool() {
        threadPool = Executors.newCachedThreadPool();
    }

    /**
     * Returns at once; all network work and the parsing of routeInfo happen on a pool thread.
     * handler gets one onSuccess or onFailed on the main thread, and a failing close in the
     * finally block posts a further onFailed after that. A null handler means results are dropped.
     */
    void locate(final String userId, final String locInfo, final String routeInfo,
                final LocHttpResponseHandler handler) {
        Log.i("xxTest", "send: " + android.os.Process.myTid());
        // Posts code 10021 through AppMsgHandlerLoc on the calling thread before any request work.
        Message msg = new Message();
        msg.what = 10021;
        AppMsgHandlerLoc.sendMsg(msg);

        Log.d("postMsg","sendLocRequest");

        // A null or empty routeInfo is only logged here; the parse on the worker thread then
        // throws and the request ends as a failure.
        if (routeInfo == null || routeInfo.isEmpty()) {
            Log.d("routeInfo->>>>","routeInfo is null");
            WriteLogUtil.saveAcceptServerBody("LocHttpClient||locInfo: routeInfo is null");
        }

        // Taken on the caller's thread, so the listener sees the time the call was made, not when
        // the worker starts.
        final long sendTime = System.currentTimeMillis();
        if (updateSendTimeListener != null) {
            updateSendTimeListener.updateTime(sendTime);
        }
        // Bound to the main looper so callbacks run on the UI thread whichever thread called
        // locate or ran the worker.
        final Handler resHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 101:
                        if (handler != null) {
                            handler.onSuccess(msg.arg1, (String) msg.obj);
                        }
                        break;
                    case 102:
                        if (handler != null) {
                            handler.onFailed((Throwable) msg.obj);
                        }
                        break;
                    default:
                }
            }
        };
        // Covers instances made through the public constructor without initThreadPool.
        if (threadPool == null) {
            threadPool = Executors.newCachedThreadPool();
        }

        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                long locSendTime;
                JSONObject routeJson;
                try {
                    WriteLogUtil.saveAcceptServerBody("LocHttpClient||locInfo: " + locInfo);
                    Log.i("cclocifn", locInfo);
                    WriteLogUtil.saveAcceptServerBody("LocHttpClient||routeInfo: " + routeInfo);
                    // Start point for the delay logged together with the response body below.
                    locSendTime = System.currentTimeMillis();
                    routeJson = new JSONObject(routeInfo);
                    jsonObject.put("userid", userId);
                    // The location text is gzip-compressed as UTF-8 and then Base64-encoded
                    // without line breaks, so it travels as one JSON string.
                    jsonObject.put("locinfo", Base64.encodeToString(ZipUtils.gzipCompress(locInfo, "UTF-8"),
                            Base64.NO_WRAP));
                    jsonObject.put("routeinfo", routeJson);

                    if (routeInfo.isEmpty()) {
                        Log.d(TAG, routeInfo);
                    }

                } catch (JSONException | NullPointerException e) {
                    WriteLogUtil.saveLogToFile("LocHttpClient||exception1:" + e.getMessage() + ";" + e.getCause());
                    resHandler.obtainMessage(102, e).sendToTarget();
                    return;
                }
                Log.d(TAG, jsonObject.toString());
                // Computed from jsonObject.toString(), the same text written to the connection
                // below, so the object must not change between the two.
                String sign = getSign(jsonObject);
                Log.d(TAG, sign);
                HttpURLConnection conn = null;
                OutputStream out = null;
                InputStream in = null;
                OutputStreamWriter ow = null;
                try {
                    // A malformed address throws an IOException here and is reported through
                    // onFailed like any network error.
                    URL url = new URL(getFullUrl());
                    Log.d(TAG, "url: " + url);
                    WriteLogUtil.saveLogToFile("LocHttpClient|url:" + url);
                    SSLSocketFactory oldSocketFactory = null;
                    HostnameVerifier oldHostnameVerifier = null;
                    // For HTTPS the socket factory is replaced with one whose trust manager defers
                    // to the platform trust store, and host names are checked by the default
                    // verifier.
                    if (url.getProtocol().toLowerCase(Locale.ROOT).equals("https")) {
                        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                        oldSocketFactory = usePlatformTrust(https);
                        oldHostnameVerifier = https.getHostnameVerifier();
                        https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                        conn = https;
                    } else {
                        conn = (HttpURLConnection) url.openConnection();
                    }
                    // Connecting and each read both give up after 10 seconds, ending in the
                    // IOException branch as a failure.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("key", appKey);
                    Log.d(TAG, "appkey: " + appKey);
                    conn.setRequestProperty("sign", sign);

                    // In gate mode two extra headers are sent and getFullUrl returns the gate
                    // address; the sign is still built from URI.
                    if (isGateEv) {
                        conn.setRequestProperty("X-HW-ID", GATE_ID);
                        conn.setRequestProperty("X-HW-APPKEY", GATE_APPKEY);
                        Log.d(TAG, "isGateEv: " + GATE_ID + "  gate :" + GATE_APPKEY);
                    }

                    conn.connect();
                    out = conn.getOutputStream();
                    ow = new OutputStreamWriter(out);
                    // The writer uses the platform default charset for the JSON text.
                    ow.write(jsonObject.toString());
                    WriteLogUtil.saveAcceptServerBody(Log.VERBOSE, jsonObject.toString());
                    ow.flush();
                    in = conn.getInputStream();

                    if (in != null) {
                        Log.i("ccreceive", System.currentTimeMillis() + " receive");
                        // getResponseString also sets hasEnter, which decides the branch below.
                        String body = getResponseString(in);
                        // A body containing any newline is treated as a failure: it reaches
                        // onFailed as an IOException whose message is the whole body.
                        if (hasEnter) {
                            hasEnter = false;
                            WriteLogUtil.saveAcceptServerBody(1, TAG + "||" + "bodyhasEnter: " + body + " delay: " + (System.currentTimeMillis() - locSendTime));
                            Exception e = new IOException(body);
                            resHandler.obtainMessage(102, e).sendToTarget();
                        } else {
                            WriteLogUtil.saveAcceptServerBody(Log.VERBOSE, TAG + "||" + "body: " + body + " delay: " + (System.currentTimeMillis() - locSendTime));
                            // arg1 carries the HTTP status and arg2 the connect timeout (10000);
                            // the main-thread handler reads only arg1 and the body.
                            resHandler.obtainMessage(101, conn.getResponseCode(), conn.getConnectTimeout(), body).sendToTarget();
                        }
                    } else {
                        WriteLogUtil.saveAcceptServerBody(1, TAG + "||" + "body = Null");
                    }
                } catch (IOException e) {
                    WriteLogUtil.saveAcceptServerBody(1, TAG + "||" + "bodyerror: " + e.getMessage() + "; " + "loc "+locInfo);
                    resHandler.obtainMessage(102, e).sendToTarget();
                } finally {
                    try {
                        if (ow != null) {
                            ow.close();
                        }
                    } catch (IOException e) {
                        resHandler.obtainMessage(102, e).sendToTarget();
                        WriteLogUtil.saveLogToFile(TAG + "||" + "exception1:" + e.getMessage());
                    }
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        resHandler.obtainMessage(102, e).sendToTarget();
                        WriteLogUtil.saveLogToFile(TAG + "||" + "exception1:" + e.getMessage());
                    }
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        resHandler.obtainMessage(102, e).sendToTarget();
                        WriteLogUtil.saveLogToFile(TAG + "||" + "exception1:" + e.getMessage());
                    }
                    try {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        resHandler.obtainMessage(102, e).sendToTarget();
                        WriteLogUtil.saveLogToFile(TAG + "||" + "exception1:" + e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Set by getResponseString and read right after it within the same worker task; the field is
     * shared by all tasks of the instance.
     */
    private boolean hasEnter = false;

    /**
     * Reads one char at a time with the platform default charset until end of stream, noting any
     * '\n'. At most 1,000,000 chars are kept: a body of exactly 1,000,000 chars is returned, while
     * one more char throws "input too long".
     */
    private String getResponseString(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        hasEnter = false;
        int intC;
        StringBuilder sb = new StringBuilder();
        while ((intC = br.read()) != -1) {
            char c = (char) intC;
            if (c == '\n') {
                hasEnter = true;
            }
            if (sb.length() >= 1000000) {
                WriteLogUtil.saveAcceptServerBody("body is too long");
                throw new IOException("input too long");
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Joins secret, URI and body with no separators and returns CryptoUtil's SHA256 result in
     * upper case. With secret "s", URI "/loc" and body {"userid":"u"} the hashed text is
     * s/loc{"userid":"u"}.
     */
    private String getSign(JSONObject json) {
        StringBuilder builder = new StringBuilder();
        builder.append(appSecret);
        builder.append(URI);
        Log.d(TAG, "uri: "+URI);
        builder.append(json.toString());

        return CryptoUtil.SHA256(builder.toString()).toUpperCase();
    }

    /**
     * Static, so shared by all instances and by the signing of every request; empty until set.
     */
    private static String appKey = "";
    private static String appSecret = "";
    private static String URI = "";

    public static String getBaseUrl() {
        return BASE_URL;
    }

    public static void setBaseUrl(String baseUrl) {
        BASE_URL = baseUrl;
    }

    private static String BASE_URL = "";

    public static String getURI() {
        return URI;
    }

    /**
     * Changes the path used both in the direct address and in every later signature.
     */
    public static void setURI(String URI) {
        LocHttpClient.URI = URI;
    }

    public static void setAppKey(String appKey) {
        LocHttpClient.appKey = appKey;
    }

    public static void setAppSecret(String appSecret) {
        LocHttpClient.appSecret = appSecret;
    }

    /**
     * Used as the whole request address, but only while gate mode is on.
     */
    public static void setGateUrl(String gateUrl) {
        LocHttpClient.GATE_URL = gateUrl;
    }

    public static void setGateId(String gateId) {
        LocHttpClient.GATE_ID = gateId;
    }

    public static void setGateAppKey(String gateAppKey) {
        LocHttpClient.GATE_APPKEY = gateAppKey;
    }

    private static String GATE_URL = "";
    private static String GATE_ID = "";
    private static String GATE_APPKEY = "";

    public static void setIsGateEv(boolean isGateEv) {
        LocHttpClient.isGateEv = isGateEv;
    }

    private static boolean isGateEv = false;
    private static boolean isConnect = true;

    /**
     * Writes the static flag, so gate mode switches for every instance and all later requests.
     */
    @Override
    public void openGate(boolean openGate) {
        this.isGateEv = openGate;
    }

    /**
     * Sets the base address and path used when gate mode is off; the path also feeds every
     * signature.
     */
    @Override
    public void configIvas(String ivasUrl, String uri) {
        this.BASE_URL = ivasUrl;
        this.URI = uri;
        WriteLogUtil.saveBaowutong("configIvas: baseUrl"+ivasUrl+" apiUrl: "+uri);
    }

    /**
     * Sets the gate address used as-is when gate mode is on, plus the two gate header values; the
     * path it sets still feeds the signature.
     */
    @Override
    public void configGate(String uri, String gateId, String gateKey, String gateUrl) {
        this.URI = uri;
        this.GATE_APPKEY = gateKey;
        this.GATE_ID = gateId;
        this.GATE_URL = gateUrl;
    }

    /**
     * Gate mode returns GATE_URL alone; otherwise base and path are joined without a separator, so
     * base "B" and URI "/loc" give "B/loc" and any slash must come from one of them.
     */
    private static String getFullUrl() {
        if (isGateEv) {
            return GATE_URL;
        } else {
            return BASE_URL + URI;
        }
    }

    /**
     * Trust manager for server certificates that builds a default TrustManagerFactory on each
     * check and lets its first trust manager judge the chain; any setup error becomes a
     * CertificateException, failing the handshake.
     */
    private static final TrustManager[] platformTrustManagers = new TrustManager[]{
            new X509TrustManager() {

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // The platform's trusted certificates decide, as for any HTTPS connection.
                    try {
                        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        factory.init((KeyStore) null);
                        ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
                    } catch (GeneralSecurityException e) {
                        throw new CertificateException(e);
                    }
                }
            }};

    /**
     * Delegates to the default verifier on every call, so host checks follow that verifier.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Installs a TLS socket factory built on platformTrustManagers and returns the factory the
     * connection had before. If building the context fails, the stack trace is printed and the
     * connection keeps its earlier factory.
     */
    private static SSLSocketFactory usePlatformTrust(HttpsURLConnection connection) {
        SSLSocketFactory oldFactory = connection.getSSLSocketFactory();
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, platformTrustManagers, new SecureRandom());
            SSLSocketFactory newFactory = sc.getSocketFactory();
            connection.setSSLSocketFactory(newFactory);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oldFactory;
    }
}
