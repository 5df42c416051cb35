/*
 * Small backend client. function() runs post() on a new thread, parses the JSON reply and sends
 * the outcome back through answer() on the main looper. post() form-encodes the parameters and
 * sends them to the static base URL plus a path, and blocks its caller until a reply arrives or a
 * timeout expires. setServerUrl has to be called before any request, because the URL is built by
 * plain concatenation: a null base becomes the text "null", which has no protocol, so the request
 * fails with MalformedURLException.
 */
package com.lorvetor.sdk.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

/**
 * The SDK's backend: form POSTs answered by {"code":0,"msg":"...","data":{...}}; 0 is success.
 */
public class XwSDK {

    /**
     * Base URL without a trailing slash, shared by every caller because it is static; a test adds
     * a "/elsewhere" prefix here and gets the backend's unknown-function reply.
     */
    private static String sServerUrl;

    public static void setServerUrl(String serverUrl) {
        sServerUrl = serverUrl;
    }

    /**
     * Calls the backend's function on a worker thread. The listener hears, on the main thread,
     * (code == 0, msg, the reply), or (false, the error, null) when there is no reply.
     */
    public static void function(final int functionCode, final Hashtable<String, Object> params, final OnFunctionListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, functionCode 1 posts to the base URL followed by /function/1.
                    String body = post("/function/" + functionCode, params);
                    // A body that is not a JSON object throws JSONException here, and the catch
                    // turns it into a failure with a null body.
                    JSONObject reply = new JSONObject(body);
                    // A missing or non-numeric code gives the default -1 and counts as failure;
                    // the listener receives the raw body string, not the parsed object.
                    answer(listener, reply.optInt("code", -1) == 0, reply.optString("msg"), body);
                } catch (Exception e) {
                    // Network, HTTP and JSON errors all end up here, and getMessage() can be null
                    // for some exceptions.
                    answer(listener, false, e.getMessage(), null);
                }
            }
        }).start();
    }

    private static void answer(final OnFunctionListener listener, final boolean result, final String desc, final String body) {
        // Each call creates a new Handler on the main looper, so the listener always runs on the
        // UI thread; a null listener throws there, not on the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result, desc, body);
            }
        });
    }

    /** POSTs the params as a form to the backend's path, on the calling thread. */
    public static String post(String path, Hashtable<String, Object> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Hashtable iteration order is unspecified, so the order of fields in the form can vary
        // between calls. Empty params give an empty body, and a null params table throws
        // NullPointerException.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // String.valueOf turns each non-string value into text; for example, an Integer 7
            // under uid is sent as uid=7.
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(sServerUrl + path).openConnection();
        try {
            // Timeouts are in milliseconds: 5 s to connect and 10 s to read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // Writing a body through setDoOutput makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // For a non-2xx status getInputStream throws IOException, so the body of an error
            // reply is never returned to the caller.
            return new String(connection.getInputStream().readAllBytes(), "UTF-8");
        } finally {
            // Runs even when the write or the read throws.
            connection.disconnect();
        }
    }
}
