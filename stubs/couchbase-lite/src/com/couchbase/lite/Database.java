// Stand-in for Couchbase Lite's Database (the library's native core does not load on this host): the
// documents of one database, kept in memory and written whole, as JSON, to <directory>/<name>.cblite2.json
// on every change, so that they are there again when a database of that name is reopened.
package com.couchbase.lite;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Database {
    private final String mName;
    private final File mFile;
    private final LinkedHashMap<String, HashMap<String, Object>> mDocuments;

    public Database(String name, DatabaseConfiguration config) throws CouchbaseLiteException {
        mName = name;
        mFile = new File(config.getDirectory(), name + ".cblite2.json");
        try {
            mDocuments = Json.read(mFile);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot open database " + name, e);
        }
    }

    public String getName() {
        return mName;
    }

    /** The stored document with this id, or null. */
    public synchronized Document getDocument(String id) {
        HashMap<String, Object> data = mDocuments.get(id);
        return data == null ? null : new Document(id, Document.copy(data));
    }

    public synchronized void save(MutableDocument document) throws CouchbaseLiteException {
        mDocuments.put(document.getId(), Document.copy(document.mData));
        write();
    }

    public synchronized void delete(Document document) throws CouchbaseLiteException {
        if (mDocuments.remove(document.getId()) != null) {
            write();
        }
    }

    /** Deletes the database with all its documents, and its file. */
    public synchronized void delete() throws CouchbaseLiteException {
        mDocuments.clear();
        if (mFile.exists() && !mFile.delete()) {
            throw new CouchbaseLiteException("Cannot delete database " + mName);
        }
    }

    public void close() throws CouchbaseLiteException {
        // every change is already written
    }

    /** Copies of all documents, for a query. */
    synchronized List<HashMap<String, Object>> documents() {
        List<HashMap<String, Object>> documents = new ArrayList<>();
        for (HashMap<String, Object> data : mDocuments.values()) {
            documents.add(Document.copy(data));
        }
        return documents;
    }

    private void write() throws CouchbaseLiteException {
        try {
            Json.write(mFile, mDocuments);
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot write database " + mName, e);
        }
    }
}
