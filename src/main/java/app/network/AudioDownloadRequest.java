/*
 * Volley request that returns itself as the parsed result, so the listener receives this object
 * and reads the body from getData().
 */
package app.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A request whose result is itself, holding the raw bytes of the response body.
 */
public class AudioDownloadRequest extends Request<AudioDownloadRequest> {
    private final Response.Listener<AudioDownloadRequest> listener;
    private byte[] data;

    public AudioDownloadRequest(int method, String url, Response.Listener<AudioDownloadRequest> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Null until a response has been parsed.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Runs on a Volley worker thread; it keeps the body bytes in a field and uses the response
     * headers for Volley's cache entry.
     */
    @Override
    protected Response<AudioDownloadRequest> parseNetworkResponse(NetworkResponse response) {
        data = response.data;
        return Response.success(this, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(AudioDownloadRequest response) {
        if (listener != null)
            listener.onResponse(response);
    }
}
