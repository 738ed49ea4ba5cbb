/*
 * Caches, per template name, the layout resource found by that name and the tags of its
 * DynamicView children, inflating the layout once to read them. Later calls with the same name
 * return the stored object without inflating again.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicViewInfo {
    public String templateName;
    public int resourceId;
    /**
     * Stays empty when the inflated root is not a DynamicViewContainer.
     */
    public ArrayList<String> tagInfo = new ArrayList<>();

    private DynamicViewInfo(Context context, DynamicViewContainer dynamicView) {
        this.templateName = dynamicView.getTemplateName();
        this.resourceId = Utils.getLayoutIdByName(this.templateName);

        // Inflated without a parent only so its tags can be read; the view itself is not kept.
        ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(this.resourceId, null);

        if (vg instanceof DynamicViewContainer) {
            this.tagInfo = ((DynamicViewContainer) vg).getTags();
        }
    }

    private DynamicViewInfo(Context context, String templateName) {
        this.templateName = templateName;
        this.resourceId = Utils.getLayoutIdByName(this.templateName);

        ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(this.resourceId, null);

        if (vg instanceof DynamicViewContainer) {
            this.tagInfo = ((DynamicViewContainer) vg).getTags();
        }
    }

    /**
     * Keyed by template name and never cleared, so entries live for the rest of the process.
     */
    private static HashMap<String, DynamicViewInfo> mLookup = new HashMap<>();

    public static DynamicViewInfo getViewInfo(Context context, String templateName) {

        DynamicViewInfo vi = mLookup.get(templateName);
        if (vi != null) {
            return vi;
        }

        DynamicViewInfo newInfo = new DynamicViewInfo(context, templateName);
        mLookup.put(templateName, newInfo);
        return newInfo;
    }

    public static DynamicViewInfo getViewInfo(Context context, DynamicViewContainer dynamicView) {
        // Shares the cache entry with the name-based overload through the container's template
        // name.
        return getViewInfo(context, dynamicView.getTemplateName());
    }
}
