/*
 * Fills a templated view group from a data map. setData collects the String tags of the
 * DynamicView children in the tree, looks up each tag's content in the map, and hands that content
 * to the matching child. The implementing object must itself be a ViewGroup, since every default
 * method casts this to one. The comma list under "sections" decides which single-tag children are
 * shown.
 */
package com.quaravex.nitro.templates;

import android.view.View;
import android.view.ViewGroup;

import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public interface DynamicViewContainer {
    /**
     * Data-map key; when its value is true, content goes to every child carrying the tag and
     * visibility is left unchanged.
     */
    String MULTIPLE_VIEWS_PER_TAG = "multipleViewsPerTag";

    DynamicViewInfo getDynamicViewInfo();

    default void setData(HashMap<String, Object> data) {
        ArrayList<String> tags = this.getTags();
        String sections = (String) Utils.getValueByKey(data, "sections", ArrayList.class);
        if (sections == null) {
            sections = "";
        }
        // Spaces are stripped so "title, price" splits into title and price; an absent list
        // becomes one empty string, which matches no tag.
        sections = sections.replace(" ", "");
        List<String> keys = Arrays.asList(sections.split(","));

        if (keys == null) {
            keys = new ArrayList<>();
        }
        for (String key : tags) {
            Object content = Utils.getValueByKey(data, key, HashMap.class);
            int index = keys.indexOf(key);

            // A tag is skipped only when it has no content and is not listed in sections; a listed
            // tag with no content still receives null.
            if (content == null && index == -1) {
                continue;
            }

            if (Utils.isTrue(data.get(DynamicViewContainer.MULTIPLE_VIEWS_PER_TAG))) {
                ArrayList<DynamicView> views = this.getViewsByTag((ViewGroup) this, key);
                for (DynamicView view : views) {
                    view.setContent(content);
                }
            } else {
                DynamicView dynamicView = ((ViewGroup) this).findViewWithTag(key);
                ((View) dynamicView).setVisibility(Utils.getVisibilityValue(index >= 0));
                dynamicView.setContent(content);
            }
        }

    }

    default ArrayList<String> getTags() {
        return getTags((ViewGroup) this);
    }

    default ArrayList<String> getTags(ViewGroup container) {
        int count = container.getChildCount();
        View v;
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            v = container.getChildAt(i);
            // A DynamicView that is also a ViewGroup counts as a leaf, so tags nested inside it
            // are not collected.
            if (!(v instanceof ViewGroup) || v instanceof DynamicView) {
                if (v instanceof DynamicView) {
                    String tag = (String) v.getTag();
                    if (tag != null) {
                        result.add(tag);
                    }
                }
            } else {
                if (v instanceof ViewGroup) {
                    result.addAll(getTags((ViewGroup) v));
                }
            }
        }
        return result;
    }

    default ArrayList<DynamicView> getViewsByTag(ViewGroup container, String tag) {
        int count = container.getChildCount();
        View v;
        ArrayList<DynamicView> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            v = container.getChildAt(i);
            // Unlike getTags, every ViewGroup is descended into, so a DynamicView that is a
            // ViewGroup is never itself returned.
            if (v instanceof ViewGroup) {
                result.addAll(getViewsByTag((ViewGroup) v, tag));
            } else {
                if (v instanceof DynamicView) {
                    Object t = v.getTag();
                    if (t != null && t.equals(tag)) {
                        result.add((DynamicView) v);
                    }
                }
            }
        }
        return result;
    }

    default String getTemplateName() {
        return Utils.camelCaseToSnakeCase(this.getClass().getSimpleName());
    }
}
