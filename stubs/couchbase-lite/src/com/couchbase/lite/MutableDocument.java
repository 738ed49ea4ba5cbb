// Stand-in for Couchbase Lite's MutableDocument: a document whose properties are replaced before
// Database.save stores them.
package com.couchbase.lite;

import java.util.Map;

public class MutableDocument extends Document {
    public MutableDocument(String id, Map<String, Object> data) {
        super(id, Json.normalize(data));
    }

    public MutableDocument setData(Map<String, Object> data) {
        mData = Json.normalize(data);
        return this;
    }
}
