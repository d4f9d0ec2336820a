/*
 * Minimal HTTP client: post and get both hand off to execute, which starts a new thread for each
 * request. That thread sends an optional JSON body, gzip-compressed if asked, and reads the whole
 * reply. The reply text passes through readContent, which unpacks the first entry of a zip
 * archive, and callers may then apply decodeData to undo Base64. The callbacks fire on that
 * thread, never on the caller's.
 */
package com.zenratra.sdk.cconfig.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

public class HttpUtil {

    /**
     * Given in milliseconds and applied separately to connecting and to each read, so a slow reply
     * can take longer than this overall.
     */
    private static final int TIMEOUT = 15000;

    public interface CallBack {
        void onSuccess(Response response);

        void onError(Response response);
    }

    /**
     * Filled on the worker thread: the code and content for a reply, and errorMessage only for an
     * IOException.
     */
    public static class Response {
        public int responseCode;
        public String responseContent;
        public String errorMessage;
    }

    public static void post(String url, Map<String, String> headers, String body, boolean gzip, CallBack callBack) {
        execute(url, "POST", headers, body, gzip, callBack);
    }

    public static void get(String url, CallBack callBack) {
        // GET sends no body, no headers and no gzip.
        execute(url, "GET", null, null, false, callBack);
    }

    /**
     * Runs the request on its own thread. onSuccess comes for any HTTP reply, whatever its code;
     * onError for a transport failure.
     */
    private static void execute(String url, String method, Map<String, String> headers, String body,
                                boolean gzip, CallBack callBack) {
        new Thread(() -> {
            Response response = new Response();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // Caller headers are set first, so the Content-Type set below for a body replaces
                // any the caller gave.
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (body != null) {
                    // setDoOutput has to be set before getOutputStream is called; without a body
                    // no output stream is opened.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    if (gzip) {
                        connection.setRequestProperty("Content-Encoding", "gzip");
                    }
                    // Closing the gzip stream writes its trailer, which has to happen before the
                    // reply is read or the server gets an incomplete body.
                    try (OutputStream out = gzip ? new GZIPOutputStream(connection.getOutputStream())
                            : connection.getOutputStream()) {
                        out.write(bytes);
                    }
                }
                response.responseCode = connection.getResponseCode();
                // For codes 400 and up the body comes from the error stream, which can be null;
                // the content is then empty and onSuccess still fires.
                InputStream in = response.responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                response.responseContent = in == null ? "" : readContent(in);
            } catch (IOException e) {
                // Any IOException ends here, including timeouts and unknown hosts; the code stays
                // 0 unless the failure came after the status was read.
                response.errorMessage = e.toString();
                callBack.onError(response);
                return;
            } finally {
                if (connection != null) {
                    // The connection is closed before the callback, and by then the content is
                    // already held as a String.
                    connection.disconnect();
                }
            }
            callBack.onSuccess(response);
        }).start();
    }

    /**
     * The body as text; for a zip archive, the text of its first entry.
     */
    private static String readContent(InputStream in) throws IOException {
        byte[] bytes = readAll(in);
        // The first four bytes match the zip local file header signature. Only the first entry is
        // read, and an archive with no entry gives empty text.
        if (bytes.length > 3 && bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                bytes = zip.getNextEntry() == null ? new byte[0] : readAll(zip);
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Closes the stream it reads, so callers need not close it.
        in.close();
        return out.toByteArray();
    }

    /**
     * Undoes the config server's reply encoding: Base64 of the UTF-8 JSON text. Null where the
     * text is not of that form.
     */
    public static String decodeData(String data) {
        if (data == null) {
            return null;
        }
        try {
            // Base64.DEFAULT accepts line breaks. Bad Base64 throws IllegalArgumentException,
            // which becomes null here. Bytes that are not valid UTF-8 are replaced, not rejected.
            return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
