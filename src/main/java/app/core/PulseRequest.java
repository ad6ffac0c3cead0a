/*
 * A Volley request that decodes the body as a string and hands the listener both that text and the
 * response headers, for callers that need a header value alongside the body.
 */
package app.core;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A string request whose result carries the response headers as well as the body.
 */
public class PulseRequest extends Request<PulseRequest.PulseResponse> {
    public static class PulseResponse {
        public final String body;
        public final Map<String, String> headers;

        public PulseResponse(String body, Map<String, String> headers) {
            this.body = body;
            this.headers = headers;
        }
    }

    private final Response.Listener<PulseResponse> listener;

    public PulseRequest(int method, String url, Response.Listener<PulseResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<PulseResponse> parseNetworkResponse(NetworkResponse response) {
        String body;
        try {
            // The charset comes from the Content-Type header, and Volley's parser defaults to
            // ISO-8859-1 when none is given. An unknown charset name falls back to the platform
            // default.
            body = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            body = new String(response.data);
        }
        // The cache metadata is derived from the same response headers.
        return Response.success(new PulseResponse(body, response.headers), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(PulseResponse response) {
        // With a null listener, the parsed response is dropped without notice.
        if (listener != null)
            listener.onResponse(response);
    }
}
