package app.core;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * Holds the application context and the one Volley request queue every task is sent through.
 * The system property "backend.url" (for example http://127.0.0.1:8080) points the five
 * https://<host>.example/ hosts at another server, for Volley and for Glide's URL loads; the code's
 * URLs stay as written.
 */
public class AppContext {
    public static final String BACKEND_PROPERTY = "backend.url";
    private static final String HOSTS = "^https://(api|backend|service|api\\.service|app)\\.example/";

    public static Context context;
    // Passed as the Context when an image is saved to the gallery in the background.
    public static Context SAVE_ALBUM;

    private static AppContext instance;
    private RequestQueue requestQueue;

    public static synchronized AppContext getInstance() {
        if (instance == null)
            instance = new AppContext();
        return instance;
    }

    public void init(Application application) {
        context = application.getApplicationContext();
        SAVE_ALBUM = context;
        requestQueue = null;
        String base = System.getProperty(BACKEND_PROPERTY);
        if (base != null && !base.isEmpty())
            Glide.get(context).getRegistry().replace(GlideUrl.class, InputStream.class, new RewritingLoader());
    }

    /** Glide's URL loader, with the backend hosts rewritten as for Volley. */
    static class RewritingLoader implements ModelLoader<GlideUrl, InputStream>, ModelLoaderFactory<GlideUrl, InputStream> {
        @Override
        public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
            return new LoadData<>(model, new HttpUrlFetcher(new GlideUrl(rewriteUrl(model.toStringUrl()), model::getHeaders), 16000));
        }

        @Override
        public boolean handles(GlideUrl model) {
            return true;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return this;
        }

        @Override
        public void teardown() {
        }
    }

    /** The URL a request really goes to: a backend host is rewritten when the setting is given. */
    public static String rewriteUrl(String url) {
        String base = System.getProperty(BACKEND_PROPERTY);
        if (url == null || base == null || base.isEmpty())
            return url;
        return url.replaceFirst(HOSTS, base.endsWith("/") ? base : base + "/");
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context, new HurlStack(AppContext::rewriteUrl));
        return requestQueue;
    }

    public <T> void add(Request<T> request) {
        getRequestQueue().add(request);
    }

    public <T> void addRequest(Request<T> request) {
        add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        add(request);
    }
}
