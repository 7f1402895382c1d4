package jp.co.sellerex.camerakit;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.net.ConnectivityManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.co.sellerex.camerakit.internal.OLYCameraImage;
import jp.co.sellerex.camerakit.internal.OLYCameraXmlParser;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Numbers and dates sent to the camera are formatted with Locale.US; the lint warning for the log
 * and message texts that use the default locale is suppressed here.
 */
@SuppressLint("DefaultLocale")
public class OLYCameraCgiCommand implements OLYCameraCommand {
    /**
     * Computed once at construction from the inherited Object.toString, which gives the class name
     * plus the identity hash code; it is passed to the log call in close.
     */
    private final String TAG = toString();

    // region 定数値・公開型の定義

    public static final float CommandGetResizeImgResize1024 = 1024.0f;
    public static final float CommandGetResizeImgResize1600 = 1600.0f;
    public static final float CommandGetResizeImgResize1920 = 1920.0f;
    public static final float CommandGetResizeImgResize2048 = 2048.0f;

    /**
     * Plain text values for the drive mode; camera properties travel as strings through getCamprop
     * and setCamprop, so these compare with String.equals against what those methods return.
     */
    public static final String CampropDrivemodeNormal = "DRIVE_NORMAL";
    public static final String CampropDrivemodeContinuous = "DRIVE_CONTINUE";

    /**
     * Key names for entries in maps built from camera XML replies; lookups on them are exact,
     * case-sensitive string matches.
     */
    public static final String CommandResultCardstatusKey = "cardstatus";
    public static final String CommandResultLensmountstatusKey = "lensmountstatus";
    public static final String CommandResultImagingstateKey = "imagingstate";
    public static final String CommandResultFocallengthKey = "focallength";
    public static final String CommandResultWidefocallengthKey = "widefocallength";
    public static final String CommandResultTelefocallengthKey = "telefocallength";
    public static final String CommandResultElectriczoomKey = "electriczoom";
    public static final String CommandResultMacrosettingKey = "macrosetting";
    public static final String CommandResultCardremainbyteKey = "cardremainbyte";
    public static final String CommandResultCardremainnumKey = "cardremainnum";
    public static final String CommandResultCardremainsecKey = "cardremainsec";

    /**
     * Possible text values under the imagingstate key, compared as plain strings.
     */
    public static final String CommandResultImagingstateNormal = "normal";
    public static final String CommandResultImagingstateHightemp = "hightemp";
    public static final String CommandResultAffocusKey = "affocus";
    public static final String CommandResultAfframepointKey = "afframepoint";
    public static final String CommandResultAfframesizeKey = "afframesize";
    public static final String CommandResultAfframerectKey = "_afframerect";
    public static final String CommandResultTakeKey = "take";

    /**
     * Result strings: take and affocus both report ok or ng, and affocus can also report none, so
     * success is tested by comparing text with the matching constant rather than as a boolean.
     */
    public static final String CommandResultTakeSucceed = "ok";
    public static final String CommandResultTakeFailed = "ng";
    public static final String CommandResultAffocusSucceed = "ok";
    public static final String CommandResultAffocusFailed = "ng";
    public static final String CommandResultAffocusNocontrol = "none";
    public static final String CommandResultWritebackMaxdatasizeKey = "maxdatasize";
    public static final String CommandResultWritebackMaxresolutionKey = "maxresolution";

    // endregion

    // region フィールド・プロパティ

    /**
     * CGI-SCHEME部分。
     */
    private static final String DEFAULT_CGI_SCHEME = "http";
    /**
     * Defaults copied into the instance fields by the constructor; host and port can be changed
     * through the setters before open, which validates them.
     */
    private static final String DEFAULT_CGI_HOST = "192.168.0.10";
    private static final int DEFAULT_CGI_PORT = 80;
    /**
     * 10 000 ms, applied in open as the client-wide connect and socket timeout; every request then
     * overrides both with its own timeOut argument converted to milliseconds.
     */
    private static final int DEFAULT_REQUEST_TIMEOUT_MILLIS = 10 * 1000;

    /**
     * HTTPリクエストヘッダー部分のHost部分。
     */
    private static final String DEFAULT_REQUEST_HTTP_HOST = DEFAULT_CGI_HOST;

    /**
     * HTTPリクエストヘッダー部分のUser-Agent部分。
     */
    private static final String DEFAULT_REQUEST_HTTP_USER_AGENT = "OlympusCameraKit";

    /**
     * Assigned only in the constructor, so every CGI URL uses the http scheme.
     */
    private String mCgiScheme;

    /**
     * The host is used in two ways: open folds it into the CGI URL prefix, while
     * executeFastTransferRequest reads it on every call. A change made while open therefore
     * reaches Fast Transfer at once, but reaches CGI commands only after close and open.
     */
    public String getCgiHost() {
        return mCgiHost;
    }

    public void setCgiHost(String cgiHost) {
        mCgiHost = cgiHost;
    }

    /**
     * Port for CGI requests only; open requires 1 to 65535 and leaves it out of the URL when it
     * equals 80. Fast Transfer always connects to port 65100 instead.
     */
    public int getCgiPort() {
        return mCgiPort;
    }

    public void setCgiPort(int cgiPort) {
        mCgiPort = cgiPort;
    }

    /**
     * Value of the Host header; executeGetRequest and executePostRequest read it per request, so a
     * change applies to the next command without reopening. open rejects null or empty values.
     */
    public String getRequestHttpHost() {
        return mRequestHttpHost;
    }

    public void setRequestHttpHost(String requestHttpHost) {
        mRequestHttpHost = requestHttpHost;
    }

    /**
     * The User-Agent is copied into the HTTP client parameters by open, so a later change has no
     * effect until close and open run again.
     */
    public String getRequestHttpUserAgent() {
        return mRequestHttpUserAgent;
    }

    public void setRequestHttpUserAgent(String requestHttpUserAgent) {
        mRequestHttpUserAgent = requestHttpUserAgent;
    }

    private String mCgiHost;
    private int mCgiPort;
    /**
     * Built by open and cleared by close; checkNetworkReachability throws while it is null, so
     * this field is what tells every command whether the instance is open.
     */
    private String mCgiUrlPrefix;

    private String mRequestHttpHost;
    private String mRequestHttpUserAgent;

    /**
     * True from a successful open until close, because only open assigns the client and close sets
     * it back to null.
     */
    @Override
    public boolean isOpening() {
        return mHttpClient != null;
    }

    /**
     * Created by open with HTTP/1.1, the configured User-Agent and 10 s defaults;
     * executeHttpRequest sends every CGI request through it.
     */
    private DefaultHttpClient mHttpClient = null;

    /**
     * HTTP接続処理を実際に実行するExecutorクラスのインスタンス。
     */
    private ExecutorService mHttpExecutor;

    // endregion


    // region CGI共通 初期化メソッドの定義

    public OLYCameraCgiCommand() {
        // Only stores defaults; nothing touches the network or allocates the client and executor
        // until open.
        mCgiScheme = DEFAULT_CGI_SCHEME;
        mCgiHost = DEFAULT_CGI_HOST;
        mCgiPort = DEFAULT_CGI_PORT;
        mCgiUrlPrefix = null; // null is invalid value.

        mRequestHttpHost = DEFAULT_REQUEST_HTTP_HOST;
        mRequestHttpUserAgent = DEFAULT_REQUEST_HTTP_USER_AGENT;
    }

    /*
     * (非 Javadoc)
     * HTTP接続プリミティブに必要な初期化処理を行います。
     */
    public void open() throws OLYCameraCommandException {
        // A second open returns early without validating or rebuilding anything, so host or port
        // changes made since the first open are ignored until close runs.
        if (mHttpClient != null) {
            OLYCameraLog.d("already opened.");
            return; // Already opened.
        }

        // All four checks run before any field changes, so a rejected open leaves the instance
        // closed and ready for another open once the setting is corrected.
        if (mCgiHost == null || mCgiHost.length() < 1) {
            OLYCameraLog.d("Invalid CGI host name.");
            throw new OLYCameraCommandException("Invalid CGI host name.");
        }

        // The port must fit the TCP range; 0, negative values and anything above 65535 are
        // rejected.
        if (mCgiPort < 1 || mCgiPort > 65535) {
            OLYCameraLog.d("Invalid CGI port number.");
            throw new OLYCameraCommandException("Invalid CGI port number.");
        }

        if (mRequestHttpHost == null || mRequestHttpHost.length() < 1) {
            OLYCameraLog.d("Invalid HTTP-Host for CGI.");
            throw new OLYCameraCommandException("Invalid HTTP-Host for CGI.");
        }

        if (mRequestHttpUserAgent == null || mRequestHttpUserAgent.length() < 1) {
            OLYCameraLog.d("Invalid User-Agent for CGI.");
            throw new OLYCameraCommandException("Invalid User-Agent for CGI.");
        }

        // CGI用のURLを生成します。
        mCgiUrlPrefix = mCgiScheme + "://" + mCgiHost;
        if (mCgiPort != DEFAULT_CGI_PORT) {
            mCgiUrlPrefix += ":" + mCgiPort;
        }

        // HTTPクライアントのパラメータを設定します。
        mHttpClient = new DefaultHttpClient();

        // Parameters set on this shared object apply to every request the client sends, unless the
        // request sets its own.
        HttpParams params = mHttpClient.getParams();

        // Forces HTTP/1.1 and the configured User-Agent on all requests; the Host header is
        // instead set on each request.
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        params.setParameter(CoreProtocolPNames.USER_AGENT, mRequestHttpUserAgent);

        // Both timeouts are 10 000 ms here, but executeGetRequest and executePostRequest put
        // timeOut times 1000 on each request, and that value applies to that request. The
        // one-thread executor created next is what serializes requests, body downloads and Fast
        // Transfer sockets.
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_REQUEST_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_REQUEST_TIMEOUT_MILLIS);

        // HTTP接続用のスレッド実行サービスを初期化します。
        mHttpExecutor = Executors.newFixedThreadPool(1);
    }

    /*
     * (非 Javadoc)
     * HTTP接続プリミティブに必要な終了処理を行います。
     */
    @Override
    public boolean close() {
        // close can be called any number of times and returns true whether or not anything was
        // open.
        if (mHttpClient == null) {
            OLYCameraLog.d(TAG, "already closed.");
            return true; // Already closed.
        }

        // Clearing the prefix first makes any command that starts from now on fail in
        // checkNetworkReachability before it reaches the executor.
        mCgiUrlPrefix = null;

        // shutdown lets an already queued task finish but refuses new ones. A request submitted
        // after this point gets RejectedExecutionException, which executeHttpUriRequest wraps; a
        // request that reads the field as null gets NullResponse instead.
        mHttpExecutor.shutdown();
        mHttpExecutor = null;

        // Releases the connections held by the client; the field is cleared last, so isOpening
        // stays true until teardown is complete.
        mHttpClient.getConnectionManager().shutdown();
        mHttpClient = null;

        return true;
    }

    /**
     * Runs close when the collector reclaims an instance that was never closed, releasing its
     * executor thread; collection timing is not guaranteed, so only an explicit close frees these
     * resources promptly.
     */
    @Override
    protected void finalize() {
        close();

        try {
            // Any Throwable from the superclass finalizer is printed and swallowed so it cannot
            // escape into the collector.
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Guard at the top of every command. The first test fails before open or after close, because
     * the prefix is null then; the second passes TYPE_WIFI to
     * ConnectivityManager.isNetworkTypeValid and throws when that returns false.
     */
    private void checkNetworkReachability() throws OLYCameraCommandException {
        if (mCgiUrlPrefix == null) {
            String error = "send error: error=";
            OLYCameraLog.d(error);
            throw new OLYCameraCommandException(error);
        }

        if (!ConnectivityManager.isNetworkTypeValid(ConnectivityManager.TYPE_WIFI)) {
            String error = "send error: error=Could not use a network or a camera is unreachable.";
            OLYCameraLog.d(error);
            throw new OLYCameraCommandException(error);
        }
    }

    // endregion

    // region OLYCameraCommandインターフェースの実処理メソッドの定義

    @Override
    public OLYCameraImage getDcfFile(final String path, boolean useFastTransfer, double timeOut, final OLYCameraCommandProgressListener listener) throws OLYCameraCommandException {
        // Downloads a whole file in one of two ways: through Fast Transfer, with path sent
        // unchanged as the parameter, or through a plain GET of the path itself under the CGI
        // prefix. Both ways can report progress and accept cancellation through the listener, and
        // both end in the same empty-data check.
        checkNetworkReachability();

        FastTransferResponse fastTransferResponse;
        CgiCommandResponse cgiCommandResponse;

        byte[] data;

        // The caller picks the transport; nothing here falls back from one to the other when a
        // transfer fails.
        if (useFastTransfer) {
            // FastTransfer GetDcfFileコマンドを実行します。
            if (listener != null) {
                // Adapter that turns the raw byte counts of a Fast Transfer event into a 0..1
                // ratio and passes cancellation back to the socket loop.
                fastTransferResponse = executeFastTransferRequest(FastTransferRequestCode.GetDcfimg, path, timeOut, new CommandProgressListener() {
                    @Override
                    public void onProgress(CommandProgressEvent event) {
                        // Fast Transfer first reports (0, 0) right after connecting, and this test
                        // turns that into ratio 0 instead of dividing by zero; later, 512 of 2048
                        // bytes gives 0.25.
                        float progressRatio = event.getTotal() != 0 ? (float) ((double) event.getProcessed() / event.getTotal()) : 0;
                        OLYCameraCommandProgressEvent progressEvent = new OLYCameraCommandProgressEvent(progressRatio, true);
                        listener.onProgress(progressEvent);
                        // Cancelling the outer event marks the inner one, which the transfer loop
                        // checks right after this callback returns and then aborts with an
                        // exception.
                        if (progressEvent.isCancellationRequested()) {
                            event.requestCancellation();
                        }
                    }
                });
            } else {
                fastTransferResponse = executeFastTransferRequest(FastTransferRequestCode.GetDcfimg, path, timeOut, null);
            }

            // FastTransferResponse.execute throws on connection, header and body failures; on a
            // normal return the status is the header status, which was already required to be
            // SC_SUCCESS.
            if (fastTransferResponse.getStatusCode() != FastTransferResponse.SC_SUCCESS) {
                OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
                OLYCameraLog.d(cameraException.getMessage());
                throw cameraException;
            }

            // The buffer holds exactly the body bytes counted by the response header, without the
            // 16 header bytes.
            data = fastTransferResponse.getContent();
        } else {
            // HTTP Get GetDcfFileコマンドを実行します。
            String realCommand = path.startsWith("/") ? path.substring(1) : path;
            // The GET path is appended after the prefix and a slash, so a leading slash is dropped
            // first: /DCIM/100/P1.JPG becomes DCIM/100/P1.JPG, and the URL has a single slash
            // between host and path.
            cgiCommandResponse = executeGetRequest(realCommand, timeOut);
            // HTTP_OK is 200; any other status becomes an exception whose message comes from
            // getStatusCodeErrorMessage, which can add a camera error code for status 520.
            if (cgiCommandResponse.getStatusCode() != HttpsURLConnection.HTTP_OK) {
                OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
                OLYCameraLog.d(cameraException.getMessage());
                throw cameraException;
            }

            // The content type is only logged here; unlike most commands, this download accepts
            // any type.
            OLYCameraLog.d(String.format("The downloaded content type is %s", cgiCommandResponse.getContentType()));
            if (listener != null) {
                // getContent runs the read on the executor thread and blocks this thread until the
                // whole body is buffered in memory.
                data = cgiCommandResponse.getContent(new CommandProgressListener() {
                    @Override
                    public void onProgress(CommandProgressEvent event) {
                        // The GET total is the declared Content-Length, which is negative when the
                        // server gives none; the positive-only test then keeps the ratio at 0
                        // instead of producing a negative value.
                        float progressRatio = event.getTotal() > 0 ? (float) ((double) event.getProcessed() / event.getTotal()) : 0;
                        OLYCameraCommandProgressEvent progressEvent = new OLYCameraCommandProgressEvent(progressRatio, true);
                        listener.onProgress(progressEvent);
                        if (progressEvent.isCancellationRequested()) {
                            event.requestCancellation();
                        }
                    }
                });
            } else {
                data = cgiCommandResponse.getContent();
            }
        }

        // Applies to both transports: a null or zero-length body is treated as a broken reply
        // rather than as an empty file.
        if (data == null || data.length == 0) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // The image wraps the whole buffer from offset 0.
        return new OLYCameraImage(data, 0, data.length);
    }

    /**
     * Reads the camera's connection mode. The reply must be status 200 with content type exactly
     * text/xml, and the connectmode entry of the parsed dictionary is returned as a string.
     */
    @Override
    public String getConnectmode(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String CommandResultConnectModeKey = "connectmode";
        final String cgiCommand = "get_connectmode.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";

        // CGI:get_connectmode.cgi を実行します。
        CgiCommandResponse cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        // The comparison is exact String.equals, so a reply typed as text/xml with a charset
        // parameter appended fails this check.
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 戻り値を解析します。ここでは connectmode を取り出すだけです。

        String connectModeValue = null;

        // The body is fetched only after both checks pass; dictionaryWithData may return null,
        // which falls through to the null check below.
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlDictionary = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());

        if (xmlDictionary != null) {
            // The cast assumes the entry is text; a nested element under this key would throw
            // ClassCastException instead of the command exception.
            connectModeValue = (String) xmlDictionary.get(CommandResultConnectModeKey);
        }

        // Null covers both an unparsable body and a missing key, and both get the same generic
        // message.
        if (connectModeValue == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return connectModeValue;
    }

    /**
     * Shared body of the mode switches that take only a mode name; switchCammodeRec repeats this
     * flow with an extra lvqty parameter. The mode text goes into the URL exactly as given.
     */
    protected String switchCammode(String mode, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String CommandResultResultKey = "result";
        final String cgiCommand = "switch_cameramode.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:switch_cameramode.cgi を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("mode", mode);
        // Produces switch_cameramode.cgi?mode=<mode> under the URL prefix.
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 戻り値を解析します。ここでは result を取り出すだけです。

        String resultValue = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlDictionary = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());

        if (xmlDictionary != null) {
            // Only the result entry is returned; its text, ok or otherwise, is handed back
            // unchanged.
            resultValue = (String) xmlDictionary.get(CommandResultResultKey);
        }

        if (resultValue == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return resultValue;
    }

    /**
     * The mode switches without extra parameters all route through switchCammode, so they share
     * its status, type and parse checks and return its result text.
     */
    @Override
    public String switchCammodePlay(double timeOut) throws OLYCameraCommandException {
        // CGI:switch_cameramode.cgi?mode=play を実行します。
        return switchCammode("play", timeOut);
    }

    /**
     * Switches to recording mode and sets a live view size in the same call; the reply is parsed
     * exactly as in switchCammode.
     */
    @Override
    public String switchCammodeRec(OLYCameraCommandLiveViewQuality lvQuality, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String CommandResultResultKey = "result";
        final String cgiCommand = "switch_cameramode.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:switch_cameramode.cgi?mode=rec&lvqty を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("mode", "rec");
        // Width and height are zero-padded to four digits each: a 640 by 480 quality becomes
        // lvqty=0640x0480, so parameters come out in the order mode, lvqty.
        cgiParameters.put("lvqty", String.format(Locale.US, "%04dx%04d", lvQuality.getWidth(), lvQuality.getHeight()));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 戻り値を解析します。ここでは result を取り出すだけです。

        String resultValue = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlDictionary = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());

        if (xmlDictionary != null) {
            resultValue = (String) xmlDictionary.get(CommandResultResultKey);
        }

        if (resultValue == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return resultValue;
    }

    @Override
    public String switchCammodeStandalone(double timeOut) throws OLYCameraCommandException {
        // CGI:switch_cameramode.cgi?mode=standalone を実行します。
        return switchCammode("standalone", timeOut);
    }

    @Override
    public String switchCammodeMaintenance(double timeOut) throws OLYCameraCommandException {
        // CGI:switch_cameramode.cgi?mode=maintenance を実行します。
        return switchCammode("maintenance", timeOut);
    }

    @Override
    public String switchCammodePlaymaintenance(double timeOut) throws OLYCameraCommandException {
        OLYCameraLog.d("");
        return switchCammode("playmaintenance", timeOut);
    }

    /**
     * Asks the camera to power off. Success is status 202 rather than 200, no body is read, and
     * the closing log line is informational only.
     */
    @Override
    public void execPwoff(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_pwoff.cgi";
        CgiCommandResponse cgiCommandResponse;
        // 202 is the only accepted status; a 200 reply would be reported as an error.
        final int expectedStatusCode = 202;

        // CGIを実行して無線接続を遮断します。
        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        OLYCameraLog.d("Make sure that Wi-Fi disconnected.");
    }

    /**
     * Fetches a resized copy of a file over Fast Transfer only; unlike getDcfFile there is no HTTP
     * path here.
     */
    @Override
    public OLYCameraImage getResizeimg(String path, float size, double timeOut, final OLYCameraCommandProgressListener listener) throws OLYCameraCommandException {
        OLYCameraLog.d("path=%s, size=%f", path, size);
        checkNetworkReachability();

        // FastTransfer GetResizeImgコマンドを実行します。
        FastTransferResponse fastTransferResponse;

        // Locale.US keeps the digits and separator fixed; path /DCIM/100/P1.JPG with size 1600.0f
        // gives DIR=/DCIM/100/P1.JPG&size=1600.
        final String parameter = String.format(Locale.US, "DIR=%s&size=%1.0f", path, size);

        if (listener != null) {
            // Same adapter as in getDcfFile: processed over total, with the initial (0, 0) event
            // giving 0.
            fastTransferResponse = executeFastTransferRequest(FastTransferRequestCode.GetResizeimg, parameter
                    , timeOut, new CommandProgressListener() {

                @Override
                public void onProgress(CommandProgressEvent event) {
                    float progressRatio = event.getTotal() != 0 ? (float) ((double) event.getProcessed() / event.getTotal()) : 0;
                    OLYCameraCommandProgressEvent progressEvent = new OLYCameraCommandProgressEvent(progressRatio, true);
                    listener.onProgress(progressEvent);
                    if (progressEvent.isCancellationRequested()) {
                        event.requestCancellation();
                    }
                }
            });
        } else {
            fastTransferResponse = executeFastTransferRequest(FastTransferRequestCode.GetResizeimg, parameter, timeOut, null);
        }

        if (fastTransferResponse.getStatusCode() != FastTransferResponse.SC_SUCCESS) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // After a normal return the body is never empty, because the transfer loop already rejects
        // a header whose content length is zero or negative.
        byte[] data = fastTransferResponse.getContent();
        return new OLYCameraImage(data, 0, data.length);
    }

    /**
     * Lists the files of one camera directory. The reply is plain text, so it goes to
     * extractFileListFromData instead of the XML parser.
     */
    @Override
    public List<OLYCameraFileInfo> getImglist(String path, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "get_imglist.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/plain";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:get_imglist.cgi を実行します。
        cgiParameters = new LinkedHashMap<>();
        // The directory is passed through as DIR exactly as given.
        cgiParameters.put("DIR", path);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 戻り値を解析します。リストを取り出します。

        List<OLYCameraFileInfo> extractedList = null;
        // Null means the first line was not VER_100 or some line failed OLYCameraFileInfo.parse; a
        // directory with only the version line yields an empty list, which is returned as success.
        extractedList = extractFileListFromData(cgiCommandResponse.getContent());

        if (extractedList == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return extractedList;
    }

    /**
     * Fetches a JPEG thumbnail and copies selected response headers into the image metadata under
     * shorter key names.
     */
    @Override
    public OLYCameraImage getThumbnail(String path, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "get_thumbnail.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "image/jpeg";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:get_thumbnail.cgi を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("DIR", path);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 応答データを元にImageオブジェクトを生成し、ヘッダーフィールドからメタデータを解析します。
        OLYCameraImage image = null;

        // A zero-length body with status 200 is still rejected, since the image is built from
        // these bytes.
        byte[] data = cgiCommandResponse.getContent();
        if (data == null || data.length == 0) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        image = new OLYCameraImage(data, 0, data.length);

        String value = null;
        // Header names match exactly, including case, because CgiCommandResponse stores them in a
        // plain LinkedHashMap; a header the camera omits simply leaves its metadata key absent.
        if ((value = cgiCommandResponse.getHeaderFields().get("X-GPS-Tag")) != null) {
            image.getMetadata().put("gpstag", value);
        }
        if ((value = cgiCommandResponse.getHeaderFields().get("X-Movie-Sec")) != null) {
            image.getMetadata().put("moviesec", value);
        }
        if ((value = cgiCommandResponse.getHeaderFields().get("X-Rotation-Info")) != null) {
            // The metadata key here is Orientation with a capital O, unlike the lower-case keys
            // around it.
            image.getMetadata().put("Orientation", value);
        }
        if ((value = cgiCommandResponse.getHeaderFields().get("X-DetectVersion")) != null) {
            image.getMetadata().put("detectversion", value);
        }
        if ((value = cgiCommandResponse.getHeaderFields().get("X-DetectID")) != null) {
            image.getMetadata().put("detectid", value);
        }
        if ((value = cgiCommandResponse.getHeaderFields().get("X-GroupID")) != null) {
            image.getMetadata().put("groupid", value);
        }
        if ((value = cgiCommandResponse.getHeaderFields().get("X-Movie-ShortMovie")) != null) {
            image.getMetadata().put("shortmovie", value);
        }

        return image;
    }

    /**
     * Fetches a screen-sized image through Fast Transfer without progress reporting; the request
     * parameter is DIR=<path>.
     */
    @Override
    public OLYCameraImage getScreennail(String path, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        FastTransferResponse fastTransferResponse;

        // FastTransfer GetScreennailコマンドを実行します。
        final String parameter = String.format("DIR=%s", path);
        // The listener is null here, so no initial or per-read progress events are raised and the
        // transfer cannot be cancelled midway.
        fastTransferResponse = executeFastTransferRequest(FastTransferRequestCode.GetScreennail, parameter, timeOut, null);
        if (fastTransferResponse.getStatusCode() != FastTransferResponse.SC_SUCCESS) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        byte[] data = fastTransferResponse.getContent();
        if (data == null || data.length == 0) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return new OLYCameraImage(data, 0, data.length);
    }

    /**
     * Delegates with no point; a count of 0 or less leaves the upper limit out.
     */
    @Override
    public void execTakemotionNewstarttake(int count, double timeOut) throws OLYCameraCommandException {
        execTakemotionNewstarttakePoint(null, count, timeOut);
    }

    /**
     * Parameters are added in the order com, point, upperlimit, and LinkedHashMap keeps that order
     * in the URL: point (10, 20) and count 3 give
     * exec_takemotion.cgi?com=newstarttake&point=0010x0020&upperlimit=3. Only the status code is
     * checked; the reply body is not read.
     */
    @Override
    public void execTakemotionNewstarttakePoint(Point point, int count, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newstarttake[&point][&upperlimit] を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newstarttake");
        if (point != null) {
            cgiParameters.put("point", String.format(Locale.US, "%04dx%04d", point.x, point.y));
        }
        // A count of zero or less sends no upperlimit parameter at all; 1 sends upperlimit=1.
        if (count > 0) {
            cgiParameters.put("upperlimit", String.format(Locale.US, "%d", count));
        }
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=newstoptake; status 200 is the only success test and the body is left unread, to
     * be closed by the next request's task.
     */
    @Override
    public void execTakemotionNewStoptake(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newstoptake を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newstoptake");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=newstartmovietake. The reply body is not read; the next request closes its stream
     * before sending.
     */
    @Override
    public void execTakemotionNewstartmovietake(double timeOut) throws OLYCameraCommandException {
        OLYCameraLog.d("");
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newstartmovietake を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newstartmovietake");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=newstopmovietake and checks only for status 200.
     */
    @Override
    public void execTakemotionNewstopmovietake(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newstopmovietake を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newstopmovietake");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=newassignafframe with a point; only status 200 is checked.
     */
    @Override
    public void execTakemotionNewassignafframe(Point point, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newassignafframe&point を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newassignafframe");
        // Four-digit zero padding on both axes: (5, 120) becomes point=0005x0120. point is
        // dereferenced here, so a null argument throws NullPointerException before any request is
        // sent.
        cgiParameters.put("point", String.format(Locale.US, "%04dx%04d", point.x, point.y));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=newreleaseafframe with no other parameters; the body is not read.
     */
    @Override
    public void execTakemotionNewreleaseafframe(double timeOut) throws OLYCameraCommandException {
        OLYCameraLog.d("");
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newreleaseafframe を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newreleaseafframe");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=newexecaflock and checks only the status.
     */
    @Override
    public void execTakemotionNewexecaflock(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newexecaflock を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newexecaflock");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=newreleaseaflock and checks only the status.
     */
    @Override
    public void execTakemotionNewreleaseaflock(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newreleaseaflock を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newreleaseaflock");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Same point format as execTakemotionNewassignafframe, sent with com=newassignaeframe; a null
     * point throws before any request is sent.
     */
    @Override
    public void execTakemotionNewassignaeframe(Point point, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newassignaeframe&point を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newassignaeframe");
        cgiParameters.put("point", String.format(Locale.US, "%04dx%04d", point.x, point.y));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=newreleaseaeframe and checks only the status.
     */
    @Override
    public void execTakemotionNewreleaseaeframe(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newreleaseaeframe を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newreleaseaeframe");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=newexecaelock and checks only the status.
     */
    @Override
    public void execTakemotionNewexecaelock(double timeOut) throws OLYCameraCommandException {
        OLYCameraLog.d("");
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newexecaelock を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newexecaelock");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=newreleaseaelock and checks only the status.
     */
    @Override
    public void execTakemotionNewreleaseaelock(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemotion.cgi";
        final int expectedStatusCode = 200;
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemotion.cgi?com=newreleaseaelock を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newreleaseaelock");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Starts live view streaming toward the given port; only the status is checked.
     */
    @Override
    public void execTakemiscStartliveview(int port, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemisc.cgi";
        final int expectedStatusCode = 200;

        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemisc.cgi?com=startliveview&port を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "startliveview");
        // Zero-padded to five digits, so 5555 is sent as port=05555 and 65000 as port=65000.
        cgiParameters.put("port", String.format(Locale.US, "%05d", port));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends com=stopliveview; only the status is checked.
     */
    @Override
    public void execTakemiscStopliveview(double timeOut) throws OLYCameraCommandException {
        OLYCameraLog.d("");
        checkNetworkReachability();

        final String cgiCommand = "exec_takemisc.cgi";
        final int expectedStatusCode = 200;

        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemisc.cgi?com=stopliveview を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "stopliveview");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Fetches the record-view JPEG; besides the bytes, only the two detection headers are copied
     * into metadata.
     */
    @Override
    public OLYCameraImage execTakemiscGetrecview(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemisc.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "image/jpeg";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemisc.cgi?com=getrecview を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "getrecview");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 応答データを元にImageオブジェクトを生成し、ヘッダーフィールドからメタデータを解析します。
        OLYCameraImage image = null;

        byte[] data = cgiCommandResponse.getContent();
        if (data == null || data.length == 0) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        image = new OLYCameraImage(data, 0, data.length);

        String value = null;
        // Same exact-name lookup as in getThumbnail; an absent header leaves its key out of the
        // metadata.
        if ((value = cgiCommandResponse.getHeaderFields().get("X-DetectVersion")) != null) {
            image.getMetadata().put("detectversion", value);
        }
        if ((value = cgiCommandResponse.getHeaderFields().get("X-DetectID")) != null) {
            image.getMetadata().put("detectid", value);
        }

        return image;
    }

    /**
     * Fetches the last JPEG; when a listener is given, progress is reported while the body
     * downloads, based on the declared length read before the download starts.
     */
    @Override
    public OLYCameraImage execTakemiscGetlastjpg(double timeOut, final OLYCameraCommandProgressListener listener) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_takemisc.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "image/jpeg";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemisc.cgi?com=getlastjpg を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "getlastjpg");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 応答データを元にImageオブジェクトを生成します。

        OLYCameraImage image = null;

        byte[] data = null;
        if (listener != null) {
            // Declared Content-Length, negative when the reply has none.
            final long contentLength = cgiCommandResponse.getContentLength();
            data = cgiCommandResponse.getContent(new CommandProgressListener() {

                @Override
                public void onProgress(CommandProgressEvent event) {
                    // The ratio uses the length captured above, not the event total. A declared
                    // length of 0, or none (-1), gives 0.
                    float progressRatio = contentLength > 0 ? (float) ((double) event.getProcessed() / contentLength) : 0;
                    OLYCameraCommandProgressEvent progressEvent = new OLYCameraCommandProgressEvent(progressRatio, true);
                    listener.onProgress(progressEvent);
                    if (progressEvent.isCancellationRequested()) {
                        event.requestCancellation();
                    }
                }
            });
        } else {
            data = cgiCommandResponse.getContent();
        }
        if (data == null || data.length == 0) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        image = new OLYCameraImage(data, 0, data.length);

        return image;
    }

    /**
     * Starts a zoom; dir and method go into the URL exactly as given, after com=newctrlzoom and
     * ctrl=start, and the result text is returned.
     */
    @Override
    public String execTakemiscNewctrlzoomStart(String dir, String method, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String CommandResultResultKey = "result";
        final String cgiCommand = "exec_takemisc.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemisc.cgi?com=newctrlzoom&ctrl=start を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newctrlzoom");
        cgiParameters.put("ctrl", "start");
        cgiParameters.put("dir", dir);
        cgiParameters.put("method", method);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 応答データを取り出します。ここでは result 部分のみとりだします。

        String resultValue = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlDictionary = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());

        if (xmlDictionary != null) {
            resultValue = (String) xmlDictionary.get(CommandResultResultKey);
        }

        if (resultValue == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return resultValue;
    }

    /**
     * Zooms to a fixed focal length with dir=fix; the result text is returned as in the other zoom
     * calls.
     */
    @Override
    public String execTakemiscNewctrlzoomStartFix(float focallength, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String CommandResultResultKey = "result";
        final String cgiCommand = "exec_takemisc.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemisc.cgi?com=newctrlzoom&ctrl=start&dir=fix&focallen=xxx を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newctrlzoom");
        cgiParameters.put("ctrl", "start");
        cgiParameters.put("dir", "fix");
        // %1.0f rounds half up to a whole number, so 42.4f is sent as focallen=42 and 42.5f as
        // focallen=43.
        cgiParameters.put("focallen", String.format(Locale.US, "%1.0f", focallength));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 応答データを取り出します。ここでは result 部分のみとりだします。

        String resultValue = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlDictionary = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());

        if (xmlDictionary != null) {
            resultValue = (String) xmlDictionary.get(CommandResultResultKey);
        }

        if (resultValue == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return resultValue;
    }

    /**
     * Stops a running zoom with ctrl=stop; parsing is the same result-only parsing as in the start
     * variants.
     */
    @Override
    public String execTakemiscNewctrlzoomStop(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String CommandResultResultKey = "result";
        final String cgiCommand = "exec_takemisc.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemisc.cgi?com=newctrlzoom&ctrl=stop を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newctrlzoom");
        cgiParameters.put("ctrl", "stop");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 応答データを取り出します。ここでは result 部分のみとりだします。

        String resultValue = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlDictionary = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());

        if (xmlDictionary != null) {
            resultValue = (String) xmlDictionary.get(CommandResultResultKey);
        }

        if (resultValue == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return resultValue;
    }

    /**
     * Returns the whole response element of the reply as a map rather than a single value.
     */
    @Override
    public Map<String, Object> execTakemiscNewdigizoomscope(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String CommandResultResponseKey = "response";
        final String cgiCommand = "exec_takemisc.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemisc.cgi?com=newdigizoomscope を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newdigizoomscope");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 応答データを取り出します。

        LinkedHashMap<String, Object> resultValues = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlDictionary = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());

        if (xmlDictionary != null) {
            // uncheckedCastToMap passes null through, but throws ClassCastException if the entry
            // is present and is not a LinkedHashMap, such as when it is plain text.
            resultValues = uncheckedCastToMap(xmlDictionary.get(CommandResultResponseKey));
        }

        if (resultValues == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return resultValues;
    }

    /**
     * Sends the scope as a plain decimal, for example scope=3, and returns the result text.
     */
    @Override
    public String execTakemiscNewctrldigizoom(int digizoomscope, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String CommandResultResultKey = "result";
        final String cgiCommand = "exec_takemisc.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemisc.cgi?com=newctrldigizoom&scope を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "newctrldigizoom");
        cgiParameters.put("scope", String.format(Locale.US, "%d", digizoomscope));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 応答データを取り出します。ここでは result 部分のみとりだします。

        String resultValue = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlDictionary = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());

        if (xmlDictionary != null) {
            resultValue = (String) xmlDictionary.get(CommandResultResultKey);
        }

        if (resultValue == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return resultValue;
    }

    /**
     * Changes live view quality; lvqty uses the same zero-padded form as switchCammodeRec, so 320
     * by 240 becomes 0320x0240.
     */
    @Override
    public String execTakemiscChangelvqty(OLYCameraCommandLiveViewQuality lvQuality, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String CommandResultResultKey = "result";
        final String cgiCommand = "exec_takemisc.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // CGI:exec_takemisc.cgi?com=changelvqty&lvqty を実行します。
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "changelvqty");
        cgiParameters.put("lvqty", String.format(Locale.US, "%04dx%04d", lvQuality.getWidth(), lvQuality.getHeight()));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 応答データを取り出します。ここでは result 部分のみとりだします。

        String resultValue = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlDictionary = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());

        if (xmlDictionary != null) {
            resultValue = (String) xmlDictionary.get(CommandResultResultKey);
        }

        if (resultValue == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return resultValue;
    }

    /**
     * Sends exec_reset.cgi with no parameters; success is status 200 and the body is not read.
     */
    @Override
    public void execReset(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        final String cgiCommand = "exec_reset.cgi";
        CgiCommandResponse cgiCommandResponse;
        final int expectedStatusCode = 200;

        // CGI:exec_reset.cgiを実行します。
        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Runs exec_format.cgi and returns the result text unchanged, so ok and any other value both
     * reach the caller; only status, type or parse failures throw.
     */
    @Override
    public String execFormat(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:exec_format.cgiを実行します。
        final String cgiCommand = "exec_format.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        String result = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            result = (String) xmlObject.get("result");
        }
        if (result == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <result>ok</result>
        return result;
    }

    /**
     * Same flow as execFormat for exec_allerase.cgi: status 200, type text/xml, result returned as
     * text.
     */
    @Override
    public String execAllerase(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:exec_allerase.cgiを実行します。
        final String cgiCommand = "exec_allerase.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        String result = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            result = (String) xmlObject.get("result");
        }
        if (result == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <result>ok</result>
        return result;
    }

    /**
     * Erases the file named by path and returns the camera's result text; a result of ng is
     * returned, not thrown.
     */
    @Override
    public String execErase(String path, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:exec_erase.cgiを実行します。
        final String cgiCommand = "exec_erase.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("DIR", path);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        String result = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            result = (String) xmlObject.get("result");
        }
        if (result == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <result>ng</result>
        return result;
    }

    /**
     * Unlike the result commands, the value sits one level down: the response map must exist and
     * must contain mode, or the call throws.
     */
    @Override
    public String fwupUpdatemode(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:fwup_updatemode.cgiを実行します。
        final String cgiCommand = "fwup_updatemode.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // mode is cast to String, so a nested element under that key would throw
        // ClassCastException instead of the command exception.
        String mode = (String) response.get("mode");
        if (mode == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <response>
        // <mode>play</mode>
        // </response>
        return mode;
    }

    /**
     * Returns the whole response map without looking inside it.
     */
    @Override
    public Map<String, Object> fwupGetversions(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:fwup_getversions.cgiを実行します。
        final String cgiCommand = "fwup_getversions.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return response;
    }

    /**
     * Sends objectCompressSize as ObjectCompressSize in plain decimal, e.g. 1048576; only status
     * 200 is checked.
     */
    @Override
    public void fwupSendinfo(int objectCompressSize, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:fwup_sendinfo.cgiを実行します。
        final String cgiCommand = "fwup_sendinfo.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("ObjectCompressSize", String.format(Locale.US, "%d", objectCompressSize));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Uploads one chunk as a POST body, with the chunk's offset and length in the URL: offset 4096
     * and a 1024-byte array give ?OffsetPos=4096&Byte=1024. A non-200 status gets the generic
     * message rather than the status text.
     */
    @Override
    public void fwupSendsplit(int offsetPos, byte[] data, double timeOut) throws OLYCameraCommandException {
        // data.toString() logs the array's type and identity hash, not its contents.
        OLYCameraLog.d("offset=%d, data=%s", offsetPos, data.toString());
        checkNetworkReachability();

        // CGI:fwup_sendsplit.cgiを実行します。
        final String cgiCommand = "fwup_sendsplit.cgi";
        LinkedHashMap<String, String> cgiParameters;
        ByteArrayEntity postContent;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("OffsetPos", String.format(Locale.US, "%d", offsetPos));
        // Byte always equals data.length, so the length in the URL matches the body.
        cgiParameters.put("Byte", String.format(Locale.US, "%d", data.length));

        postContent = new ByteArrayEntity(data);
        postContent.setContentType("application/octec-stream");

        cgiCommandResponse = executePostRequest(cgiCommand, cgiParameters, postContent, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != HttpsURLConnection.HTTP_OK) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Runs fwup_check.cgi and checks only for status 200.
     */
    @Override
    public void fwupCheck(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:fwup_check.cgiを実行します。
        final String cgiCommand = "fwup_check.cgi";
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Returns the status text nested inside the response element, as a string rather than a
     * number.
     */
    @Override
    public String fwupGetfirmstatus(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:fwup_getfirmstatus.cgiを実行します。
        final String cgiCommand = "fwup_getfirmstatus.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // Same two-level lookup as fwupUpdatemode; a missing status entry throws the generic
        // message.
        String status = (String) response.get("status");
        if (status == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <response>
        // <status>2</status>
        // </response>
        return status;
    }

    /**
     * Runs fwup_update.cgi; success is status 200, and no body is read.
     */
    @Override
    public void fwupUpdate(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:fwup_update.cgiを実行します。
        final String cgiCommand = "fwup_update.cgi";
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Runs exec_pixelmapping.cgi and returns the result text as is.
     */
    @Override
    public String execPixelmapping(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:exec_pixelmapping.cgiを実行します。
        final String cgiCommand = "exec_pixelmapping.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        String result = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            result = (String) xmlObject.get("result");
        }
        if (result == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <result>ng</result>
        return result;
    }

    /**
     * Sends the given time in UTC and the zone's raw offset. getRawOffset leaves daylight saving
     * time out, so diff carries only the standard offset.
     */
    @Override
    public void setUtctimediff(Date utcTime, TimeZone zoneInfo, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // getRawOffset is in milliseconds: +9 h is 32 400 000 ms, giving 32 400 s here.
        int rawOffsetSecond = zoneInfo.getRawOffset() / 1000;
        // 時差の符号を分けて、時と分をそれぞれ正の値で求めます。
        String rawOffsetSign = rawOffsetSecond < 0 ? "-" : "+";
        // With the sign split off both parts are non-negative: -12 600 s becomes sign - and 12 600
        // s, then 3 h and 30 min, sent as diff=-0330; +32 400 s gives +0900.
        rawOffsetSecond = Math.abs(rawOffsetSecond);
        int rawOffsetHour = rawOffsetSecond / 3600;
        int rawOffsetMinute = rawOffsetSecond % 3600 / 60;

        // The timestamp is rendered in UTC, eight date digits, a literal T, then six time digits,
        // regardless of the device zone; Locale.US keeps the digits ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // CGI:set_utctimediff.cgiを実行します。
        final String cgiCommand = "set_utctimediff.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        // set_utctimediff.cgi?utctime={yyyyMMdd'T'HHmmss}&diff={+hhmm}
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("utctime", dateFormat.format(utcTime));
        cgiParameters.put("diff", String.format(Locale.US, "%s%02d%02d", rawOffsetSign, rawOffsetHour, rawOffsetMinute));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Returns the divunit value of the reply as an int. This command checks the status but not the
     * content type.
     */
    @Override
    public int getGpsdivunit(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_gpsdivunit.cgiを実行します。
        final String cgiCommand = "get_gpsdivunit.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        // get_gpsdivunit.cgi
        // -> <response><divunit>10000</divunit></response>
        cgiParameters = new LinkedHashMap<>();
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        Integer result = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        // containsKey guards the lookup, but the value is then cast and parsed; non-numeric text
        // throws NumberFormatException out of this method instead of the command exception.
        if (xmlObject != null && xmlObject.containsKey("divunit")) {
            result = Integer.parseInt((String) xmlObject.get("divunit"));
        }
        if (result == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return result;
    }

    /**
     * Posts a GPS log body and returns a file list parsed with the same VER_100 rules as
     * getImglist.
     */
    @Override
    public ArrayList<OLYCameraFileInfo> reqAttachexifgps(String gpslog, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:req_attachexifgps.cgiを実行します。
        final String cgiCommand = "req_attachexifgps.cgi";
        StringEntity postContent;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/plain";
        CgiCommandResponse cgiCommandResponse;

        try {
            // No content type is set on this entity, so it keeps the library default, unlike the
            // XML bodies elsewhere that are labelled text/xml.
            postContent = new StringEntity(gpslog);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new OLYCameraCommandException(e);
        }

        // Null parameters give a bare req_attachexifgps.cgi URL with no query string.
        cgiCommandResponse = executePostRequest(cgiCommand, null, postContent, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        ArrayList<OLYCameraFileInfo> result = null;

        result = extractFileListFromData(cgiCommandResponse.getContent());

        if (result == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return result;
    }

    /**
     * Posts a GPS log body with mode and date in the URL; only status 200 is checked.
     */
    @Override
    public void reqStoregpsinfo(String gpslog, boolean isAppend, Date date, TimeZone zoneInfo, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // Unlike the UTC stamps in setUtctimediff and postWriteback, the date here is computed in
        // zoneInfo, so the same instant can give a different yyyyMMdd than UTC around midnight.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        dateFormat.setTimeZone(zoneInfo);

        // CGI:req_storegpsinfo.cgiを実行します。
        final String cgiCommand = "req_storegpsinfo.cgi";
        LinkedHashMap<String, String> cgiParameters;
        StringEntity postContent;
        CgiCommandResponse cgiCommandResponse;
        final int expectedStatusCode = 200;

        // /req_storegpsinfo.cgi?mode=${mode}&date=${date}
        // ${mode} append / new
        // その日がGPSログ新規かどうか出来るか、既にGPSログが作成されているかどうか

        // ${date}
        // yyyyMMdd形式の日付

        // body
        // ログの本文

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("mode", isAppend ? "append" : "new");

        cgiParameters.put("date", dateFormat.format(date));

        try {
            postContent = new StringEntity(gpslog);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new OLYCameraCommandException(e);
        }

        cgiCommandResponse = executePostRequest(cgiCommand, cgiParameters, postContent, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Returns the unused entry as a long; a missing entry gets its own message, not the generic
     * one.
     */
    @Override
    public long getUnusedcapacity(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_unusedcapacity.cgiを実行します。
        final String cgiCommand = "get_unusedcapacity.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        // get_unusedcapacity.cgi
        // -> <response><unused>xxxxxx</unused></response>
        cgiParameters = new LinkedHashMap<>();
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        Long result = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null && xmlObject.containsKey("unused")) {
            // Long.parseLong keeps values beyond the int range; non-numeric text throws
            // NumberFormatException out of the method.
            result = Long.parseLong((String) xmlObject.get("unused"));
        }
        if (result == null) {
            // This failure logs the request URL alongside the message.
            String error = "not found unused tag.";
            OLYCameraLog.d("send error: request=%s, error=%s", cgiCommandResponse.getRequestUrl(), error);
            throw new OLYCameraCommandException(error);
        }

        return result;
    }

    /**
     * Returns the dcffile count as an int; same parse rules as getGpsdivunit, but this command
     * also requires text/xml.
     */
    @Override
    public int getDcffilenum(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_dcffilenum.cgiを実行します。
        final String cgiCommand = "get_dcffilenum.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        // get_dcffilenum.cgi
        // -> <response><dcffile>4</dcffile></response>
        cgiParameters = new LinkedHashMap<>();
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        Integer result = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null && xmlObject.containsKey("dcffile")) {
            result = Integer.parseInt((String) xmlObject.get("dcffile"));
        }
        if (result == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return result;
    }

    /**
     * Fetches a JPEG from exec_storeimage.cgi and wraps the whole body as an image; no headers are
     * copied.
     */
    @Override
    public OLYCameraImage execStoreimage(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:exec_storeimage.cgiを実行します。
        final String cgiCommand = "exec_storeimage.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "image/jpeg";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        OLYCameraImage image = null;

        byte[] data = cgiCommandResponse.getContent();
        if (data == null || data.length == 0) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        image = new OLYCameraImage(data, 0, data.length);

        return image;
    }

    /**
     * Returns the parsed response element whole; no keys are checked here, so a missing entry
     * shows up only when the caller reads it.
     */
    @Override
    public Map<String, Object> getState(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_state.cgiを実行します。
        final String cgiCommand = "get_state.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        // get_state.cgiコマンドを実行します。
        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 必要なタグを抽出します。

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return response;
    }

    /**
     * Same shape as getState for get_camindstate.cgi: the response element is returned whole.
     */
    @Override
    public Map<String, Object> getCamindstate(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_camindstate.cgiを実行します。
        final String cgiCommand = "get_camindstate.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        // get_camindstate.cgiコマンドを実行します。
        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 必要なタグを抽出します。

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return response;
    }

    /**
     * Sends the port zero-padded to five digits, as in execTakemiscStartliveview; only status 200
     * is checked.
     */
    @Override
    public void startPushevent(int port, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:start_pushevent.cgi?port=xxxxxを実行します。
        final String cgiCommand = "start_pushevent.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("port", String.format(Locale.US, "%05d", port));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Runs stop_pushevent.cgi; only the status is checked.
     */
    @Override
    public void stopPushevent(double timeOut) throws OLYCameraCommandException {
        OLYCameraLog.d("");
        checkNetworkReachability();

        // CGI:stop_pusheventを実行します。
        final String cgiCommand = "stop_pushevent.cgi";
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Posts an XML edit description for the file at dir, labelled text/xml; only status 200 is
     * checked.
     */
    @Override
    public void editRaw(String dir, String xmlEdit, boolean previewOnly, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:edit_raw.cgi?DIR&method=store / previewを実行します。
        final String cgiCommand = "edit_raw.cgi";
        LinkedHashMap<String, String> cgiParameters;
        StringEntity postContent;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("DIR", dir);
        // method=preview when previewOnly is true, otherwise method=store.
        cgiParameters.put("method", previewOnly ? "preview" : "store");

        try {
            postContent = new StringEntity(xmlEdit);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new OLYCameraCommandException(e);
        }
        postContent.setContentType("text/xml");

        cgiCommandResponse = executePostRequest(cgiCommand, cgiParameters, postContent, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Fetches a JPEG from get_raweditprev.cgi with the same checks as getThumbnail, but no headers
     * are copied.
     */
    @Override
    public OLYCameraImage getRaweditprev(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_raweditprev.cgi を実行します。
        final String cgiCommand = "get_raweditprev.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "image/jpeg";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 応答データを元にImageオブジェクトを生成します。
        OLYCameraImage image = null;

        byte[] data = cgiCommandResponse.getContent();
        if (data == null || data.length == 0) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        image = new OLYCameraImage(data, 0, data.length);

        return image;
    }

    /**
     * Starts live view with a scale, assign=available and a point, in that URL order, and returns
     * the response map.
     */
    @Override
    public Map<String, Object> startLvAssignAvailable(float size, Point focus, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:start_lv.cgi?scale, assign=available, point を実行します。
        final String cgiCommand = "start_lv.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        // Scale 2.0f becomes scale=2; focus (100, 50) becomes point=0100x0050; a null focus throws
        // before sending.
        cgiParameters.put("scale", String.format(Locale.US, "%1.0f", size));
        cgiParameters.put("assign", "available");
        cgiParameters.put("point", String.format(Locale.US, "%04dx%04d", focus.x, focus.y));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return response;
    }

    /**
     * Same as startLvAssignAvailable without a point, using assign=invalid.
     */
    @Override
    public Map<String, Object> startLvAssignInvalid(float size, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:start_lv.cgi?scale, assign=invalid を実行します。
        final String cgiCommand = "start_lv.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("scale", String.format(Locale.US, "%1.0f", size));
        cgiParameters.put("assign", "invalid");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return response;
    }

    /**
     * Returns the response map from get_lvlocation.cgi without checking its keys.
     */
    @Override
    public Map<String, Object> getLvlocation(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_lvlocation.cgiを実行します。
        final String cgiCommand = "get_lvlocation.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 必要なタグを抽出します。

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return response;
    }

    /**
     * Sends the direction as parameter direct, exactly as given; only status 200 is checked.
     */
    @Override
    public void execLvscroll(String direction, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:exec_lvscroll.cgiを実行します。
        final String cgiCommand = "exec_lvscroll.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("direct", direction);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

    }

    /**
     * Sends only a scale parameter, rounded half up to a whole number (1.6f gives scale=2), to
     * exec_lvscroll.cgi; any status other than 200 gives the generic message.
     */
    @Override
    public void changeLvscale(float scale, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:exec_lvscroll.cgiを実行します。
        final String cgiCommand = "exec_lvscroll.cgi";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("scale", String.format(Locale.US, "%1.0f", scale));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != HttpsURLConnection.HTTP_OK) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

    }

    /**
     * Runs stop_lv.cgi; only the status is checked.
     */
    @Override
    public void stopLv(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:stop_lv.cgiを実行します。
        final String cgiCommand = "stop_lv.cgi";
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        // stop_lv.cgiコマンドを実行します。
        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Returns the response map for the movie file at path.
     */
    @Override
    public Map<String, Object> getMovfileinfo(String path, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_movfileinfo.cgiを実行します。
        final String cgiCommand = "get_movfileinfo.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        // get_movfileinfo.cgi?DIR=xxxx
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("DIR", path);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // 必要なタグを抽出します。

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return response;
    }

    /**
     * Sends four stream settings; the two method strings go in as given, and only status 200 is
     * checked.
     */
    @Override
    public void readyMoviestream(String audiomethod, String videomethod, int audioport, int videoport, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:ready_moviestream.cgiを実行します。
        final String cgiCommand = "ready_moviestream.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        // ready_moviestream.cgi?audiomethod({audiomethod})&videomethod({videomethod})&audioport({audioport})&videoport({videoport})
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("audiomethod", audiomethod);
        cgiParameters.put("videomethod", videomethod);
        // Both ports are zero-padded to five digits, after the two method parameters in insertion
        // order.
        cgiParameters.put("audioport", String.format(Locale.US, "%05d", audioport));
        cgiParameters.put("videoport", String.format(Locale.US, "%05d", videoport));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Passes six stream settings; sample rate and channel count are plain decimals, while the
     * codec and quality strings go in as given. A non-200 status yields the generic message, not
     * the status text.
     */
    @Override
    public void startMoviestream(String path, String audiocodec, int audiosample, int audiochannel, String videocodec, String videoquality, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:start_moviestream.cgiを実行します。
        final String cgiCommand = "start_moviestream.cgi";
        LinkedHashMap<String, String> cgiParameters;
        CgiCommandResponse cgiCommandResponse;

        // start_moviestream.cgi?DIR({dir})&audiocodec({audiocodec})&audiosample({audiosample})&audiochannel({audiochannel})&videocodec({videocodec})&videoquality({videoquality})
        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("DIR", path);
        cgiParameters.put("audiocodec", audiocodec);
        cgiParameters.put("audiosample", String.format(Locale.US, "%d", audiosample));
        cgiParameters.put("audiochannel", String.format(Locale.US, "%d", audiochannel));
        cgiParameters.put("videocodec", videocodec);
        cgiParameters.put("videoquality", videoquality);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != HttpsURLConnection.HTTP_OK) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Runs stop_moviestream.cgi; only the status is checked.
     */
    @Override
    public void stopMoviestream(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:stop_moviestream.cgiを実行します。
        final String cgiCommand = "stop_moviestream.cgi";
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Runs exit_moviestream.cgi; a non-200 status yields the generic message.
     */
    @Override
    public void exitMoviestream(double timeOut) throws OLYCameraCommandException {
        OLYCameraLog.d("");
        checkNetworkReachability();

        // CGI:exit_moviestream.cgiを実行します。
        final String cgiCommand = "exit_moviestream.cgi";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != HttpsURLConnection.HTTP_OK) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Posts the edit XML to store_editmovie.cgi with no query string; the body is labelled
     * text/xml.
     */
    @Override
    public void storeEditmovie(String bodyText, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:store_editmovie.cgiを実行します。
        final String cgiCommand = "store_editmovie.cgi";
        StringEntity postContent;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        try {
            // "<?xml version="1.0" encoding="UTF-8"?>¥n<edit> </edit>
            postContent = new StringEntity(bodyText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new OLYCameraCommandException(e);
        }
        postContent.setContentType("text/xml");

        cgiCommandResponse = executePostRequest(cgiCommand, null, postContent, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Null parameters give a bare URL; status 200 is required and anything else yields the generic
     * message.
     */
    @Override
    public void cancelEditmovie(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:cancel_editmovie.cgiを実行します。
        final String cgiCommand = "cancel_editmovie.cgi";
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, null, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Returns the response map from get_writebacksize.cgi without checking its keys.
     */
    @Override
    public Map<String, Object> getWritebacksize(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_writebacksize.cgiを実行します。
        final String cgiCommand = "get_writebacksize.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return response;
    }

    /**
     * Sends size in decimal and returns the num entry of the response, parsed as an int.
     */
    @Override
    public int getWriteenablenum(int requestDatasize, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_writeenablenum.cgi?size={requestsize}を実行します。
        final String cgiCommand = "get_writeenablenum.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("size", String.format(Locale.US, "%d", requestDatasize));
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // A missing num makes parseInt receive null and throw NumberFormatException; non-numeric
        // text does the same, and that exception leaves the method unwrapped.
        Integer writeEnableNum = Integer.parseInt((String) response.get("num"));
        if (writeEnableNum == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <response>
        // <num>9</num>
        // </response>
        return writeEnableNum;
    }

    /**
     * Uploads a JPEG with its creation and modification times in the URL; a non-200 status gets
     * the status-code message.
     */
    @Override
    public void postWriteback(byte[] imageBuffer, Date createdatetime, Date modifydatetime, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // CGI:post_writeback.cgi?createdatetime={create}&modifydatetime={modify}を実行します。
        final String cgiCommand = "post_writeback.cgi";
        LinkedHashMap<String, String> cgiParameters;
        ByteArrayEntity postContent;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        // Both dates use the same UTC formatter, eight digits, T, six digits, so create and modify
        // times are expressed in one zone.
        cgiParameters.put("createdatetime", dateFormat.format(createdatetime));
        cgiParameters.put("modifydatetime", dateFormat.format(modifydatetime));

        // The raw bytes are the POST body, labelled image/jpeg.
        postContent = new ByteArrayEntity(imageBuffer);
        postContent.setContentType("image/jpeg");

        cgiCommandResponse = executePostRequest(cgiCommand, cgiParameters, postContent, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != HttpsURLConnection.HTTP_OK) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    // endregion


    // region プロパティアクセス型コマンド用のメソッド群の定義

    @Override
    public LinkedHashMap<String, Object> getCampropDescAll(double timeOut) throws OLYCameraCommandException {
        // Fetches the descriptions of every camera property in one request and returns them keyed
        // by property name, in reply order, with each enum string turned into a list.
        checkNetworkReachability();

        // CGI:get_camprop.cgiを実行します。
        final String cgiCommand = "get_camprop.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "desc");
        // com=desc with propname=desclist requests the full list instead of one property.
        cgiParameters.put("propname", "desclist");
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        LinkedHashMap<String, Object> description = null;
        LinkedHashMap<String, Object> propDesclist = null;
        ArrayList<Object> propDescAllList = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            propDesclist = OLYCameraXmlParser.castToHashMap(xmlObject.get("desclist"));
        }
        if (propDesclist == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // desc may arrive either as a list or as a single map, and both shapes are gathered into
        // propDescAllList; a desc entry of any other type leaves the list null, which throws
        // below.
        if (new ArrayList<>().getClass().isAssignableFrom(propDesclist.get("desc").getClass())) {
            propDescAllList = OLYCameraXmlParser.castToArrayList(propDesclist.get("desc"));
        } else if (new LinkedHashMap<>().getClass().isAssignableFrom(propDesclist.get("desc").getClass())) {
            // A single description is wrapped in a one-element list so the loop handles both
            // shapes alike.
            propDescAllList = new ArrayList<>();
            propDescAllList.add(OLYCameraXmlParser.castToHashMap(propDesclist.get("desc")));
        }
        if (propDescAllList == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        description = new LinkedHashMap<>();
        // Entries are processed in reply order, which the LinkedHashMap result keeps.
        for (int li = 0; li < propDescAllList.size(); li++) {
            LinkedHashMap<String, Object> propDesc = OLYCameraXmlParser.castToHashMap(propDescAllList.get(li));

            String propName = (String) propDesc.get("propname");
            // Entries without propname are skipped rather than failing the whole call.
            if (propName == null) {
                continue;
            }

            String propEnum = (String) propDesc.get("enum");
            if (propEnum != null) {
                // The enum text is split on single spaces: "a b c" becomes the list [a, b, c]; two
                // adjacent spaces leave an empty string between them.
                String[] propEnums = propEnum.split(" ");
                ArrayList<Object> propEnumList = new ArrayList<Object>(Arrays.asList(propEnums));

                propDesc.put("enum", propEnumList);
            }

            // A repeated propname replaces the earlier value but keeps the original position in
            // the LinkedHashMap.
            description.put(propName, propDesc);
        }

        return description;
    }

    /**
     * Fetches one property's description; its enum text is split into a list exactly as in
     * getCampropDescAll.
     */
    @Override
    public LinkedHashMap<String, Object> getCampropDesc(String name, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_camprop.cgiを実行します。
        final String cgiCommand = "get_camprop.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "desc");
        cgiParameters.put("propname", name);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        LinkedHashMap<String, Object> desc = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            desc = OLYCameraXmlParser.castToHashMap(xmlObject.get("desc"));
        }
        if (desc == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // Without an enum entry the description is returned as parsed.
        String propEnum = (String) desc.get("enum");
        if (propEnum != null) {
            String[] propEnums = propEnum.split(" ");
            ArrayList<Object> propEnumList = new ArrayList<Object>(Arrays.asList(propEnums));

            desc.put("enum", propEnumList);
        }

        return desc;
    }

    /**
     * Reads one property value, found under get and then value in the parsed reply; both levels
     * must exist or the call throws.
     */
    @Override
    public String getCamprop(String name, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_camprop.cgiを実行します。
        final String cgiCommand = "get_camprop.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "get");
        cgiParameters.put("propname", name);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        String propValue = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            LinkedHashMap<String, Object> getResponse = OLYCameraXmlParser.castToHashMap(xmlObject.get("get"));
            // The get level is tested for null before value is read, so a reply missing either
            // level ends in the same generic exception.
            if (getResponse != null) {
                propValue = (String) getResponse.get("value");
            }
        }
        if (propValue == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <get><value>xxx</value></get>
        return propValue;
    }

    /**
     * Reads several properties in one POST: the names go into the XML body, and the reply's prop
     * entries come back as a name-to-value map. The reply's content type is not checked here.
     */
    @Override
    public Map<String, String> getCampropList(Set<String> names, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_camprop.cgiを実行します。
        final String cgiCommand = "get_camprop.cgi";
        LinkedHashMap<String, String> cgiParameters;
        StringEntity postContent;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "getlist");

        String contentText;

        contentText = "<?xml version=\"1.0\"?>\n";
        contentText += "<get>\n";
        // One prop element per name, in the set's iteration order; {A, B} gives <get>, <prop
        // name="A"/>, <prop name="B"/>, </get>, each on its own line after the XML declaration.
        for (String name : names) {
            contentText += String.format("<prop name=\"%s\"/>\n", name);
        }
        contentText += "</get>\n";
        try {
            postContent = new StringEntity(contentText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new OLYCameraCommandException(e);
        }
        postContent.setContentType("text/xml");

        cgiCommandResponse = executePostRequest(cgiCommand, cgiParameters, postContent, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <response><get><prop name='...'><value>...</value></prop>...</get></response>
        List<Map<String, Object>> propValues = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            LinkedHashMap<String, Object> response = OLYCameraXmlParser.castToHashMap(xmlObject.get("response"));
            if (response != null) {
                LinkedHashMap<String, Object> getResponse = OLYCameraXmlParser.castToHashMap(response.get("get"));
                if (getResponse != null) {
                    // prop may be a list for several properties or a single map for one; both
                    // shapes end up in propValues.
                    if (new ArrayList<>().getClass().isAssignableFrom(getResponse.get("prop").getClass())) {
                        propValues = (List<Map<String, Object>>) getResponse.get("prop");
                    } else if (new LinkedHashMap<>().getClass().isAssignableFrom(getResponse.get("prop").getClass())) {
                        // A single prop is wrapped in a one-element list so the loop below handles
                        // both shapes alike.
                        propValues = new ArrayList<>();
                        propValues.add(OLYCameraXmlParser.castToHashMap(getResponse.get("prop")));
                    }
                }
            }
        }
        if (propValues == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // A HashMap, so the result has no order; a name repeated in the reply keeps its last
        // value.
        Map<String, String> result = new HashMap<>();

        for (Map<String, Object> item : propValues) {
            String name = (String) item.get("name");
            String value = (String) item.get("value");

            // One entry lacking name or value fails the whole call instead of being skipped,
            // unlike getCampropDescAll.
            if (name == null || value == null) {
                OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
                OLYCameraLog.d(cameraException.getMessage());
                throw cameraException;
            }

            result.put(name, value);
        }

        return result;
    }

    /**
     * Sets one property: the name goes in the URL as propname, the value inside the XML body. Only
     * status 200 is checked.
     */
    @Override
    public void setCamprop(String name, String value, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:set_camprop.cgiを実行します。
        final String cgiCommand = "set_camprop.cgi";
        LinkedHashMap<String, String> cgiParameters;
        StringEntity postContent;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "set");
        cgiParameters.put("propname", name);

        String contentText;

        contentText = "<?xml version=\"1.0\"?>\n";
        // Setting value 200 gives the body line <set><value>200</value></set>, after the XML
        // declaration line.
        contentText += String.format("<set><value>%s</value></set>\n", value);

        try {
            postContent = new StringEntity(contentText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new OLYCameraCommandException(e);
        }
        postContent.setContentType("text/xml");

        cgiCommandResponse = executePostRequest(cgiCommand, cgiParameters, postContent, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sets several properties in one POST and throws when the camera reports any it refused; a
     * reply without a notset section counts as success.
     */
    @Override
    public void setCampropList(Map<String, String> properties, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:set_camprop.cgiを実行します。
        final String cgiCommand = "set_camprop.cgi";
        LinkedHashMap<String, String> cgiParameters;
        StringEntity postContent;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", "setlist");

        String contentText;

        contentText = "<?xml version=\"1.0\"?>\n";
        contentText += "<set>\n";
        // One prop line per map entry in the map's iteration order, e.g. <prop
        // name="A"><value>1</value></prop>.
        for (String name : properties.keySet()) {
            contentText += String.format("<prop name=\"%s\"><value>%s</value></prop>\n", name, properties.get(name));
        }
        contentText += "</set>\n";

        try {
            postContent = new StringEntity(contentText);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new OLYCameraCommandException(e);
        }
        postContent.setContentType("text/xml");

        cgiCommandResponse = executePostRequest(cgiCommand, cgiParameters, postContent, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // A missing document, response or notset element each return normally, since only a listed
        // refusal counts as failure.
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        // 設定できなかったプロパティは <response><notset><prop name='...'> で返されます。

        if (xmlObject == null) {
            return;
        }
        LinkedHashMap<String, Object> response = OLYCameraXmlParser.castToHashMap(xmlObject.get("response"));
        if (response == null) {
            return;
        }
        LinkedHashMap<String, Object> notset = OLYCameraXmlParser.castToHashMap(response.get("notset"));
        if (notset == null) {
            return;
        }

        List<Map<String, Object>> propList = null;

        // notset's prop may be a list or a single map; both shapes end up in propList.
        if (new ArrayList<>().getClass().isAssignableFrom(notset.get("prop").getClass())) {
            propList = (List<Map<String, Object>>) notset.get("prop");
        } else if (new LinkedHashMap<>().getClass().isAssignableFrom(notset.get("prop").getClass())) {
            propList = new ArrayList<>();
            propList.add(OLYCameraXmlParser.castToHashMap(notset.get("prop")));
        }

        // Every refused entry must carry a name; the names go into a set, so duplicates appear
        // once, and the message lists them, e.g. The camera has denied setting some values. ([A,
        // B]).
        if (propList != null && propList.size() > 0) {
            Set<String> notsetNames = new HashSet<>();

            for (Map<String, Object> prop : propList) {
                String name = (String) prop.get("name");
                if (name == null) {
                    // name属性がない項目が出現した場合
                    OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
                    OLYCameraLog.d(cameraException.getMessage());
                    throw cameraException;
                }

                notsetNames.add(name);
            }
            OLYCameraCommandException cameraException = new OLYCameraCommandException(String.format("The camera has denied setting some values. (%s)", notsetNames));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }


        return;
    }

    // endregion

    // region コマンド独自のメソッド群の定義

    @Override
    public void sendLocationinfo(boolean hasLocation, String gpsinfo, double timeOut) throws OLYCameraCommandException {
        // When hasLocation is true the GPS text is posted as the body with location=valid; when
        // false a plain GET with location=void is sent and gpsinfo is not used.
        checkNetworkReachability();

        // CGI:send_locationinfo.cgiを実行します。
        final String cgiCommand = "send_locationinfo.cgi";
        LinkedHashMap<String, String> cgiParameters;
        // Stays null on the no-location path, which sends a GET and never uses it.
        StringEntity postContent = null;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("location", hasLocation ? "valid" : "void");

        if (hasLocation) {
            try {
                postContent = new StringEntity(gpsinfo);
            } catch (UnsupportedEncodingException e) {
                throw new OLYCameraCommandException(e);
            }
        }

        // The two branches differ only in the HTTP method and the body; the status test below is
        // shared.
        if (hasLocation) {
            cgiCommandResponse = executePostRequest(cgiCommand, cgiParameters, postContent, timeOut);
        } else {
            cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);
        }

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Returns the pwd entry of the reply. Any status other than 200 yields the generic message,
     * and the content type is not checked.
     */
    @Override
    public String resetPwd(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:reset_pwd.cgiを実行します。
        final String cgiCommand = "reset_pwd.cgi";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, null, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != HttpsURLConnection.HTTP_OK) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        String pwd = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            pwd = (String) xmlObject.get("pwd");
        }
        if (pwd == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <?xml version="1.0"?>
        // <response>
        // <pwd>xxxxxxxxxxxx</pwd>
        // </response>

        return pwd;
    }

    /**
     * Same parsing as resetPwd for modify_pwd.cgi, but a bad status gets the status-code message.
     */
    @Override
    public String modifyPwd(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:modify_pwd.cgiを実行します。
        final String cgiCommand = "modify_pwd.cgi";
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, null, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        String pwd = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            pwd = (String) xmlObject.get("pwd");
        }
        if (pwd == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <?xml version="1.0"?>
        // <response>
        // <pwd>xxxxxxxxxxxx</pwd>
        // </response>

        return pwd;
    }

    /**
     * Passes com and DIR exactly as given and returns the result text.
     */
    @Override
    public String execProtect(String com, String path, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:exec_protect.cgiを実行します。
        final String cgiCommand = "exec_protect.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", com);
        cgiParameters.put("DIR", path);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        String result = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            result = (String) xmlObject.get("result");
        }
        if (result == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <response>
        // <result>ok</result>
        // </response>

        return result;
    }

    /**
     * Runs release_allprotect.cgi with no parameters and returns the result text.
     */
    @Override
    public String releaseAllProtect(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:release_allprotect.cgiを実行します。
        final String cgiCommand = "release_allprotect.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, null, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        String result = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            result = (String) xmlObject.get("result");
        }
        if (result == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <response>
        // <result>ok</result>
        // </response>

        return result;
    }

    /**
     * Sends path=<type> exactly as given; only the status is checked.
     */
    @Override
    public void switchCommpath(String type, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:switch_commpath.cgi?path={type}を実行します。
        final String cgiCommand = "switch_commpath.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("path", type);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Returns the path entry of the reply as text.
     */
    @Override
    public String getCommpath(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_commpath.cgiを実行します。
        final String cgiCommand = "get_commpath.cgi";
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, null, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        String path = null;

        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            path = (String) xmlObject.get("path");
        }
        if (path == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        // <response>
        // <path>http</path>
        // </response>

        return path;
    }

    /**
     * Returns the response map for the image at path.
     */
    @Override
    public Map<String, Object> getImageinfo(String path, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:get_imageinfo.cgiを実行します。
        final String cgiCommand = "get_imageinfo.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        final String expectedContentType = "text/xml";
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("DIR", path);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
        if (!cgiCommandResponse.getContentType().equals(expectedContentType)) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        LinkedHashMap<String, Object> response = null;
        OLYCameraXmlParser xmlParser = new OLYCameraXmlParser();
        LinkedHashMap<String, Object> xmlObject = xmlParser.dictionaryWithData(cgiCommandResponse.getContent());
        if (xmlObject != null) {
            response = uncheckedCastToMap(xmlObject.get("response"));
        }
        if (response == null) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException("The camera has returned a value that is broken or a value of the unexpected.");
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }

        return response;
    }

    /**
     * Runs register_myset.cgi; only status 200 is checked.
     */
    @Override
    public void registerMyset(double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:register_myset.cgiを実行します。
        final String cgiCommand = "register_myset.cgi";
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiCommandResponse = executeGetRequest(cgiCommand, null, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }

    /**
     * Sends the mode as com; only status 200 is checked.
     */
    @Override
    public void reqCalibration(String mode, double timeOut) throws OLYCameraCommandException {
        checkNetworkReachability();

        // CGI:req_calibration.cgi?com={mode}を実行します。
        final String cgiCommand = "req_calibration.cgi";
        LinkedHashMap<String, String> cgiParameters;
        final int expectedStatusCode = 200;
        CgiCommandResponse cgiCommandResponse;

        cgiParameters = new LinkedHashMap<>();
        cgiParameters.put("com", mode);
        cgiCommandResponse = executeGetRequest(cgiCommand, cgiParameters, timeOut);

        // 通信結果の正当性を確認します。
        if (cgiCommandResponse.getStatusCode() != expectedStatusCode) {
            OLYCameraCommandException cameraException = new OLYCameraCommandException(getStatusCodeErrorMessage(cgiCommandResponse));
            OLYCameraLog.d(cameraException.getMessage());
            throw cameraException;
        }
    }


    // endregion

    // region HTTP通信実行メソッド群の定義

    public static class CommandProgressEvent {
        /**
         * Progress snapshot handed to a CommandProgressListener: bytes done, expected total, and a
         * cancellation flag the listener may set. The total is 0 for the first Fast Transfer event
         * and negative when an HTTP reply declares no length.
         */
        public long getProcessed() {
            return mProcessed;
        }

        private long mProcessed;

        public long getTotal() {
            return mTotal;
        }

        private long mTotal;

        public boolean isCancellable() {
            return mIsCancellable;
        }

        private boolean mIsCancellable;

        /**
         * Protected, so only this class and its package read the flag; each download loop tests it
         * right after calling the listener.
         */
        protected boolean isCancellationRequested() {
            return mIsCancellationRequested;
        }

        private boolean mIsCancellationRequested;

        /**
         * Ignored on events created as not cancellable; every event built in this class passes
         * true, so each one can be cancelled.
         */
        public void requestCancellation() {
            if (mIsCancellable) {
                mIsCancellationRequested = true;
            }
        }

        public CommandProgressEvent(long processed, long total, boolean isCancellable) {
            mProcessed = processed;
            mTotal = total;
            mIsCancellable = isCancellable;
            mIsCancellationRequested = false;
        }
    }

    /**
     * Internal callback for raw byte progress; the public methods wrap it to convert counts into
     * OLYCameraCommandProgressEvent ratios and to pass cancellation back.
     */
    private interface CommandProgressListener extends EventListener {
        void onProgress(CommandProgressEvent event);
    }

    /**
     * Snapshot of one HTTP reply: status, headers, declared length and type are copied at
     * construction, while the body stays an open stream until getContent reads and caches it.
     */
    private static class CgiCommandResponse {
        protected String mRequestUrl;
        protected int mStatusCode;
        protected LinkedHashMap<String, String> mHeaderFields;
        protected long mContentLength;
        protected String mContentType;
        protected String mContentEncoding;
        /**
         * Open entity stream, read once by getContent and closed by the next request's task if
         * still unread.
         */
        protected InputStream mContentStream;
        /**
         * Cached body; once set, getContent returns this same array on every later call.
         */
        protected byte[] mContent;
        /**
         * Executor that runs the body read; it is the same one-thread executor that sent the
         * request.
         */
        protected Executor mContentDownloader;

        /**
         * Shared placeholder returned when no request could be sent because the instance was
         * closed. Its content length stays 0, so getContent returns an empty array, and its URL
         * and headers stay null.
         */
        public static CgiCommandResponse NullResponse = new CgiCommandResponse();

        static {
            // 503 is HTTP_UNAVAILABLE, which fails every status check; the type string Null
            // matches none of the expected content types.
            NullResponse.mStatusCode = HttpsURLConnection.HTTP_UNAVAILABLE;
            NullResponse.mContentType = "Null";
        }

        /**
         * Used for NullResponse, leaving every field at its default.
         */
        private CgiCommandResponse() {
        }

        /**
         * Copies everything it can from the reply up front; only the body stream is kept open.
         */
        public CgiCommandResponse(HttpUriRequest request, HttpResponse response, Executor contentDownloader) {
            mRequestUrl = request.getURI().toString();
            mStatusCode = response.getStatusLine().getStatusCode();
            mHeaderFields = new LinkedHashMap<>();
            mContentLength = 0;
            mContentType = null;
            mContentEncoding = null;
            mContentStream = null;
            mContent = null;
            mContentDownloader = contentDownloader;

            HttpEntity entity = response.getEntity();

            // Headers go into a LinkedHashMap by exact name, so a header repeated in the reply
            // keeps only its last value and lookups are case-sensitive.
            for (Header header : response.getAllHeaders()) {
                mHeaderFields.put(header.getName(), header.getValue());
            }

            // HttpEntity reports a negative length when the reply declares none; getContent treats
            // that as unknown and reads to the end of the stream.
            mContentLength = entity.getContentLength();

            if(entity.getContentType() != null)
                mContentType = entity.getContentType().getValue();

            if(entity.getContentEncoding() != null)
                mContentEncoding = entity.getContentEncoding().getValue();

            // A failure to open the stream leaves it null, and getContent then yields an empty
            // array.
            try {
                mContentStream = entity.getContent();
            } catch(IllegalStateException e) {
            } catch(IOException e) {
            }
        }

        public String getRequestUrl() {
            return mRequestUrl;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        /**
         * Returns the live map, not a copy.
         */
        public LinkedHashMap<String, String> getHeaderFields() {
            return mHeaderFields;
        }

        public String getContentType() {
            return mContentType;
        }

        public String getContentEncoding() {
            return mContentEncoding;
        }

        /**
         * Declared length as received: positive, 0, or negative when unknown.
         */
        public long getContentLength() {
            return mContentLength;
        }


        /**
         * Same as getContent(null): no progress events.
         */
        public byte[] getContent() throws OLYCameraCommandException {
            return getContent(null);
        }

        /**
         * Reads the body once, on the executor thread, while the caller blocks; the result is
         * cached so the status-error path and the command body can both read it. The listener is
         * used only on that first read; a cached body returns at once without events.
         */
        public byte[] getContent(final CommandProgressListener listener) throws OLYCameraCommandException {
            if (mContent == null) {
                // A declared length of 0 short-circuits without touching the stream.
                if (mContentLength == 0) {
                    mContent = new byte[0];
                    return mContent;
                }

                // The read is submitted to the executor rather than done here; since that executor
                // has one thread, a call made from a task already running on it would wait
                // forever.
                if (mContentStream != null) {
                    Callable<byte[]> callable = new Callable<byte[]>() {

                        @Override
                        public byte[] call() throws Exception {
                            InputStream input = mContentStream;

                            ByteArrayOutputStream output = new ByteArrayOutputStream();

                            byte[] buf = new byte[1024];
                            int bytesLength;
                            long totalWrittenLength = 0;

                            // Copies in reads of up to 1024 bytes; when a listener is set, each
                            // read raises an event with the running total and the declared length.
                            while ((bytesLength = input.read(buf, 0, buf.length)) != -1) {
                                output.write(buf, 0, bytesLength);

                                totalWrittenLength += bytesLength;

                                if (listener != null) {
                                    CommandProgressEvent event = new CommandProgressEvent(totalWrittenLength, mContentLength, true);
                                    listener.onProgress(event);
                                    // Cancellation throws inside the task; task.get below then
                                    // wraps it, so the caller sees an OLYCameraCommandException
                                    // whose cause chain holds this one.
                                    if (event.isCancellationRequested()) {
                                        throw new OLYCameraCommandException("Cancelled the download the response.");
                                    }
                                }
                            }

                            // A stream that ends short of the declared length fails: 4096 bytes
                            // read against a declared 5000 throws, while with a negative,
                            // undeclared length this test never fires.
                            if (output.size() < mContentLength) {
                                throw new OLYCameraCommandException("Cancelled the download the response.");
                            }

                            byte[] result = output.toByteArray();

                            output.close();

                            return result;
                        }
                    };
                    FutureTask<byte[]> task = new FutureTask<>(callable);
                    mContentDownloader.execute(task);

                    try {
                        // Any failure inside the task, or an interrupt while waiting, is wrapped
                        // as an OLYCameraCommandException.
                        mContent = task.get();
                    } catch (Throwable throwable) {
                        throw new OLYCameraCommandException(throwable);
                    }
                }

                // Reached when there was no stream; an empty array is cached so later calls do not
                // try again.
                if (mContent == null) {
                    mContent = new byte[0];
                }
            }

            return mContent;
        }
    }

    /**
     * Convenience form for commands with no query parameters.
     */
    private CgiCommandResponse executeGetRequest(String cgiCommand, double timeOut) throws OLYCameraCommandException {
        return executeGetRequest(cgiCommand, null, timeOut);
    }

    /**
     * Builds the GET URL from the prefix, command name and ordered parameters, sets the Host
     * header and the per-request timeouts, then runs it through executeHttpUriRequest.
     */
    private CgiCommandResponse executeGetRequest(String cgiCommand, LinkedHashMap<String, String> cgiParameters, double timeOut) throws OLYCameraCommandException {
        // CGI用のHTTP-GETコマンドを実行します。
        String url = mCgiUrlPrefix + "/" + cgiCommand;

        // Parameters are appended in LinkedHashMap insertion order, keys and values exactly as
        // given: {com=get, propname=ISO} gives prefix/get_camprop.cgi?com=get&propname=ISO. A null
        // or empty map adds no question mark.
        if (cgiParameters != null && cgiParameters.size() > 0) {
            String separator = "?";
            for (Map.Entry<String, String> parameter : cgiParameters.entrySet()) {
                url += separator + parameter.getKey() + "=" + parameter.getValue();
                separator = "&";
            }
        }

        HttpUriRequest requestMethod = new HttpGet(url);
        if (mRequestHttpHost != null) {
            requestMethod.setHeader("Host", mRequestHttpHost);
        }

        // timeOut is in seconds and truncated to whole milliseconds: 2.5 gives 2500 for both the
        // connect and the read timeout.
        requestMethod.getParams().setParameter("http.connection.timeout", (int) (timeOut * 1000.0));
        requestMethod.getParams().setParameter("http.socket.timeout", (int) (timeOut * 1000.0));

        return executeHttpUriRequest(requestMethod);
    }

    /**
     * Same URL building as executeGetRequest; postContent becomes the request body with whatever
     * content type the caller set on it.
     */
    private CgiCommandResponse executePostRequest(String cgiCommand, LinkedHashMap<String, String> cgiParameters, AbstractHttpEntity postContent, double timeOut) throws OLYCameraCommandException {
        // CGI用のHTTP-POSTコマンドを実行します。
        String url = mCgiUrlPrefix + "/" + cgiCommand;

        if (cgiParameters != null && cgiParameters.size() > 0) {
            String separator = "?";
            for (Map.Entry<String, String> parameter : cgiParameters.entrySet()) {
                url += separator + parameter.getKey() + "=" + parameter.getValue();
                separator = "&";
            }
        }

        HttpPost requestMethod = new HttpPost(url);
        // A null postContent sends a POST with no body.
        if (postContent != null) {
            requestMethod.setEntity(postContent);
        }
        if (mRequestHttpHost != null) {
            requestMethod.setHeader("Host", mRequestHttpHost);
        }

        requestMethod.getParams().setParameter("http.connection.timeout", (int) (timeOut * 1000.0));
        requestMethod.getParams().setParameter("http.socket.timeout", (int) (timeOut * 1000.0));

        return executeHttpUriRequest(requestMethod);
    }

    /**
     * The response from the previous request; it is read and replaced only inside tasks on the one
     * executor thread of the current session.
     */
    private CgiCommandResponse mLastResponse;

    /**
     * Runs one request on the executor and waits for it. Returns NullResponse when already closed,
     * otherwise the new CgiCommandResponse; any failure to send becomes an
     * OLYCameraCommandException.
     */
    private CgiCommandResponse executeHttpUriRequest(final HttpUriRequest request) throws OLYCameraCommandException {
        CgiCommandResponse response = null;

        OLYCameraLog.d("The instance sends a request to the camera. URL=%s", request.getURI().toString());

        // The executor is null only after close, which another thread may call at any time.
        final ExecutorService httpExecutor = mHttpExecutor;
        if (httpExecutor == null) {
            // すでにshutdown()を呼び出している
            return CgiCommandResponse.NullResponse;
        }

        // Runs on the executor thread, so closing the old stream, sending, and recording
        // mLastResponse happen without another request interleaving.
        Callable<CgiCommandResponse> callable = new Callable<CgiCommandResponse>() {

            @Override
            public CgiCommandResponse call() throws Exception {
                // The client refuses a request while the previous response is unreleased.
                if (mLastResponse != null && mLastResponse.mContentStream != null) {
                    mLastResponse.mContentStream.close();
                }
                HttpResponse httpResponse = null;
                httpResponse = executeHttpRequest(request);
                // The new response is remembered so the next request can close its stream if its
                // body was never read.
                return mLastResponse = new CgiCommandResponse(request, httpResponse, httpExecutor);
            }
        };

        FutureTask<CgiCommandResponse> task = new FutureTask<>(callable);

        try {
            httpExecutor.execute(task);
            // Blocks the caller until the task finishes; RejectedExecutionException after close,
            // IOException from the client and interrupts all end up wrapped here.
            response = task.get();
        } catch (Throwable throwable) {
            throw new OLYCameraCommandException(throwable);
        }

        if (response == null) {
            response = CgiCommandResponse.NullResponse;
        }

        return response;
    }

    /**
     * Sends one request and returns its response. The Bluetooth LE session overrides this to carry
     * the request over its own link instead of HTTP.
     */
    protected HttpResponse executeHttpRequest(HttpUriRequest request) throws IOException {
        return mHttpClient.execute(request);
    }

    /**
     * Builds the error text for an unexpected status. For status 520 with a body it also tries to
     * read an errorcode root element, giving e.g. The server that '<url>' was requested gave back
     * status 520. (errorcode=5).
     */
    private String getStatusCodeErrorMessage(CgiCommandResponse cgiResponse) {
        String format = "The server that '%s' was requested gave back status %d.";

        byte[] content = null;
        // Reading the body here consumes the stream, but getContent caches it; a read failure
        // leaves content null and skips the errorcode step.
        try {
            content = cgiResponse.getContent();
        } catch(OLYCameraCommandException ex) {
            ;
        }

        // Only status 520 triggers parsing; every other status uses the plain message.
        if (cgiResponse.getStatusCode() == 520 && content != null) {
            OLYCameraLog.d(new String(content));
            String errorcode = null;
            try {
                // DOCTYPE declarations are refused when the parser supports that feature; if it
                // does not, the setting is skipped and parsing goes ahead.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // 外部エンティティを解決しないようにDOCTYPE宣言を拒否します。
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(new ByteArrayInputStream(cgiResponse.getContent()));

                // Only a document whose first child is named errorcode counts, and that element's
                // first child node supplies the text; any parse error or other shape leaves
                // errorcode null.
                Node rootNode = doc.getFirstChild();
                if ("errorcode".equals(rootNode.getNodeName())) {
                    Node errorcodeValueNode = rootNode.getFirstChild();
                    if (errorcodeValueNode != null) {
                        errorcode = errorcodeValueNode.getNodeValue();
                    }
                }
            } catch(Throwable ex) {
            }

            // The error code is added to the format string before the final String.format call
            // fills in URL and status.
            if (errorcode != null) {
                format += String.format(" (errorcode=%s)", errorcode);
            }
        }

        // The URL fills %s and the status fills %d; for NullResponse the URL prints as null and
        // the status as 503.
        return String.format(format, cgiResponse.getRequestUrl(), cgiResponse.getStatusCode());
    }

    // endregion

    // region FastTransferプロトコル関連

    private enum FastTransferRequestCode {
        /**
         * Codes written as one byte into the request and echoed in the response header, where they
         * have to match what was sent.
         */
        Unknown(0),
        GetDcfimg(1),
        GetResizeimg(2),
        GetScreennail(3);

        public int getIntValue() {
            return mIntValue;
        }

        private int mIntValue;

        FastTransferRequestCode(int intValue) {
            mIntValue = intValue;
        }
    }

    /**
     * Builds the binary Fast Transfer request: a 16-byte fixed header, then a length-prefixed,
     * zero-terminated UTF-8 parameter, with the total length written big-endian into the first
     * four bytes.
     */
    private static class FastTransferRequest {
        public String getHost() {
            return mHost;
        }

        private String mHost;

        public int getPort() {
            return mPort;
        }

        private int mPort;

        public int getTid() {
            return mTid;
        }

        private int mTid;

        public int getRequestCode() {
            return mRequestCode;
        }

        private int mRequestCode;

        public String getParameter() {
            return mParameter;
        }

        private String mParameter;

        /**
         * The request code is stored as its int value, ready to be written as one byte.
         */
        public FastTransferRequest(String host, int port, int tid, FastTransferRequestCode requestCode, String parameter) {
            mHost = host;
            mPort = port;
            mTid = tid;
            mRequestCode = requestCode.getIntValue();
            mParameter = parameter;
        }

        /**
         * Layout, all big-endian: 4 bytes total length, 1 byte request code, 1 byte tid, 2 zero
         * bytes, 4 zero bytes, 4 zero bytes, then 1 length byte, the parameter bytes and a 0
         * terminator.
         */
        public byte[] getBytes() {
            ByteArrayBuffer requestByteBuffer = new ByteArrayBuffer(1024);

            // Placeholder for the total length, which is only known once the parameter is
            // appended, and is patched in below.
            appendUInt32(requestByteBuffer, 0); // DUMMY DATA 4 byte

            appendUInt8(requestByteBuffer, getRequestCode());
            appendUInt8(requestByteBuffer, getTid());

            appendUInt16(requestByteBuffer, 0); // DUMMY INFO

            appendUInt32(requestByteBuffer, 0); // TOTAL SIZE
            appendUInt32(requestByteBuffer, 0); // DATA SIZE

            // PARAM START
            byte[] parameter;
            try {
                parameter = getParameter().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                parameter = new byte[0];
            }
            // The length byte counts the terminator too: DIR=/a is 6 bytes, so it writes 7, then
            // the 6 bytes, then 0, making a 24-byte request (16 + 1 + 6 + 1).
            appendUInt8(requestByteBuffer, parameter.length + 1);
            requestByteBuffer.append(parameter, 0, parameter.length);
            appendUInt8(requestByteBuffer, 0);
            // PARAM END

            byte[] bytes;

            bytes = requestByteBuffer.toByteArray();

            // 先頭4バイトに要求全体の長さを書き込みます。
            int requestTotalSize = requestByteBuffer.length();
            // For that 24-byte request the first four bytes become 00 00 00 18.
            bytes[0] = (byte) ((requestTotalSize >> 24) & 0xFF);
            bytes[1] = (byte) ((requestTotalSize >> 16) & 0xFF);
            bytes[2] = (byte) ((requestTotalSize >> 8) & 0xFF);
            bytes[3] = (byte) ((requestTotalSize >> 0) & 0xFF);

            return bytes;
        }

        /**
         * Keeps only the low 8 bits: 7 is written as the single byte 0x07.
         */
        private static void appendUInt8(ByteArrayBuffer buffer, int value) {
            buffer.append((byte) (value & 0xFF));
        }

        /**
         * Big-endian, high byte first: 0x1234 is written as 12 then 34.
         */
        private static void appendUInt16(ByteArrayBuffer buffer, int value) {
            byte[] values = new byte[2];
            values[0] = (byte) ((value >> 8) & 0xFF);
            values[1] = (byte) ((value >> 0) & 0xFF);

            buffer.append(values, 0, values.length);
        }

        /**
         * Big-endian, four bytes: 24 is written as 00 00 00 18.
         */
        private static void appendUInt32(ByteArrayBuffer buffer, int value) {
            byte[] values = new byte[4];
            values[0] = (byte) ((value >> 24) & 0xFF);
            values[1] = (byte) ((value >> 16) & 0xFF);
            values[2] = (byte) ((value >> 8) & 0xFF);
            values[3] = (byte) ((value >> 0) & 0xFF);

            buffer.append(values, 0, values.length);
        }
    }

    /**
     * Decoded form of the 16-byte header the camera sends before the body: total length, status,
     * request code and tid.
     */
    private static class FastTransferResponseHeader {
        public long getContentLength() {
            return mContentLength;
        }

        private long mContentLength = 0;

        public int getStatusCode() {
            return mStatusCode;
        }

        private int mStatusCode = -1;

        public int getRequestCode() {
            return mRequestCode;
        }

        private int mRequestCode = -1;

        public int getTid() {
            return mTid;
        }

        private int mTid = 0;

        /**
         * Requires exactly 16 bytes, else null. Reads bytes 0 to 3 as the total length, then
         * status, request code and tid from bytes 4, 5 and 6; the remaining nine bytes are not
         * examined.
         */
        public static FastTransferResponseHeader parse(byte[] bytes) {
            if (bytes == null || bytes.length != 16) {
                return null;
            }

            ByteBuffer buffer = ByteBuffer.wrap(bytes);

            FastTransferResponseHeader instance = new FastTransferResponseHeader();

            // The sent total includes the 16 header bytes, so 1040 here means 1024 bytes of body.
            instance.mContentLength = getUInt32(buffer) - bytes.length;
            instance.mStatusCode = getUInt8(buffer);
            instance.mRequestCode = getUInt8(buffer);
            instance.mTid = getUInt8(buffer);

            return instance;
        }

        /**
         * ByteBuffer.get returns a signed byte; adding 256 to negatives maps 0xFF from -1 to 255.
         */
        private static int getUInt8(ByteBuffer buffer) {
            int result = buffer.get();
            if (result < 0) result += 256;
            return result;
        }

        /**
         * Each byte is first made unsigned, then shifted into place, high byte first: 00 00 04 10
         * gives 1040.
         */
        private static long getUInt32(ByteBuffer buffer) {
            byte[] bytes = new byte[4];
            buffer.get(bytes);

            long result = 0;
            result |= (long) ((bytes[0] < 0 ? bytes[0] + 256 : bytes[0]) << 24);
            result |= (long) ((bytes[1] < 0 ? bytes[1] + 256 : bytes[1]) << 16);
            result |= (long) ((bytes[2] < 0 ? bytes[2] + 256 : bytes[2]) << 8);
            result |= (long) ((bytes[3] < 0 ? bytes[3] + 256 : bytes[3]) << 0);
            return result;
        }
    }

    /**
     * Runs one Fast Transfer exchange over a new TCP socket and keeps the status and body it
     * produced.
     */
    private static class FastTransferResponse {
        /**
         * Status byte values; only SC_SUCCESS lets a transfer go on to read the body.
         */
        public static final int SC_SUCCESS = 0;
        public static final int SC_FAIL = 1;

        /**
         * Builds the response object and runs the exchange synchronously, returning only after the
         * body is complete, or throwing.
         */
        public static FastTransferResponse execute(FastTransferRequest request, Executor connectionExecutor, double timeOut, final CommandProgressListener listener) throws OLYCameraCommandException {
            FastTransferResponse instance = new FastTransferResponse(request, connectionExecutor);

            instance.execute(timeOut, listener);

            return instance;
        }

        private FastTransferRequest mRequest;
        private Executor mConnectionExecutor;

        /**
         * Stays -1 until the whole body arrives, then takes the header status, which was already
         * required to equal SC_SUCCESS.
         */
        private int mStatusCode;
        private byte[] mContent;

        private FastTransferResponse(FastTransferRequest request, Executor connectionExecutor) {
            mRequest = request;

            mStatusCode = -1;
            mContent = null;

            mConnectionExecutor = connectionExecutor;
        }

        /**
         * Does all socket work on the connection executor and waits for it, so within one open
         * session Fast Transfer never overlaps a CGI request or body download.
         */
        private void execute(final double timeOut, final CommandProgressListener listener) throws OLYCameraCommandException {
            // A new socket for each request; connections are not reused between transfers.
            final Socket socket = new Socket();

            FutureTask<Void> task = new FutureTask<>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    run();
                    return null;
                }

                private void run() throws OLYCameraCommandException {
                    try {
                        // Connect timeout and read timeout both come from timeOut in seconds: 1.5
                        // gives 1500 ms. A timeOut of 0 gives 0, which Java sockets treat as no
                        // timeout.
                        socket.connect(new InetSocketAddress(mRequest.getHost(), mRequest.getPort()), (int) (timeOut * 1000.0));
                    } catch(IOException ex) {
                        throw new OLYCameraCommandException("Could not connect to the server.");
                    }

                    try {
                        // A failure to set the read timeout closes the connected socket before
                        // throwing.
                        socket.setSoTimeout((int) (timeOut * 1000.0));
                    } catch(SocketException ex) {
                        closeNoException(null, null, socket);
                        throw new OLYCameraCommandException("Could not connect to the server.");
                    }

                    InputStream input = null;
                    OutputStream output = null;

                    try {
                        input = socket.getInputStream();
                    } catch(IOException ex) {
                        throw new OLYCameraCommandException("Could not connect to the server.");
                    }

                    try {
                        output = socket.getOutputStream();
                    } catch(IOException ex) {
                        closeNoException(input, null, socket);
                        throw new OLYCameraCommandException("Could not connect to the server.");
                    }

                    // An initial (0, 0) event lets the listener cancel before anything is sent.
                    if (listener != null) {
                        CommandProgressEvent event = new CommandProgressEvent(0, 0, true);
                        listener.onProgress(event);
                        if (event.isCancellationRequested()) {
                            closeNoException(input, output, socket);
                            throw new OLYCameraCommandException("Cancelled the download the response.");
                        }
                    }

                    // The whole request goes out in a single write.
                    byte[] requestBytes = mRequest.getBytes();
                    try {
                        output.write(requestBytes);
                    } catch(IOException ex) {
                        closeNoException(input, output, socket);
                        throw new OLYCameraCommandException("Could not send the server a request.");
                    }

                    int readLength;
                    byte[] responseHeaderBytes = new byte[16];
                    readLength = -1;

                    try {
                        // The header has to arrive in a single read of exactly 16 bytes; a read
                        // returning fewer fails the transfer even if the rest would follow.
                        readLength = input.read(responseHeaderBytes, 0, responseHeaderBytes.length);
                    } catch(IOException ex) {
                        closeNoException(input, output, socket);
                        throw new OLYCameraCommandException("Could not receive a response from the server.");
                    }

                    if (readLength != responseHeaderBytes.length) {
                        closeNoException(input, output, socket);
                        throw new OLYCameraCommandException("Could not receive a response from the server.");
                    }

                    FastTransferResponseHeader header = FastTransferResponseHeader.parse(responseHeaderBytes);
                    if (header == null) {
                        closeNoException(input, output, socket);
                        throw new OLYCameraCommandException("Could not receive a response from the server.");
                    }

                    // Request code and tid must echo what was sent, so a reply to a different
                    // request is rejected.
                    if (header.getRequestCode() != mRequest.getRequestCode() || header.getTid() != mRequest.getTid()) {
                        closeNoException(input, output, socket);
                        throw new OLYCameraCommandException("The received response is different from what the request was expected.");
                    }

                    // Any non-zero status is reported as not found, whatever its value.
                    if (header.getStatusCode() != FastTransferResponse.SC_SUCCESS) {
                        closeNoException(input, output, socket);
                        throw new OLYCameraCommandException("The requested URL was not found on this server.");
                    }

                    // The body is buffered in one array, so its length has to fit in an int.
                    if (header.getContentLength() > Integer.MAX_VALUE) {
                        closeNoException(input, output, socket);
                        throw new OLYCameraCommandException("The received data is too large.");
                    }

                    int contentLength = (int) header.getContentLength();
                    // A zero or negative body length counts as failure, which is why a normal
                    // return always carries content.
                    if (contentLength <= 0) {
                        closeNoException(input, output, socket);
                        throw new OLYCameraCommandException("The received data is empty.");
                    }

                    byte[] contentBlock = new byte[1024];
                    // Capacity is preset to the full length, so the buffer does not need to grow
                    // during the loop.
                    ByteArrayBuffer contentBuffer = new ByteArrayBuffer(contentLength);

                    int remainContentLength = contentLength;

                    // Reads up to 1024 bytes at a time until the declared length is consumed; end
                    // of stream before that is treated as a lost connection.
                    while (remainContentLength > 0) {
                        try {
                            readLength = input.read(contentBlock, 0, contentBlock.length);
                        } catch(IOException ex) {
                            closeNoException(input, output, socket);
                            throw new OLYCameraCommandException("The server connection lost.");
                        }

                        if (readLength == -1) {
                            if (remainContentLength != 0) {
                                closeNoException(input, output, socket);
                                throw new OLYCameraCommandException("The server connection lost.");
                            }
                            break;
                        } else {
                            contentBuffer.append(contentBlock, 0, readLength);
                            remainContentLength -= readLength;
                        }

                        // After each read the listener sees the bytes received so far over the
                        // total: a 3000-byte body read as 1024, 1024 and 952 yields 1024, 2048 and
                        // 3000 of 3000.
                        if (listener != null) {
                            CommandProgressEvent event = new CommandProgressEvent(contentLength - remainContentLength, contentLength, true);
                            listener.onProgress(event);
                            if (event.isCancellationRequested()) {
                                closeNoException(input, output, socket);
                                throw new OLYCameraCommandException("Cancelled the download the response.");
                            }
                        }
                    }

                    // Streams and socket are closed before the results are stored.
                    closeNoException(input, output, socket);

                    mStatusCode = header.getStatusCode();
                    mContent = contentBuffer.toByteArray();
                }
            });
            // Queued behind any running CGI task on the same single thread.
            mConnectionExecutor.execute(task);

            try {
                // task.get wraps failures in ExecutionException, which is wrapped again here, so
                // callers find the socket-level message in the cause chain.
                task.get();
            } catch (Throwable throwable) {
                throw new OLYCameraCommandException(throwable);
            }
        }

        /**
         * Closes each non-null resource on its own, so a failure closing one still lets the others
         * close; errors are only printed.
         */
        private void closeNoException(InputStream input, OutputStream output, Socket socket) {
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            if (output != null)
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public byte[] getContent() {
            return mContent;
        }
    }

    /**
     * Sends a Fast Transfer request to the current CGI host on fixed port 65100 with tid 0,
     * running it on the HTTP executor.
     */
    private FastTransferResponse executeFastTransferRequest(FastTransferRequestCode requestCode, String parameter, double timeOut, CommandProgressListener listener) throws OLYCameraCommandException {
        OLYCameraLog.d("The instance sends a request to the camera using Fast Transfer protocol. code=%s, parameter=%s", requestCode, parameter);

        // Returns null once close has cleared the executor, instead of throwing.
        if (mHttpExecutor == null) {
            // すでにshutdown()を呼び出している
            return null;
        }

        // mCgiHost is read at call time, so a host change after open applies here at once.
        FastTransferRequest request = new FastTransferRequest(mCgiHost, 65100, 0, requestCode, parameter);
        return FastTransferResponse.execute(request, mHttpExecutor, timeOut, listener);
    }

    // endregion

    // region その他の非Publicヘルパーメソッド群の定義

    private ArrayList<OLYCameraFileInfo> extractFileListFromData(byte[] data) {
        // Parses the plain-text file list: the first line is a version tag that must equal VER_100
        // ignoring case, then one file per line. Any line that OLYCameraFileInfo.parse rejects
        // voids the whole list.
        if (data == null) {
            return null;
        }

        ArrayList<OLYCameraFileInfo> list = new ArrayList<>();

        // Decoded with the platform default charset.
        String text = new String(data);
        // Lines end in CRLF; String.split drops trailing empty strings, so a final CRLF adds no
        // empty item, and an empty body gives one empty item that fails the version test.
        String[] items = text.split("\r\n");

        if (items.length <= 0) {
            return null;
        }

        String version = items[0];
        if (!version.equalsIgnoreCase("VER_100")) {
            return null;
        }

        boolean invalidFileInfoFound = false;
        // Starts at 1 to skip the version line; the first unparsable line stops the loop.
        for (int li = 1; li < items.length; li++) {
            String item = items[li];
            OLYCameraFileInfo fileInfo = OLYCameraFileInfo.parse(item);
            if (fileInfo == null) {
                invalidFileInfoFound = true;
                break;
            }

            list.add(fileInfo);
        }

        if (invalidFileInfoFound) {
            return null;
        }

        return list;
    }

    /**
     * Parses text such as 0012x0345 into Point(12, 345); null input gives null.
     */
    protected static Point PointFromCameraPointText(String text) {
        if (text == null) {
            return null;
        }

        // The pattern is anchored at both ends, so extra text, signs or spaces give null, while
        // more digits than an int holds make parseInt throw NumberFormatException.
        Pattern pattern = Pattern.compile("^(\\d+)x(\\d+)$");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String xtext = matcher.group(1);
            String ytext = matcher.group(2);
            return new Point(Integer.parseInt(xtext), Integer.parseInt(ytext));
        }

        return null;
    }

    /**
     * Null passes through as null; any other value that is not a LinkedHashMap throws
     * ClassCastException at this cast, since the generic part is erased but the LinkedHashMap type
     * is still checked.
     */
    private LinkedHashMap<String, Object> uncheckedCastToMap(Object object) {
        //noinspection unchecked
        return (LinkedHashMap<String, Object>) object;
    }

    // endregion
}
