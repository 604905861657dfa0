/*
 * Downloads remote files into a cache directory, one file per key, and tells listeners about
 * progress and completion. Concurrent requests for one key share a single in-flight FetchItem and
 * its listener list. A download writes a "key.incomplete" marker before the body and deletes it
 * only after the body is fully written. FetchItem.isCached treats a leftover marker as an
 * interrupted download and removes both files. A cached file counts as fresh for one day after it
 * was last modified. FetchTask runs the download in the background. Its onPostExecute removes the
 * item from the in-flight map, then reports the outcome.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.CampaignInfo.Creative;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/*
 * Fetches and manages asset paths
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AssetManager {
    private static final String TAG = AssetManager.class.getSimpleName();
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. Older files are downloaded again.
     */
    private static final int ASSET_CACHE_PERIOD = 1000 * 60 * 60 * 24;

    private File mCachePath;
    /**
     * Keys currently downloading; read and written under the AssetManager monitor, from fetchItem
     * and from FetchTask.onPostExecute.
     */
    private Map<String, FetchItem> currentFetchItems;

    /**
     * Creates the directory if it is missing. Throws FileNotFoundException if it cannot be created
     * or is not writable.
     */
    public AssetManager(File cachePath) throws FileNotFoundException {
        mCachePath = cachePath;
        currentFetchItems = new HashMap<String, FetchItem>();

        if (!mCachePath.exists()) {
            if (!mCachePath.mkdirs()) {
                throw new FileNotFoundException("Could not create cache path: " + cachePath);
            }
        }

        if (!mCachePath.canWrite()) {
            throw new FileNotFoundException("Cache path: " + cachePath + " is not writable");
        }
    }

    public void fetchStaticAssets() {
        for (StaticAsset asset: StaticAsset.values()) {
            fetchItem(asset.getAssetKey(), asset.getRemoteURL());
        }
    }

    /**
     * There are three cases. A key already downloading just gains the listener. A key resolving
     * outside the cache fails at once with a throwaway item. Any other key gets a new item, which
     * is either already fresh and reported at once or put in the map and downloaded. The listener
     * may be null.
     */
    public synchronized void fetchItem(String key, String url, FetchListener listener) {
        FetchItem item = currentFetchItems.get(key);
        if (item != null) {
            item.addListener(listener);
        } else if (!isKeyInCache(key)) {
            Log.w(TAG, "Ignoring asset key outside cache path: " + key);
            if (listener != null) {
                listener.onFetchComplete(false, new FetchItem(key, url));
            }
        } else {
            item = new FetchItem(key, url);
            item.addListener(listener);
            // A fresh hit is never put in currentFetchItems. isCached may also delete a partial
            // file left by an interrupted download.
            if (item.isCached()) {
                item.success = true;
                if (listener != null) {
                    listener.onFetchComplete(true, item);
                }
            } else {
                currentFetchItems.put(key, item);
                FetchTask task = new FetchTask(item);
                task.execute();
            }
        }
    }

    public void fetchItem(String key, String url) {
        fetchItem(key, url, null);
    }

    public void fetchCampaignCreative(Creative creative, FetchListener listener) {
        if (creative != null) {
            fetchItem(creative.getAssetKey(), creative.getImageURL(), listener);
        }
    }

    public void fetchAppIcon(AppIcon icon, FetchListener listener) {
        if (icon != null) {
            fetchItem(icon.getAssetKey(), icon.getURL(), listener);
        }
    }

    public void fetchStaticAsset(StaticAsset asset, FetchListener listener) {
        if (asset != null) {
            fetchItem(asset.getAssetKey(), asset.getRemoteURL(), listener);
        }
    }

    /**
     * Returns null for a file that is outside the cache or not readable, which includes a file not
     * yet on disk.
     */
    private File getCachedFile(String key) {
        File retVal = new File(mCachePath, key);
        if (!isInCacheDir(retVal) || !retVal.canRead()) {
            retVal = null;
        }
        return retVal;
    }

    /**
     * Both the file and its marker must resolve inside the directory; for example, "../x" resolves
     * to the parent and is rejected.
     */
    private boolean isKeyInCache(String key) {
        return isInCacheDir(new File(mCachePath, key))
                && isInCacheDir(new File(mCachePath, key + ".incomplete"));
    }

    private boolean isInCacheDir(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before the prefix test.
            String base = mCachePath.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                // The trailing separator stops a sibling from matching. For example, base
                // "/data/cache" becomes "/data/cache/", so "/data/cache2/a" fails.
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void cleanup(String key) {
        File cached = getCachedFile(key);
        if (cached != null && cached.exists()) {
            cached.deleteOnExit();
        }
    }

    private class FetchTask extends AsyncTask<Void,Integer,FetchItem> {
        int total;
        FetchItem item;

        public FetchTask(FetchItem item) {
            this.item = item;
        }

        @Override
        protected FetchItem doInBackground(Void... params) {
            File path = getCachedFile(item.getKey());
            File incomplete = item.getIncompleteFile();
            // Checked again in the background, since the file may have been written after
            // fetchItem's check.
            if (item.isCached()) {
                item.success = true;
                item.path = path;
                // Found it in the cache
            } else {
                Log.v(TAG, "Fetching item: " + item.getKey());
                try {
                    // The marker exists before any bytes are written, so a crash mid-download
                    // leaves it for isCached to find.
                    incomplete.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "Could not write incompeteFile: " + incomplete.getAbsolutePath());
                }
                final HttpClient httpClient = VoxelSDK.getApiClient().getHttpClient();
                HttpGet request = new HttpGet();
                request.setURI(URI.create(item.getUrl()));
                HttpResponse response = null;
                // Stays false unless the whole body is written below.
                item.success = false;
                try
                {
                    response = httpClient.execute(request);
                } catch (ClientProtocolException e)
                {
                } catch (IOException e)
                {
                    Log.e(TAG, "Error fetching asset: " + item.getKey(), e);
                }

                if (response == null) {
                    item.success = false;
                } else if (response.getStatusLine().getStatusCode() != 200) {
                    item.success = false;
                } else {
                    final HttpEntity entity = response.getEntity();
                    if (entity == null) {
                        item.success = false;
                    } else {
                        // Content length can be -1 when unknown; it is only used in the log line.
                        total = (int) entity.getContentLength();
                        try {
                            // Set here because the constructor leaves path null when the file did
                            // not exist yet.
                            item.path = new File(mCachePath, item.key);
                            if (!item.path.exists()) {
                                item.path.createNewFile();
                            }
                            try (InputStream instream = entity.getContent();
                                 FileOutputStream outstream = new FileOutputStream(item.path, false)) {
                                byte[] bytes = new byte[2048];
                                int nbytes;
                                int size = 0;

                                while ((nbytes = instream.read(bytes)) >= 0) {
                                    outstream.write(bytes, 0, nbytes);
                                    size += nbytes;
                                    // Publishes the running byte count; onProgressUpdate passes 0
                                    // as the total.
                                    this.publishProgress((Integer) size);
                                }
                            }
                            // Restarts the one-day freshness window.
                            item.path.setLastModified(System.currentTimeMillis());
                            item.success = true;
                            // Any failure path leaves the marker, so the next isCached deletes the
                            // partial file.
                            incomplete.delete();
                            Log.v(TAG, String.format("Successfully fetched %s, size: %d", item.getKey(), total));
                        } catch (IllegalStateException e) {
                            // Content could not be obtained
                        } catch (IOException e) {
                            // Error occurred while downloading or writing asset
                        }
                    }
                }
            }
            return item;
        }

        protected void onProgressUpdate(Integer... progress) {
            for (FetchListener listener: item.getListeners()) {
                listener.onFetchProgress(item, progress[0], 0);
            }
        }

        protected void onPostExecute(FetchItem item) {
            // Uses the same lock as fetchItem. The key is removed before listeners run, so a
            // listener calling fetchItem again starts a new request.
            synchronized (AssetManager.this) {
                AssetManager.this.currentFetchItems.remove(item.getKey());
            }

            // An item without a path is reported as failed, whatever success says.
            if (item.getPath() == null) {
                item.success = false;
            }
            for (FetchListener listener: item.getListeners()) {
                listener.onFetchComplete(item.isSuccess(), item);
            }
        }
    }

    public interface FetchListener {
        public void onFetchProgress(FetchItem item, int progress, int total);
        public void onFetchComplete(boolean success, FetchItem item);
    }

    /**
     * Subclasses only implement onFetchComplete.
     */
    public abstract static class SimpleFetchListener implements FetchListener {
        @Override
        public void onFetchProgress(FetchItem item, int progress, int total) { }
    }

    public class FetchItem {
        String key;
        String url;
        File path;
        List<FetchListener> listeners;
        boolean success;

        public FetchItem(String key, String url) {
            this.key = key;
            this.url = url;
            // Null when the file is not on disk yet, which makes isCached false.
            this.path = getCachedFile(getKey());
            this.listeners = Collections.synchronizedList(new ArrayList<FetchListener>());
        }

        public List<FetchListener> getListeners() {
            // Returns a copy, so callers iterate without holding the list lock while other threads
            // add listeners.
            return new ArrayList<FetchListener>(listeners);
        }

        public void addListener(FetchListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        public String getUrl() {
            return this.url;
        }

        public String getKey() {
            return this.key;
        }

        public File getPath() {
            return this.path;
        }

        public File getIncompleteFile() {
            return new File(mCachePath, getKey() + ".incomplete");
        }

        public boolean isCached() {
            boolean retval;
            File incomplete = getIncompleteFile();
            // A marker alongside a known path means an earlier download stopped midway. Both files
            // are deleted and the item is reported as not cached.
            if (incomplete.exists() && path != null) {
                path.delete();
                incomplete.delete();
                retval = false;
            } else {
                // For example, a file modified 25 hours ago exceeds the 24-hour period and is not
                // cached.
                retval = path != null && path.exists() && (System.currentTimeMillis() - path.lastModified() <= ASSET_CACHE_PERIOD);
            }
            return retval;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
