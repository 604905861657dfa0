/*
 * Holds a session's stream settings and turns them into the JSON that PlayerEngine sends as its
 * start message. Each field is optional: toJSON writes only non-null strings and flags and numbers
 * above zero, so a new instance gives an empty object.
 */
package com.belriza.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerOptions {

    private String protocol;
    private int frameRate;
    private int sliceMaxSize;
    private int bitRate;
    /**
     * Boxed, so null means unset and is left out of the JSON, unlike false.
     */
    private Boolean intra;
    private String fecType;
    private int width;
    private int height;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getSliceMaxSize() {
        return sliceMaxSize;
    }

    public void setSliceMaxSize(int sliceMaxSize) {
        this.sliceMaxSize = sliceMaxSize;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public Boolean getIntra() {
        return intra;
    }

    public void setIntra(Boolean intra) {
        this.intra = intra;
    }

    public String getFecType() {
        return fecType;
    }

    public void setFecType(String fecType) {
        this.fecType = fecType;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Keys use snake_case. Width and height are written together or not at all, so width 1080 with
     * height 0 writes neither.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        if (protocol != null) {
            json.put("protocol", protocol);
        }

        if (frameRate > 0) {
            json.put("frame_rate", frameRate);
        }

        if (sliceMaxSize > 0) {
            json.put("slice_max_size", sliceMaxSize);
        }

        if (bitRate > 0) {
            json.put("bit_rate", bitRate);
        }

        if (intra != null) {
            json.put("intra", intra);
        }

        if (fecType != null) {
            json.put("fec_type", fecType);
        }

        if (width > 0 && height > 0) {
            json.put("width", width);
            json.put("height", height);
        }

        return json;
    }

}
