/*
 * Keeps a small queue of ad campaigns fetched in the background from the API client and hands them
 * out one at a time. A general fetch(), or a per-campaign fetch with listeners, starts a
 * FetchAdTask. The task's result goes to addCampaign, which downloads the campaign's assets,
 * queues it and notifies the listeners registered for that id. Two overrides change this flow. The
 * static overrideCampaignInfo short-circuits lookups and getNextAd. The
 * "voxel.override_campaign_id" system property turns every general fetch into a by-id fetch and
 * drops any response for another campaign. displayedAd releases a shown campaign's assets and
 * refills the queue.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CampaignInfo.Creative;
import com.belriza.api.model.CampaignInfo.PrerollType;
import com.belriza.sdk.VoxelSDK.AdFetchListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class AdManager {
    private static final String TAG = AdManager.class.getSimpleName();
    /**
     * Target queue size; fetch() does nothing once this many campaigns are queued.
     */
    private static final int NUM_TO_FETCH = 2;

    private List<CampaignInfo> campaigns = Collections.synchronizedList(new ArrayList<CampaignInfo>());
    private List<Long> disabledCampaigns;
    private Map<Long, Set<AdFetchListener>> campaignIdListeners =
            Collections.synchronizedMap(new HashMap<Long, Set<AdFetchListener>>());

    /**
     * When set, getNextAd always returns it without dequeuing, hasAd is always true, and
     * getCampaignById returns it for its own id.
     */
    public static CampaignInfo overrideCampaignInfo = null;

    public void fetch() {
        if (VoxelSDK.serverEnabled) {
            if (campaigns.size() < NUM_TO_FETCH) {
                FetchAdTask fetchTask = new FetchAdTask();
                String campaignOverride = System.getProperty("voxel.override_campaign_id");

                if (campaignOverride != null) {
                    // With the property set, the request goes through the by-id path with no
                    // listener, so the request carries campaign_id for that campaign.
                    fetch(Long.parseLong(campaignOverride), null);
                } else {
                    // The argument is the number still missing. doInBackground never reads it,
                    // because it only uses a second Long argument as a campaign id.
                    if (VoxelSDK.fetchAds)
                        fetchTask.execute(Long.valueOf(NUM_TO_FETCH - campaigns.size()));
                }
            }
        }
    }

    /**
     * If the campaign is already queued, the listener is called at once on the calling thread.
     * Otherwise the listener is registered under the id and a task is started whose second
     * argument makes the request carry campaign_id. Each call starts its own task, even when one
     * for the same id is still pending.
     */
    public void fetch(long campaignId, AdFetchListener listener) {
        CampaignInfo info = getCampaignById(campaignId);
        if (info != null) {
            if (listener != null) {
                listener.onAdFetched(info);
            }
        } else {

            Set<AdFetchListener> existingListeners = campaignIdListeners.get(campaignId);
            if (existingListeners == null) {
                existingListeners = Collections.synchronizedSet(new HashSet<AdFetchListener>());
                campaignIdListeners.put(campaignId, existingListeners);
            }
            if (listener != null) {
                existingListeners.add(listener);
            }
            FetchAdTask fetchTask = new FetchAdTask();
            fetchTask.execute(Long.valueOf(1), Long.valueOf(campaignId));
        }
    }

    public CampaignInfo getCampaignById(long campaignId) {
        CampaignInfo retval = null;
        if (overrideCampaignInfo != null && campaignId == overrideCampaignInfo.getCampaignId()) {
            retval = overrideCampaignInfo;
        } else {
            // Iterating a synchronizedList needs the list's own lock held by hand, or a concurrent
            // add or remove can break the loop.
            synchronized (campaigns) {
                for (CampaignInfo campaign : campaigns) {
                    if (campaign.getCampaignId() == campaignId) {
                        retval = campaign;
                        break;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Without an override, this removes the head so each queued campaign is returned once. On an
     * empty queue it starts a refill and returns null, so callers must handle null.
     */
    public CampaignInfo getNextAd() {
        CampaignInfo retval = null;
        if (overrideCampaignInfo != null) {
            retval = overrideCampaignInfo;
        } else if (!hasAd()) {
            fetch();
        } else {
            retval = campaigns.remove(0);
        }
        return retval;
    }

    public boolean hasAd() {
        return overrideCampaignInfo != null || campaigns.size() > 0;
    }

    public boolean isDisabled(long campaignId) {
        // Before setDisabledCampaigns is called, no campaign counts as disabled.
        return disabledCampaigns == null ? false : disabledCampaigns.contains(campaignId);
    }

    public void reset() {
        synchronized (campaigns) {
            // Clean up internal storage
            for (CampaignInfo campaign : campaigns) {
                // Only marks each creative's cached file for deletion at VM exit; the queue is
                // emptied immediately afterwards.
                for (Creative creative : campaign.getCreatives()) {
                    VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
                }
            }
            campaigns.clear();
        }
    }

    protected void setDisabledCampaigns(List<Long> disabledCampaigns) {
        this.disabledCampaigns = disabledCampaigns;
    }

    protected void fetchCampaignAssets(CampaignInfo campaign) {
        AssetManager assetManager = VoxelSDK.getAssetManager();

        // Creative assets
        for (Creative creative : campaign.getCreatives()) {
            // Creatives with a null or empty image URL are skipped.
            if (creative.getImageURL() != null && creative.getImageURL().length() != 0) {
                // Creatives meant for a static preroll are downloaded only when the campaign's
                // preroll type is STATIC.
                if (campaign.getPrerollType() == PrerollType.STATIC || !creative.isForStaticPreroll()) {
                    assetManager.fetchItem(creative.getAssetKey(), creative.getImageURL());
                }
            }
        }

        // Application info
        AppInfo app = campaign.getAppInfo();
        if (app != null) {
            AppIcon icon = app.getIcon();
            if (icon != null && icon.getURL() != null) {
                assetManager.fetchItem(icon.getAssetKey(), icon.getURL());
            }
        }
    }

    /**
     * Synchronized on the AdManager, and duplicates are detected with CampaignInfo equality.
     * Listeners are notified, then their set is removed, so a later fetch for the same id
     * registers afresh.
     */
    protected synchronized void addCampaign(CampaignInfo campaignInfo) {
        if (campaignInfo != null && !campaigns.contains(campaignInfo)) {
            fetchCampaignAssets(campaignInfo);
            campaigns.add(campaignInfo);
            Set<AdFetchListener> campaignListeners = campaignIdListeners.get(campaignInfo.getCampaignId());
            if (campaignListeners != null) {
                for (AdFetchListener listener : campaignListeners) {
                    listener.onAdFetched(campaignInfo);
                }
            }
            campaignIdListeners.remove(campaignInfo.getCampaignId());
        }
    }

    /**
     * Unlike addCampaign, this leaves the listener set registered for the id.
     */
    protected synchronized void onFetchFailed(long campaignId) {
        Set<AdFetchListener> campaignListeners = campaignIdListeners.get(campaignId);
        if (campaignListeners != null) {
            for (AdFetchListener listener : campaignListeners) {
                listener.onFetchFailed(campaignId);
            }
        }
    }

    protected void displayedAd(CampaignInfo campaign) {
        if (campaign != null) {
            // Clean up the cached assets (deleted when the VM exits)
            for (Creative creative : campaign.getCreatives()) {
                // deleteOnExit leaves the file usable for the rest of the run.
                VoxelSDK.getAssetManager().cleanup(creative.getAssetKey());
            }
            fetch();
        }
    }

    private class FetchAdTask extends AsyncTask<Object,Void,CampaignInfo> {
        /**
         * Runs off the UI thread. An IOException is only logged and leaves info null, which the
         * validity check below treats as a failure.
         */
        protected CampaignInfo doInBackground(Object... params) {
            CampaignInfo info = null;
            Long requestedCampaignId = null;
            try {
                Log.d(TAG, "Fetching voxel ads");
                Map<String, Object> campaignRequestVars = new HashMap<String, Object>();
                if (params.length == 2 && params[1] instanceof Long) {
                    campaignRequestVars.put("campaign_id", params[1]);
                    requestedCampaignId = (Long) params[1];
                }
                info = VoxelSDK.getApiClient().requestAd(campaignRequestVars);
            } catch (IOException e) {
                Log.w(TAG, "Could not fetch voxel ad", e);
            }

            // Check validity of response
            if (info == null || !info.isValid()) {
                // Only by-id requests report failures; a failed general fetch just yields null and
                // onPostExecute ignores it.
                if (requestedCampaignId != null) {
                    onFetchFailed(requestedCampaignId);
                }
                info = null;
            }

            return info;
        }

        protected void onPostExecute(CampaignInfo campaign) {
            if (campaign != null) {
                String campaignOverride = System.getProperty("voxel.override_campaign_id");
                if (campaignOverride != null) {
                    // While the property is set, a response for any other campaign is dropped and
                    // reported as a failure of the overridden id.
                    if (campaign.getCampaignId() != Long.parseLong(campaignOverride)) {
                        Log.d(TAG, "Skipping unrequested campaign " + campaign.getCampaignId());
                        onFetchFailed(Long.parseLong(campaignOverride));
                    } else {
                        addCampaign(campaign);
                    }
                } else {
                    addCampaign(campaign);
                }
            }
        }
    }
}
