/*
 * Static wrapper around one shared AsyncHttpClient that prefixes every path with the base URL and
 * attaches standard headers. Each public method builds the full URL with getFullUrl and a fresh
 * header array with getBaseHeaders, then hands both to the client together with the caller's
 * response handler, which receives the result asynchronously. Settings such as the cookie store
 * live on the shared client, so they apply to every request made after they are set.
 */
package com.torlavio.di3xian.c.utils;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.message.BasicHeader;

public class HttpClient {

    private static final String TAG = HttpClient.class.getSimpleName();

    // The system property "di3xian.baseUrl" points the app at another backend, such as a local one.
    private static String BASE_URL = System.getProperty("di3xian.baseUrl", "https://api.app.example");

    /**
     * Shared by all calls, so per-client settings such as the cookie store affect every request.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    static {
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
    }

    /**
     * Cookies are persisted through the given context and used for requests made after this call.
     */
    public static void enableCookieStore(Context ctx) {
        PersistentCookieStore myCookieStore = new PersistentCookieStore(ctx);
        client.setCookieStore(myCookieStore);
    }

    private static Header[] getBaseHeaders() {
        return getBaseHeaders(null);
    }

    /**
     * Built anew for every request, so each one carries its own Request-Id, an upper-case random
     * UUID.
     */
    private static Header[] getBaseHeaders(Header[] headers) {

        String requestId = UUID.randomUUID().toString().toUpperCase();
        Header header1 = new BasicHeader("p", "a");
        Header header2 = new BasicHeader("Request-Id", requestId);
        Header header3 = new BasicHeader("Accept", "application/torlavio-json; version=1.2");
        Log.w(TAG, "Request-Id:" + requestId);
        List<Header> headersArrList = new ArrayList<Header>();
        headersArrList.add(header1);
        headersArrList.add(header2);
        headersArrList.add(header3);
        // Caller headers are appended after the three base headers and do not replace them, so a
        // repeated name is sent twice.
        if (headers != null) {
            for (Header header : headers) {
                headersArrList.add(header);
            }
        }
        Header[] allHeaders = new Header[headersArrList.size()];
        headersArrList.toArray(allHeaders);

        return allHeaders;
    }

    public static void get(String url, AsyncHttpResponseHandler res) {
        get(url, null, res);
    }

    public static void get(String url, Header[] headers, AsyncHttpResponseHandler res) {
        // No query parameters are passed; any must already be part of url.
        client.get(null, getFullUrl(url), getBaseHeaders(headers), null, res);
    }

    // No content type is passed, so the body's own one is sent: form fields or multipart for
    // RequestParams, and what the entity says for put.
    public static void post(String url, RequestParams params, AsyncHttpResponseHandler res) {
        client.post(null, getFullUrl(url), getBaseHeaders(), params, null, res);
    }

    public static void post(String url, RequestParams params, Header[] headers, AsyncHttpResponseHandler res) {
        client.post(null, getFullUrl(url), getBaseHeaders(headers), params, null, res);
    }

    /**
     * No custom headers can be added to put and delete; they carry only the base headers.
     */
    public static void put(String url, HttpEntity entity, AsyncHttpResponseHandler res) {
        client.put(null, getFullUrl(url), getBaseHeaders(), entity, null, res);
    }

    public static void delete(String url, AsyncHttpResponseHandler res) {
        client.delete(null, getFullUrl(url), getBaseHeaders(), res);
    }

    private static String getFullUrl(String relativeUrl) {
        String requestUrl = BASE_URL + relativeUrl;
        Log.w(TAG, requestUrl);
        return requestUrl;
    }
}
