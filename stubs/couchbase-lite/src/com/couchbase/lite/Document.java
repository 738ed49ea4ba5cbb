// Stand-in for Couchbase Lite's Document: a read-only copy of one stored document (JSON values:
// String, Long, Double, Boolean, null, HashMap, ArrayList).
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Document {
    private final String mId;
    HashMap<String, Object> mData;

    Document(String id, HashMap<String, Object> data) {
        mId = id;
        mData = data;
    }

    public String getId() {
        return mId;
    }

    /** A new mutable copy of the document's properties; changing it changes nothing stored. */
    public Map<String, Object> toMap() {
        return copy(mData);
    }

    public MutableDocument toMutable() {
        return new MutableDocument(mId, mData);
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                list.add(copy(item));
            }
            return (T) list;
        }
        return value;
    }
}
