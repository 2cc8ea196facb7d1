/*
 * Sends each request on its own new thread and turns the reply into an ApiCall. start2 builds a
 * task whose constructor starts the thread; run() takes the ApiCall's body, sends it as a GET
 * query or a POST form, reads the reply as text and hands it to a ProviderConfig, whose
 * createResult builds the response ApiCall delivered through onResult. A failure also becomes a
 * result: sendError wraps an ErrorMessages text in a small result XML and sends it down the same
 * path. All tasks share one static HTTP client.
 */
package com.calrovio.epub.net;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * The class is responsible to send request and wait response from server.
 * <p>The most important method is start2()</p>
 */
public class HttpTask extends ErrorMessages implements Runnable {

    /**
     * Shared by every task and built on first use by createClient.
     */
    private static DefaultHttpClient httpClient = null;
    private static SocketFactory sslFactory = null;
    /**
     * Limit of pooled connections per route for the shared client.
     */
    private static int maxConnections = 5;
    private String url;

    private FeedNotifier callback;
    /**
     * When true, progress and error events are held back and only a successful result is
     * delivered; start2 always passes false.
     */
    private boolean invisible = false;
    /**
     * A ProviderConfig subclass with a no-arg constructor, instantiated for each reply; null
     * selects ResultProvider.create().
     */
    private Class resultClass = null;
    /**
     * Simple name of the request's class; RequestParams.getClassName prefixes it with a package,
     * so the reply is built as an instance of the same simple name there.
     */
    private String className;
    private String charset = null;
    private ExtraData extra = null;
    private Context context = null;
    private ApiCall apiCall;
    private String method = null;


    private HttpTask(Context context, Class resultClass, FeedNotifier callback,
                     String url, ApiCall apiCall, boolean invisible, String charset,
                     String method, ExtraData extraData) {

        this.resultClass = resultClass;
        this.callback = callback;
        this.url = url;
        this.className = apiCall.getClass().getSimpleName();
        this.apiCall = apiCall;
        this.invisible = invisible;
        this.charset = charset;
        this.method = method;
        extra = extraData;
        this.context = context;

        // Started last, after every field is set, because run() reads them on the new thread;
        // callbacks therefore fire on that thread, not the caller's.
        new Thread(this).start();
    }

    private DefaultHttpClient createClient() {
        // Because the client is cached in a static field, the timeouts of the ApiCall that first
        // reaches here apply to every later request.
        if (httpClient == null) {
            BasicHttpParams basicHttpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(basicHttpParams, apiCall.getConnectTimeout());
            HttpConnectionParams.setSoTimeout(basicHttpParams, apiCall.getSocketTimeout());
            ConnManagerParams.setMaxConnectionsPerRoute(basicHttpParams, new ConnPerRouteBean(maxConnections));
            HttpConnectionParams.setSocketBufferSize(basicHttpParams, 8192);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            if (sslFactory != null) {
                schemeRegistry.register(new Scheme("https", sslFactory, 443));
            } else {
                schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            }
            ThreadSafeClientConnManager connectionManager =
                    new ThreadSafeClientConnManager(basicHttpParams, schemeRegistry);
            httpClient = new DefaultHttpClient(connectionManager, basicHttpParams);
        }
        return httpClient;
    }

    public static void start2(Context context, Class resultClass, FeedNotifier callback,
                              String url, ApiCall apiCall, String charset, String method,
                              ExtraData extraData) {
        // Returns at once; the outcome arrives later through callback.
        new HttpTask(context, resultClass, callback, url, apiCall, false, charset, method, extraData);
    }

    private void sendError(String msg, String logMsg) {
        ProviderConfig obj = null;
        // Code N and desc are what BaseRequest.parseError reads from a result element: a response
        // class whose parseResult finds no code under its own tag falls back to this element and
        // gets code N and msg.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
        xml += "<result><code>N</code><desc><![CDATA[" + msg + "]]></desc></result>";
        try {
            if (resultClass != null)
                obj = (ProviderConfig) resultClass.newInstance();
            else
                obj = (ProviderConfig) ResultProvider.create();
            obj.setXml(xml);
            obj.setSource(url);
            obj.setStoreName(className);
            obj.setExtra(extra);
            obj.setContext(context);
            // The error reaches the caller like a normal reply, through onResult and
            // getResultCode.
            callback.onResult(obj.createResult());
        } catch (Exception e) {
            // Only when building that result fails does the caller get onError.
            callback.onError(new RequestException(msg));
            callback.onStart();
        }
    }

    @Override
    public void run() {
        // Which error message to report depends on the stage the failure happened in
        int exceptionType = 0; //unknown
        BufferedReader bufferedReader;
        HttpPost httpPost = null;
        HttpGet httpGet = null;
        HttpClient httpclient = null;

        try {
            // For a visible task the order is onFinish now, onCancel and onData(url) before
            // sending, onEnd and onUrl(url) once the reply is read or the request fails, then the
            // result.
            if (callback != null && !invisible) callback.onFinish();
            RequestBody requestBody = apiCall.buildBody();

            httpclient = createClient();
            // Only the exact lowercase "get" sends a GET and any other non-null value posts; a
            // null method throws here, before the network stage, and is reported with
            // messageUnknown.
            if (method.equals("get")) {
                String postParam = requestBody.toString();
                // With params os_type=android&lang=en the url gains ?os_type=android&lang=en; url
                // is reassigned, so onData, onUrl and setSource later see the full query URL.
                if (postParam != null && !postParam.isEmpty()) {
                    url = url + "?" + postParam;
                }
                httpGet = new HttpGet(url);
                // With no charset the header names utf-8; the same charset later decodes the
                // reply, where null means the platform default.
                if (charset == null) {
                    httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                } else {
                    httpGet.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
                }
            } else {
                httpPost = new HttpPost(url);
                if (charset == null) {
                    httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
                } else {
                    httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
                }
                // The body is the UTF-8 bytes of RequestParams' form string.
                byte[] postParam = requestBody.getBytes();
                httpPost.setEntity(new ByteArrayEntity(postParam));
            }


            if (callback != null && !invisible) callback.onCancel();
            if (callback != null && !invisible) callback.onData(url);

            // Failures from here until execute returns are reported with messageNetwork and those
            // after it with messageHttp; timeouts and RequestException have their own catches.
            exceptionType = 1; //network
            HttpResponse httpResponse = null;
            if (httpPost != null) {
                httpResponse = httpclient.execute(httpPost);
            } else if (httpGet != null) {
                httpResponse = httpclient.execute(httpGet);
            }
            exceptionType = 2; //http
            // httpResponse is not null here, since one of the two branches above built exactly one
            // of httpPost and httpGet.
            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {

                // A pushback capacity of 3 lets the three peeked bytes be returned to the stream.
                PushbackInputStream in = new PushbackInputStream(httpResponse.getEntity().getContent(), 3);
                byte[] b = new byte[3];
                in.read(b, 0, b.length);
                // skip a UTF-8 byte order mark
                if (!(b[0] == (byte) 0xEF && b[1] == (byte) 0xBB && b[2] == (byte) 0xBF)) {
                    in.unread(b, 0, b.length);
                }

                if (charset == null) {
                    bufferedReader = new BufferedReader(new InputStreamReader(in));
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(in, charset));
                }

                StringWriter buffer = new StringWriter();
                // Reads in 10240-char chunks until end of stream, so the whole reply is held in
                // memory as one string.
                char[] rbuf = new char[10240];
                for (; ; ) {
                    int readSize = bufferedReader.read(rbuf);
                    if (-1 == readSize)
                        break;
                    buffer.write(rbuf, 0, readSize);
                }

                bufferedReader.close();
                if (callback != null && !invisible) callback.onEnd();
                if (callback != null && !invisible) callback.onUrl(url);
                // A resultClass that does not extend ProviderConfig fails this cast, and the
                // failure is reported with messageHttp because exceptionType is 2 by now.
                ProviderConfig obj = null;
                if (resultClass != null)
                    obj = (ProviderConfig) resultClass.newInstance();
                else
                    obj = (ProviderConfig) ResultProvider.create();
                obj.setXml(buffer.toString());
                obj.setSource(url);
                obj.setStoreName(className);
                obj.setExtra(extra);
                obj.setContext(context);
                // Delivered even when invisible is true, unlike progress and error events.
                if (callback != null) callback.onResult(obj.createResult());
            } else {
                // Consuming the entity releases the pooled connection for reuse.
                if (httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
                if (callback != null && !invisible) callback.onEnd();
                if (callback != null && !invisible) callback.onUrl(url);
                // The reason phrase goes in as logMsg, while the text in the result is
                // messageHttp.
                if (callback != null && !invisible)
                    sendError(messageHttp, statusLine.getReasonPhrase());
            }

        } catch (RequestException e) {
            // A RequestException, which createResult may throw, supplies its own message.
            if (callback != null && !invisible) callback.onEnd();
            if (callback != null && !invisible) callback.onUrl(url);
            if (callback != null && !invisible) sendError(e.getMessage(), "");
        } catch (ConnectTimeoutException e) {
            // Connect and socket timeouts both report messageTimeout.
            if (callback != null && !invisible) callback.onEnd();
            if (callback != null && !invisible) callback.onUrl(url);
            if (callback != null && !invisible) sendError(messageTimeout, "");
        } catch (SocketTimeoutException e) {
            if (callback != null && !invisible) callback.onEnd();
            if (callback != null && !invisible) callback.onUrl(url);
            if (callback != null && !invisible) sendError(messageTimeout, "");
        } catch (Throwable ex) {
            if (callback != null && !invisible) callback.onEnd();
            if (callback != null && !invisible) callback.onUrl(url);

            String msg = "";
            // exceptionType records how far run() got: 0 before sending, 1 during execute, 2 after
            // a response arrived.
            switch (exceptionType) {
                case 0:
                    msg = messageUnknown;
                    break;
                case 1:
                    msg = messageNetwork;
                    break;
                case 2:
                    msg = messageHttp;
                    break;
            }
            if (callback != null && !invisible) sendError(msg, "");
        }
    }

}
