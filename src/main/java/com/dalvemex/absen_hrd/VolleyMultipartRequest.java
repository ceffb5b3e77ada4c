/*
 * Builds a multipart/form-data POST body by hand and passes the server's raw reply, unparsed, to a
 * listener. Callers subclass it anonymously, overriding getParams for text fields and getByteData
 * for files. Volley then calls getBodyContentType and getBody to send the request, and afterwards
 * parseNetworkResponse and deliverResponse to return the result. The boundary string is the one
 * piece of state that the header and every part of the body must share.
 */
package com.dalvemex.absen_hrd;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A POST sent as multipart/form-data: getParams() gives the text parts and getByteData() the file
 * parts. The raw response goes to the listener.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * Set once per request, so the header built by getBodyContentType and every delimiter written
     * by getBody use the same value.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /** The file parts, by field name. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Returning null makes getBody write no file parts unless a subclass overrides this.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Volley's own Request.getParams returns null unless it is overridden, so this request
            // can carry no text parts at all.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each text part is a --boundary line, a disposition header and a UTF-8
                    // text/plain header, then a blank line, the value and a CRLF. For example,
                    // {"title":"Hi"} gives --volley-N, both headers, an empty line, then Hi.
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + entry.getValue() + "\r\n");
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    // File parts get a filename but no Content-Type header; their bytes follow the
                    // blank line unchanged.
                    write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + entry.getValue().fileName + "\"\r\n\r\n");
                    // Java lets the enclosing class read DataPart's private fields directly.
                    out.write(entry.getValue().content);
                    write(out, "\r\n");
                }
            }
            // The closing delimiter ends with two extra dashes, and it is written even when both
            // maps are empty.
            write(out, "--" + boundary + "--\r\n");
        } catch (IOException e) {
            throw new AuthFailureError("multipart body", e);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // Success keeps the whole response and a cache entry built from its headers; any
            // exception becomes a ParseError, which goes to the error listener.
            return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /** One file part: its file name and its bytes. */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String name, byte[] data) {
            fileName = name;
            content = data;
        }
    }
}
