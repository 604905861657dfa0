package com.belriza.api.model;

import com.belriza.sdk.Config;
import com.belriza.sdk.ad.CampaignBasicInfo;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Reads each field from the JSON on every call. Only the creative list is cached.
 */
public class CampaignInfo implements CampaignBasicInfo {
    
    public static class Creative {
        public static final String TYPE_VIDEO_PREROLL = "video_preroll";
        
        /**
         * Returns null for null input. assetKey is left unset here and is filled in by
         * loadCreatives.
         */
        private static Creative fromJSON(JSONWrapper json) {
            if (json == null) {
                return null;
            }
            Creative c = new Creative();
            c.type = json.getString("creative_type");
            c.width = json.getInt("width", 0);
            c.height = json.getInt("height", 0);
            c.imageURL = json.getString("image_url");
            return c;
        }
        
        private Creative() {}
        
        private String type;
        private String assetKey;
        private int width;
        private int height;
        private String imageURL;
        
        public String getType() {
            return type;
        }
        public String getAssetKey(){
            return assetKey;
        }
        public int getWidth() {
            return width;
        }
        public int getHeight() {
            return height;
        }
        public String getImageURL() {
            return imageURL;
        }
        
        /**
         * True only for these four "<device>_<orientation>" type strings; any other type, or null,
         * is false.
         */
        public boolean isForStaticPreroll()
        {
        	return ( (getType() != null) && 
        			("phone_portrait".equals(getType()) || 
        			 "phone_landscape".equals(getType()) || 
        			 "tablet_portrait".equals(getType()) || 
        			 "tablet_landscape".equals(getType())) );
        }
            
    }
    
    public static enum PrerollType {
        NONE,
        STATIC,
        BLURRED_APP
    }

    public static enum ClosePosition {
        TOP_LEFT("tl"),
        TOP_RIGHT("tr"),
        BOTTOM_LEFT("bl"),
        BOTTOM_RIGHT("br");
        
        String value;
        
        private ClosePosition(String value) {
            this.value = value;
        }
        
        /**
         * Returns null for an unknown or null code; callers fall back to TOP_RIGHT.
         */
        static ClosePosition getByValue(String value) {
            for (ClosePosition c : ClosePosition.values()) {
                if (c.value.equals(value)) {
                    return c;
                }
            }
            return null;
        }
        
        public boolean isTop() {
            return (this == TOP_LEFT || this == TOP_RIGHT);
        }
        public boolean isLeft() {
            return (this ==TOP_LEFT || this == BOTTOM_LEFT);
        }
    }
    
    public static enum PostrollType {
        NONE,
        TIMER,
        BUTTON
    }
    
    protected JSONWrapper mData;
    private List<Creative> mCreatives;
    
    /** Constructor. Assigns the internal representation.
     * 
     * @param data The campaign's JSON data
     */
    public CampaignInfo(JSONWrapper data) {
        mData = data;
    }
    
    /** Returns true if the data contained is valid.
     * 
     * @return boolean Validity
     */
    public boolean isValid() {
        // A missing campaign_id reads as 0 and makes the campaign invalid.
        return getCampaignId() != 0;
    }
    
    /** Returns the server-assigned campaign Id
     */
    @Override
    public long getCampaignId() {
        return mData.getLong("campaign_id", 0);
    }
    
    /** Returns the duration of the campaign.
     * Defaults to 0.
     */
    @Override
    public int getDuration() {
        return mData.getInt("duration", 0);
    }
    
    /** Get the Store name (for display purposes)
     */
    public String getStore() {
        return mData.getString("store");
    }
    
    /** Get the Store Id
     */
    public String getStoreId() {
        return mData.getString("store_id");
    }
    
    /** Returns the URL the user would be sent to; may take the user out of the app.
     */
    @Override
    public String getSuccessURL() {
        return mData.getString("success_url");
    }
    
    /** Should creatives be tappable during session play?
     */
    public boolean isTappableCreative() {
        return mData.getBoolean("tappable_creative", true);
    }
    
    /** Should creatives be tappable during postroll?
     */
    public boolean isTappablePostroll() {
        return mData.getBoolean("tappable_creative_postroll", false);
    }
    
    /** Returns the delay before the session close button should appear
     * 
     * @return delay, 0 by default
     */
    public int getCloseDelay() {
        return mData.getInt("close_delay", 0);
    }
    
    /** Returns the position of the close button to be displayed during the session for a non-rewarded video
     * 
     * @return position, or null for a rewarded video
     */
    public ClosePosition getSessionClosePosition() {
        // A rewarded campaign has no session close position, whatever session_close_pos holds.
        if(isRewarded()){
            return null;
        }
        ClosePosition position = ClosePosition.getByValue(mData.getString("session_close_pos"));
        if (position == null) {
            position = ClosePosition.TOP_RIGHT;
        }
        return position;
    }
    
    /** 
     * Returns the amount of time to wait before showing the close button on the preroll
     */
    public int getPrerollCloseDelay() {
        return mData.getInt("preroll_close_delay", 0);
    }
    
    /** Returns the position of the close button to be displayed during the preroll
     * 
     * @return position
     */
    public ClosePosition getPrerollClosePosition() {
        ClosePosition position = ClosePosition.getByValue(mData.getString("preroll_close_pos"));
        if (position == null) {
            position = ClosePosition.TOP_RIGHT;
        }
        return position;
    }
    
    /** Returns the text for the preroll button
     */
    public String getPrerollButtonText() {
        return mData.getString("preroll_button");
    }
    
    /** Returns the text for the Play button description, during the preroll
     */
    public String getPrerollDescription() {
        return mData.getString("preroll_description");
    }
    
    /** Returns whether audio is enabled during the preroll
     */
    public boolean getPrerollAudioEnabled() {
        return mData.getBoolean("preroll_audio_enabled", false);
    }
    
    /** Get the text of the download button, "Download" by default
     */
    public String getDownloadButtonText() {
        String s = mData.getString("download_button");
        return s == null ? "Download" : s;
    }
    
    /** Get the text to print on the dismiss button, "Not Now" by default
     */
    public String getDismissButtonText() {
        String s = mData.getString("dismiss_button");
        return s == null ? "Not Now" : s;
    }
    
    /** Returns whether the background area outside of the session viewport should be dimmed.
     */
    public boolean shouldDimBackground() {
        return mData.getBoolean("dim_background", true);
    }
    
    /** Returns the color to use for the Play button. Null means default color.
     */
    public String getPlayButtonColor() {
        return mData.getString("play_button_color");
    }
    
    /** Returns the type of pre-roll.
     */
    public PrerollType getPrerollType() {
        // The server integer is matched against enum ordinals: 0 NONE, 1 STATIC, 2 BLURRED_APP.
        // Any other value gives NONE. Reordering the constants changes the mapping.
        int type = mData.getInt("preroll_type", 0);
        for (PrerollType t : PrerollType.values()) {
            if (t.ordinal() == type) {
                return t;
            }
        }
        return PrerollType.NONE;
    }
    
    /** Does this campaign reward the user?
     */
    public boolean isRewarded() {
    	return mData.getBoolean("rewarded", false);
    }
    
    /** Is there content that should be shown prior the session?
     */
    public boolean hasPreroll() {
        return getPrerollType() != PrerollType.NONE;
    }
    
    /** Returns the type of post-roll.
     */
    public PostrollType getPostrollType() {
        // Same ordinal mapping: 0 NONE, 1 TIMER, 2 BUTTON; out-of-range values give NONE.
        int type = mData.getInt("postroll_type", 0);
        for (PostrollType t : PostrollType.values()) {
            if (type == t.ordinal()) {
                return t;
            }
        }
        return PostrollType.NONE;
    }
    
    /** Convenience method -- is there a post-roll?
     */
    public boolean hasPostroll() {
        return getPostrollType() != PostrollType.NONE;
    }
    
    /** Returns the text for the Postroll overlay on the Play button
     */
    public String getPostrollButtonText() {
        return mData.getString("postroll_overlay_text");
    }
    
    /** Returns the title for the Postroll overlay, "Thanks for Playing!" by default
     */
    public String getPostrollTitle() {
        String str = mData.getString("postroll_overlay_title");
        return str == null ? "Thanks for Playing!" : str;
    }
    
    /** Returns the app info of the campaign
     * 
     * @return null if not found
     */
    public AppInfo getAppInfo() {
        // Builds a new AppInfo on every call.
        JSONWrapper data = mData.getObject("app");
        return data == null ? null : new AppInfo(data);
    }
    
    @Override
    public String getBundleId() {
        AppInfo appInfo = getAppInfo();
        if (appInfo != null) {
            return appInfo.getBundleId();
        }
        return null;
    }
    
    /** Returns all creatives of the campaign.
     * 
     */
    public List<Creative> getCreatives() {
        loadCreatives();
        return mCreatives;
    }
    
    /**
     * type must be non-null. The first creative with a matching type wins.
     */
    public Creative getCreativeByType(String type) {
        for (Creative creative : getCreatives()) {
            if (type.equals(creative.getType())) {
                return creative;
            }
        }
        return null;
    }
    
    public Creative getCreativeByOrientation(Config.Orientation orientation) {
        loadCreatives();
        
        String type = Config.getDeviceType().toString() + "_" + orientation.toString();
        // Locale.ENGLISH keeps lowercasing independent of the device locale, so the result matches
        // the lowercase type strings.
        type = type.toLowerCase(Locale.ENGLISH);
        
        for (Creative creative : mCreatives) {
            if (type.equals(creative.getType())) {
                return creative;
            }
        }
        return null;
    }
    
    protected void loadCreatives() {
        // Built once, on first use. Later calls return the same list, in the key order the JSON
        // object iterates.
        if (mCreatives == null) {
            mCreatives = new ArrayList<Creative>();
            
            JSONWrapper creatives = mData.getObject("creatives");
            if (creatives != null) {
                Iterator<String> iterator = creatives.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONWrapper creativeData = creatives.getObject(key);
                    Creative c = Creative.fromJSON(creativeData);
                    // Example: campaign 42 with type "phone_portrait" gives
                    // "campaign_42_phone_portrait_img".
                    c.assetKey = String.format("campaign_%d_%s_img",getCampaignId(), c.getType());
                    mCreatives.add(c);
                }
            }
        }
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int the way Long.hashCode does, consistent with equals using
        // only the id.
        result = prime * result + (int) (getCampaignId() ^ (getCampaignId() >>> 32));
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Equality depends only on the exact class and campaign_id; two instances with different
        // JSON but the same id are equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CampaignInfo other = (CampaignInfo) obj;
        if (getCampaignId() != other.getCampaignId()) {
            return false;
        }
        return true;
    }
}
