/*
 * Posts a form body on a new thread and hands the reply, decoded as UTF-8, to the listener through
 * a Handler on the main looper, so the callback always runs on the main thread. sendPost does the
 * threading and post does the I/O. post turns any IOException into a null result, so the listener
 * gets null for a failed request. Each call starts its own thread, and calls share no state.
 */
package com.syveto.cardreaderutil;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a form to a URL off the main thread. The reply's body, or null when the request fails,
 * is handed to the listener on the main thread, where its callback may show toasts.
 */
public class HttpUtils {

    public interface Listener<T> {
        void callback(T result);
    }

    /**
     * The Handler is created here but bound to the main looper, so sendPost may be called from any
     * thread.
     */
    public static void sendPost(final String url, final String params, final Listener<String> listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = post(url, params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.callback(result);
                    }
                });
            }
        }).start();
    }

    private static String post(String url, String params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(params.getBytes("UTF-8"));
            out.close();
            // A response status of 400 or above makes getInputStream throw an IOException, so such
            // replies also reach the listener as null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
