/*
 * Runs one GET request in the background and passes the UTF-8 body, or null, to a listener whose
 * callback type comes from CLVersionTools. execute(url) hands the URL to doInBackground, which
 * reads only urls[0]. Its return value reaches onPostExecute, which calls the listener only if one
 * was set by then. Both timeouts come from the static settings in CLVersionTools.
 */
package com.weldario.kulewu.cordova;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步GET请求：HTTP 200 时把响应内容交给监听，其他情况（请求失败）交给 null，回调在主线程。
 */
public class SimpleHttpGetRequest extends AsyncTask<String, Void, String> {

    public interface OnRequestCompleteListener extends CLVersionTools.OnRequestCompleteListener {
    }

    /**
     * Stays null until set; without a listener the result is dropped.
     */
    private OnRequestCompleteListener listener;

    public void setOnRequestCompleteListener(OnRequestCompleteListener onRequestCompleteListener) {
        this.listener = onRequestCompleteListener;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(CLVersionTools.connectTimeout);
            connection.setReadTimeout(CLVersionTools.readTimeout);
            // Any status other than 200, including other 2xx codes such as 204, gives null without
            // reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096 bytes at a time until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // connection is still null if the URL or openConnection threw, so there is nothing to
            // disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.onRequestComplete(result);
        }
    }
}
