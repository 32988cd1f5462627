/*
 * Builds a multipart/form-data POST for Volley. The boundary fixed at construction appears both in
 * the content type and in every part written by getBody. The body holds the text params first,
 * then the files that exist, then the closing delimiter. The response body comes back as text and
 * goes to the listener.
 */
package com.telrovik.fuga.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.Map;

/**
 * POSTs params and files as multipart/form-data and answers the response body as a string. A
 * file that does not exist is left out.
 */
public class MultipartRequest extends Request<String> {

    private static final String LINE_END = "\r\n";

    private final Response.Listener<String> listener;
    private final Map<String, File> files;
    private final Map<String, String> params;
    /**
     * Made once per request from the clock, so the header and the body always agree.
     */
    private final String boundary = "FugaBoundary" + System.currentTimeMillis();

    public MultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<String> listener,
                            Map<String, File> files, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.files = files;
        this.params = params;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // Each param becomes one part. For example, name "title" and value "Party" write "--"
            // plus the boundary, CRLF, the Content-Disposition line with name="title", CRLF, an
            // empty line, then Party and CRLF. params must not be null.
            for (Map.Entry<String, String> param : params.entrySet()) {
                write(body, "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINE_END
                        + LINE_END
                        + param.getValue() + LINE_END);
            }
            for (Map.Entry<String, File> file : files.entrySet()) {
                // Skips directories and files that don't exist, so the server sees no part under
                // that name.
                if (!file.getValue().isFile()) {
                    continue;
                }
                // Guessed from the file name only: "photo.jpg" gives image/jpeg, while an unknown
                // extension gives null and falls back to application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getValue().getName());
                write(body, "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + file.getValue().getName() + "\"" + LINE_END
                        + "Content-Type: " + (type == null ? "application/octet-stream" : type) + LINE_END
                        + LINE_END);
                InputStream in = new FileInputStream(file.getValue());
                byte[] buffer = new byte[8192];
                int read;
                // Copies the file in 8 KB chunks into the in-memory body, so the whole upload is
                // held in memory.
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
                // Ends the part's data before the next delimiter.
                write(body, LINE_END);
            }
            write(body, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            // A read failure becomes an unchecked exception, since getBody cannot throw
            // IOException.
            throw new IllegalStateException("Cannot build the request body", e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // Uses the charset that HttpHeaderParser takes from the response headers; an
            // unsupported name falls back to the platform default.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Volley calls this on the main thread by default, so the listener can touch views.
        listener.onResponse(response);
    }
}
