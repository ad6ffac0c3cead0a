/*
 * Loads typefaces for font requests through a font provider, memoizing built typefaces in a small
 * LRU cache keyed by request identifier and collection index. The async path checks the cache,
 * then merges concurrent requests for one key into a single background load whose result is fanned
 * out to all waiting callbacks on the main thread. The sync path loads on the calling thread or
 * waits on the shared executor up to a timeout.
 */
package font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import graphics.TypefaceBuilder;
import util.ResultCallback;

class TypefaceLoader {
    /**
     * Holds at most 16 entries, as LruCache counts each entry as 1 unless sizeOf is overridden.
     */
    final static LruCache<String, Typeface> typefaceCache = new LruCache<>(16);
    /**
     * One worker named fonts-androidx that exits after 10000 ms idle, so sync loads and async
     * loads without their own executor run one at a time.
     */
    private final static ExecutorService executor = ExecutorUtils.createExecutor("fonts-androidx", 10, 10000);

    final static Object lock = new Object();
    /**
     * Maps a cache key to the callbacks awaiting its load; guarded by lock, a key is present only
     * while its load is in flight.
     */
    final static SimpleArrayMap<String, ArrayList<ResultCallback<LoadResult>>> pendingRequests = new SimpleArrayMap<>();

    static final class LoadResult {
        final Typeface typeface;
        final int statusCode;
        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return statusCode == 0;
        }
        // Success
        @SuppressLint("WrongConstant") LoadResult(Typeface typeface) {
            this.typeface = typeface;
            statusCode = 0;
        }
        // Failure
        LoadResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }
    }

    /**
     * For example identifier abc with ttcIndex 2 gives the key abc-2.
     */
    private static String createCacheKey(FontRequest request, int ttcIndex) {
        return "" + request.getIdentifier() + "-" + ttcIndex;
    }

    /**
     * With provider status 0, a null or empty item list gives 1, the first nonzero item code is
     * returned if positive or as -3 if negative, and all-zero items give 0; status 1 becomes -2,
     * others -3. Item codes 0, 3 give 3.
     */
    @SuppressLint("WrongConstant")
    private static int resultCodeOf(FontsContract.FontsResult result) {
        if (result.getStatusCode() == 0) {
            FontsContract.FontsResultItem[] items = result.getFontItems();
            if (items == null || items.length == 0) {
                return 1;
            }
            for (int i = 0; i < items.length; ++i) {
                int code = items[i].getResultCode();
                if (code != 0)
                    return code >= 0 ? code : -3;
            }
            return 0;
        } else if (result.getStatusCode() == 1)
            return -2;
        else
            return -3;
    }

    static LoadResult loadFontInBackground(
            String cacheKey, Context context, FontRequest request, int ttcIndex) {
        final LruCache<String, Typeface> cache = typefaceCache;
        // Checked again because another load for this key may have filled the cache since the
        // caller looked.
        Typeface typeface = cache.get(cacheKey);
        if (typeface != null) {
            return new LoadResult(typeface);
        }

        FontsContract.FontsResult familyResult;
        try {
            familyResult = FontProvider.fetchFontFamily(context, request, null);
        } catch (PackageManager.NameNotFoundException e) {
            return new LoadResult(-1);
        }
        final int resultCode = resultCodeOf(familyResult);
        if (resultCode != 0) {
            return new LoadResult(resultCode); // failed to fetch the family
        }
        typeface = TypefaceBuilder.buildTypeface(
                context, null, familyResult.getFontItems(), ttcIndex);
        if (typeface == null) {
            return new LoadResult(-3); // failed to create a typeface
        }

        // Only successful builds are cached, so failures are retried next request.
        cache.put(cacheKey, typeface);
        return new LoadResult(typeface);

    }

    /**
     * Returns the typeface only on a cache hit, after calling the callback synchronously;
     * otherwise returns null and the callback fires later on the main thread.
     */
    static Typeface getFontAsync(
            final Context context, final FontRequest request, int ttcIndex,
            Executor executor, final FontResultCallback callback) {

        final String cacheKey = createCacheKey(request, ttcIndex);
        Typeface typeface = typefaceCache.get(cacheKey);
        if (typeface != null) {
            callback.onTypefaceResult(new LoadResult(typeface));
            return typeface;
        }

        final ResultCallback<LoadResult> resultCallback = new ResultCallback<LoadResult>() {
            @Override
            public void onResult(LoadResult result) {
                // Null arrives when the callable throws, since executeCallable then passes null.
                if (result == null) result = new LoadResult(-3);
                callback.onTypefaceResult(result);
            }
        };

        // If a load for this key is in flight, this callback joins it and no second load starts;
        // otherwise this call owns the new load.
        synchronized (lock) {
            ArrayList<ResultCallback<LoadResult>> callbacks = pendingRequests.get(cacheKey);
            if (callbacks != null) {
                callbacks.add(resultCallback);
                return null;
            }

            callbacks = new ArrayList<>();
            callbacks.add(resultCallback);
            pendingRequests.put(cacheKey, callbacks);
        }

        final Callable<LoadResult> fetcher = new Callable<LoadResult>() {
            @Override
            public LoadResult call() {
                try {
                    return loadFontInBackground(cacheKey, context, request, ttcIndex);
                } catch (Throwable t) {
                    return new LoadResult(-3);
                }
            }
        };

        // The caller's executor is used when given; null falls back to the shared one.
        ExecutorUtils.executeCallable(executor == null ? TypefaceLoader.executor : executor, fetcher, new ResultCallback<LoadResult>() {
            @Override
            public void onResult(LoadResult result) {
                final ArrayList<ResultCallback<LoadResult>> pendingReplies;
                // The list is removed under the lock and callbacks run outside it, so a later
                // request starts a fresh load instead of joining a finished one.
                synchronized (lock) {
                    pendingReplies = pendingRequests.get(cacheKey);
                    if (pendingReplies == null) {
                        return; // already replied
                    }
                    pendingRequests.remove(cacheKey);
                }
                for (int i = 0; i < pendingReplies.size(); ++i) {
                    pendingReplies.get(i).onResult(result);
                }
            }
        });

        return null;
    }

    // Returns Typeface if successful and null otherwise.
    static Typeface getFontSync(Context context, final FontRequest request,
                                final FontResultCallback callback, int ttcIndex, int timeoutInMillis) {
        final String cacheKey = createCacheKey(request, ttcIndex);
        Typeface cachedTypeface = typefaceCache.get(cacheKey);
        if (cachedTypeface != null) {
            callback.onTypefaceResult(new LoadResult(cachedTypeface));
            return cachedTypeface;
        }

        // A timeout of -1 means load directly on the calling thread, with no executor or wait.
        if (timeoutInMillis == -1) {
            LoadResult result = loadFontInBackground(cacheKey, context, request, ttcIndex);
            callback.onTypefaceResult(result);
            return result.typeface;
        }

        final Callable<LoadResult> fetcher = new Callable<LoadResult>() {
            @Override
            public LoadResult call() {
                return loadFontInBackground(cacheKey, context, request, ttcIndex);
            }
        };

        try {
            // Always uses the shared executor, so this can wait behind queued async loads; timeout
            // or interrupt gives status -3, while a load exception arrives wrapped in
            // RuntimeException and propagates without calling the callback.
            LoadResult result = ExecutorUtils.awaitCall(executor, fetcher, timeoutInMillis);
            callback.onTypefaceResult(result);
            return result.typeface;
        } catch (InterruptedException e) {
            callback.onTypefaceResult(new LoadResult(-3));
            return null;
        }
    }

}
