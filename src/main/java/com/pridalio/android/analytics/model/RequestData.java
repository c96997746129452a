package com.pridalio.android.analytics.model;

import org.json.JSONObject;

import java.util.Map;

/**
 * A request body: the map's entries as a JSON object, with an id kept for log lines.
 */
public class RequestData {
    JSONObject mJsonData;
    /**
     * Stays 0 until setId. It is not part of the JSON body.
     */
    int mId;

    public static RequestData createWithMapData(Map<String, Object> map) {
        RequestData requestData = new RequestData();
        // A nested map becomes a nested object, for example
        // {"header":{"transactionId":1},"event":"campaign_click"}.
        requestData.mJsonData = new JSONObject(map);
        return requestData;
    }

    public String getJsonData() {
        return mJsonData.toString();
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    @Override
    public String toString() {
        return getJsonData();
    }
}
