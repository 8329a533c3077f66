/*
 * Builds the filter list that the strip adapter shows, one map per JSON entry with the keys
 * FILTER_NAME and FILTER_TYPE, in file order. Any read or parse error is logged, and whatever was
 * read up to that point is returned, which may be empty or partial.
 */
package com.brilano.filtercamera.controller;

import android.content.Context;
import android.util.Log;

import com.brilano.filtercamera.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

public class FilterController {
    public static final String FILTER_NAME = "name";
    public static final String FILTER_TYPE = "type";

    /** Reads res/raw/filters.json, an array of {name, type} objects, in file order. */
    public static List<HashMap<String, String>> loadFilterFromJson(Context context) {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            InputStream in = context.getResources().openRawResource(R.raw.filters);
            // The \\A delimiter makes next() return the whole stream as one token. An empty
            // resource throws here and ends up in the catch with an empty list.
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                // getString throws when a key is missing, so one bad entry drops itself and every
                // entry after it.
                map.put(FILTER_NAME, item.getString(FILTER_NAME));
                map.put(FILTER_TYPE, item.getString(FILTER_TYPE));
                list.add(map);
            }
        } catch (Exception e) {
            Log.e("FilterController", "cannot read the filter list", e);
        }
        return list;
    }
}
