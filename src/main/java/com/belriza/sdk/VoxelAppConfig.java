/*
 * Holds the optional parameters used to create a session: campaign, app and end-user ids, a list
 * of datacenters, and three behavior flags. Boxed fields let each value be unset. The get methods
 * return 0 or false when a value is unset, and the has methods tell unset apart from a stored 0 or
 * false.
 */
package com.belriza.sdk;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines parameters for creating a session
 *
 */
public class VoxelAppConfig {
    /**
     * Null means no campaign was set; getCampaignId reports that as 0, so hasCampaignId is the
     * only way to tell it apart from a real id of 0.
     */
    private Long campaignId;
    private String appId;
    private String endUserId;
    
    /**
     * Ordered datacenter list. VoxelAppView overwrites it with the connection monitor's ranking
     * each time a session starts.
     */
    private List<String> datacenters;
    
    // behaviors
    private Boolean recordTouchEvent;
    /**
     * Like the other behavior flags, null here means unset, and getSaveAppData maps it to false.
     */
    private Boolean saveAppData;
    private Boolean displayPlayback;

    /**
     * The campaign id associated with this session, or 0 if none is set
     */
    public long getCampaignId() {
        return campaignId == null ? 0 : campaignId;
    }

    public void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }
    
    public boolean hasCampaignId() {
        return campaignId != null;
    }

    /**
     * The optional app id for this session
     */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The optional end user id associated with this session
     */
    public String getEndUserId() {
        return endUserId;
    }

    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }

    public List<String> getDatacenters() {
        return datacenters;
    }

    public void setDatacenters(List<String> datacenters) {
        this.datacenters = datacenters;
    }

    /**
     * Replaces the list rather than appending to it: null clears it to null, and any other value
     * gives a new one-element list, e.g. "x" gives [x].
     */
    public void setDatacenter(String datacenter) {
        if(datacenter == null) {
            this.datacenters = null;
        } else {
            this.datacenters = new LinkedList<String>();
            this.datacenters.add(datacenter);
        }
    }
    
    public boolean getRecordTouchEvent() {
        return recordTouchEvent == null ? false : recordTouchEvent;
    }

    public void setRecordTouchEvent(boolean recordTouchEvent) {
        this.recordTouchEvent = recordTouchEvent;
    }
    
    public boolean hasRecordTouchEvent() {
        return recordTouchEvent != null;
    }

    public boolean getSaveAppData() {
        return saveAppData == null ? false : saveAppData;
    }

    public void setSaveAppData(boolean saveAppData) {
        this.saveAppData = saveAppData;
    }
    
    public boolean hasSaveAppData() {
        return saveAppData != null;
    }

    public boolean getDisplayPlayback() {
        return displayPlayback == null ? false : displayPlayback;
    }

    public void setDisplayPlayback(boolean displayPlayback) {
        this.displayPlayback = displayPlayback;
    }

    public boolean hasDisplayPlayback() {
        return displayPlayback != null;
    }

    @Override
    public String toString() {
        // Only campaign, app id and end-user id are printed, each followed by ", ". With campaign
        // 7 and nothing else set, the result is "VoxelAppConfig <campaign: 7, >". Datacenters and
        // flags are never shown.
        StringBuffer sb = new StringBuffer();
        sb.append("VoxelAppConfig <");
        if(hasCampaignId()) {
            sb.append(String.format("campaign: %d, ", campaignId));
        }
        if(appId != null) {
            sb.append(String.format("app_id: %s, ", appId));
        }
        if(endUserId != null) {
            sb.append(String.format("end_user_id: %s, ", endUserId));
        }
        sb.append(">");
        return sb.toString();
    }
}
