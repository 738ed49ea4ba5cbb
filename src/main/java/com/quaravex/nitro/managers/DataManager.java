/*
 * Persists article maps as Couchbase Lite documents keyed by each article's "id" and reads them
 * back as plain maps. One static Database is shared by every instance. The constructor takes its
 * name from settings, and init must run before any read or write because each of them dereferences
 * mDatabase. Writes merge incoming fields over the stored document. Queries select all properties
 * and unwrap each row from the key equal to the database name. clearDatabase deletes the store and
 * reopens it empty. Couchbase errors are logged and become empty lists, null or false.
 */
package com.quaravex.nitro.managers;

import android.content.Context;
import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.quaravex.nitro.ArticleState;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataManager {
    /**
     * Shared by all instances and by the static init; null until init succeeds and briefly null
     * inside clearDatabase.
     */
    private static Database mDatabase;
    /**
     * Set in the constructor. It names the store and is also the key under which
     * SelectResult.all() nests each row's properties, which is why every query loop reads
     * result.toMap().get(mDatabaseName).
     */
    private static String mDatabaseName;

    /**
     * Created eagerly when the class loads, so NitroApplication and its settings manager must
     * already exist the first time DataManager is touched.
     */
    private static DataManager ourInstance = new DataManager();

    public static DataManager getInstance() {
        return ourInstance;
    }

    /**
     * Each construction overwrites the shared static name, which init and every log message then
     * use.
     */
    public DataManager() {
        mDatabaseName = NitroApplication.getInstance().getSettingsManager().getDatabaseName();
    }

    /**
     * Opens or creates the named database using the application context. If that fails, mDatabase
     * keeps its previous value (null on first run) and only a log line records the failure.
     */
    public static void init(Context context) {
        DatabaseConfiguration config = new DatabaseConfiguration(context.getApplicationContext());
        try {
            mDatabase = new Database(mDatabaseName, config);
        } catch (CouchbaseLiteException e) {
            LoggerManager.error("Failed while initiating database with name: %1s and config: %2s, with error: %3s", mDatabaseName, config, e);
        }
    }


    public void storeArticle(Map<String, Object> article) {
        Map<String, Object> newArticle = NitroApplication.getInstance().getApplicationManager().addCustomDataToArticle(article);
        // The "isOnlineRequired" flag is stripped before saving, so this method never writes it
        // into the document.
        newArticle.remove("isOnlineRequired");
        try {
            // The document id is String.valueOf the "id" value, so a numeric id 7 and a string "7"
            // address the same document.
            Document oldDocument = mDatabase.getDocument(String.valueOf(newArticle.get("id")));
            MutableDocument document;
            if (oldDocument != null) {
                // merge the new values over the stored document
                document = oldDocument.toMutable();
                // Merge example: stored {id:7, title:"A", downloadProgress:40} plus incoming
                // {id:7, downloadProgress:80} saves {id:7, title:"A", downloadProgress:80}; keys
                // absent from the new map survive.
                HashMap<String, Object> data = (HashMap<String, Object>) oldDocument.toMap();
                data.putAll(newArticle);
                document.setData(data);
            } else {
                document = new MutableDocument(String.valueOf(newArticle.get("id")), newArticle);
            }
            mDatabase.save(document);
        } catch (CouchbaseLiteException e) {
            LoggerManager.error("Failed while saving document in database: %1s with error: %2s", mDatabaseName, e);
        }
    }

    /**
     * Saves one document per element, in list order. storeArticle catches its own errors, so one
     * failed save is logged and the rest still run.
     */
    public void storeArticles(List<HashMap<String, Object>> articles) {
        for (Map<String, Object> article : articles) {
            storeArticle(article);
        }
    }

    /**
     * Only the article's id is read. Deleting an article that is not stored does nothing.
     */
    public void deleteArticle(Map<String, Object> article) {
        try {
            Document document = mDatabase.getDocument(String.valueOf(article.get("id")));
            if (document != null) {
                mDatabase.delete(document);
            }
        } catch (CouchbaseLiteException e) {
            LoggerManager.error("Failed while deleting document in database: %1s with error: %2s", mDatabaseName, e);
        }
    }

    /**
     * Returns null when no document has this id; isArticleSaved and getArticleDownloadProgress
     * rely on that null.
     */
    public HashMap<String, Object> getArticleById(String id) {
        Document document = mDatabase.getDocument(id);
        if (document == null) {
            LoggerManager.warn("No document found for article id %1s : ", id);
            return null;
        }
        return (HashMap<String, Object>) document.toMap();
    }

    public boolean isArticleSaved(String articleId) {
        return getArticleById(articleId) != null;
    }

    /**
     * The query keeps rows with downloadProgress above 0, newest insertionDate first. The loop
     * then keeps only rows whose uuid text contains the current user's uuid, and tags each of them
     * with localProvider "downloads".
     */
    public ArrayList<HashMap<String, Object>> getUserDownloadingArticles() {
        ArrayList<HashMap<String, Object>> results = new ArrayList<>();
        try {
            Expression uuidExpression = Expression.property("uuid")
                    .equalTo(Expression.value(NitroApplication.getInstance().getSettingsManager().userUuid.value()));
            Expression actionExpression = Expression.property("downloadProgress").greaterThan(Expression.value(0));

            Query query = QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(mDatabase))
                    .where(actionExpression)
                    .orderBy(Ordering.property("insertionDate").descending());

            ResultSet rs = query.execute();
            for (Result result : rs) {
                // Unwraps the row's properties from the database-name key described on
                // mDatabaseName.
                HashMap<String, Object> item = (HashMap<String, Object>) result.toMap().get(mDatabaseName);
                item.put("localProvider", "downloads");
                // only keep articles belonging to the current user
                if (String.valueOf(item.get("uuid")).contains(NitroApplication.getInstance().getSettingsManager().userUuid.value())) {
                    results.add(item);
                }
            }
        } catch (CouchbaseLiteException e) {
            LoggerManager.error("Failed while getting article by state from database: %1s with error: %2s", mDatabaseName, e);
        }
        return results;
    }

    /**
     * Returns every stored article, newest insertionDate first, each tagged localProvider
     * "downloads" like the downloading list.
     */
    public ArrayList<HashMap> getArticles() {
        ArrayList<HashMap> results = new ArrayList<>();
        try {
            Query query = QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(mDatabase))
                    .orderBy(Ordering.property("insertionDate").descending());
            ResultSet rs = query.execute();
            for (Result result : rs) {
                HashMap<String, Object> item = (HashMap<String, Object>) result.toMap().get(mDatabaseName);
                item.put("localProvider", "downloads");
                results.add(item);
            }
        } catch (CouchbaseLiteException e) {
            LoggerManager.error("Failed while getting article by state from database: %1s with error: %2s", mDatabaseName, e);
        }
        return results;
    }


    public Map<String, Object> getArticleByPackageName(String packageName) {
        try {
            Query query = QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(mDatabase))
                    .where(Expression.property("appIdentifier").equalTo(Expression.value(packageName)));
            // Only the first matching row is used; next() yields null when nothing matches, and
            // the method then returns null.
            Result result = query.execute().next();
            if (result != null) {
                return (Map<String, Object>) result.toMap().get(mDatabaseName);
            }
        } catch (CouchbaseLiteException e) {
            LoggerManager.error("Failed while getting article by package name from database: %1s with error: %2s", mDatabaseName, e);
        }
        return null;
    }

    /**
     * Plain equality filter on any property, with no ordering. Unlike the other list queries, rows
     * are not tagged with localProvider.
     */
    public ArrayList<HashMap<String, Object>> getArticlesBy(String key, Object value) {
        ArrayList<HashMap<String, Object>> results = new ArrayList<>();
        try {
            Query query = QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(mDatabase))
                    .where(Expression.property(key).equalTo(Expression.value(value)));
            ResultSet rs = query.execute();
            for (Result result : rs) {
                results.add((HashMap<String, Object>) result.toMap().get(mDatabaseName));
            }
        } catch (CouchbaseLiteException e) {
            LoggerManager.error("Failed while getting article by %s field with %s value from database: %1s with error: %2s", key, value, mDatabaseName, e);
        }
        return results;
    }

    public void storeArticleDownloadProgress(HashMap<String, Object> article, int value) {
        // Mutates the caller's map before saving, so the caller's copy also carries the new
        // progress.
        article.put("downloadProgress", value);
        storeArticle(article);
    }

    /**
     * Reads the stored document, not the passed map. Returns -1 when the article is not stored or
     * has no progress. Otherwise the text value is parsed, e.g. "55" gives 55.
     */
    public int getArticleDownloadProgress(HashMap<String, Object> article) {
        HashMap<String, Object> articleSaved = getArticleById(String.valueOf(article.get("id")));
        if (articleSaved != null) {
            String progress = Utils.getValueByKey(articleSaved, "downloadProgress");
            if (!TextUtils.isEmpty(progress)) {
                return Integer.valueOf(progress);
            }
        }
        return -1;
    }

    public List<HashMap<String, Object>> getPendingPurchaseArticles() {
        return getArticlesByState(ArticleState.PURCHASING);
    }

    public List<HashMap<String, Object>> getDownloadingArticles() {
        return getArticlesByState(ArticleState.DOWNLOADING);
    }

    public List<HashMap<String, Object>> getArticlesByState(int state) {
        // States are matched by equality against the "articleState" property.
        return getArticlesBy("articleState", state);
    }

    /**
     * Deletes the database and closes it, then reopens it through init under the same name, so
     * later calls see an empty store and the method returns true. Any exception is logged and
     * gives false.
     */
    public boolean clearDatabase() {
        try {
            mDatabase.delete();
            mDatabase.close();
            mDatabase = null;
            LoggerManager.debug("deleteAllDocuments: success");
            init(NitroApplication.getInstance());
            return true;
        } catch (CouchbaseLiteException e) {
            LoggerManager.error("Failed while clearing database: %1s with error: %2s", mDatabaseName, e);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerManager.error("deleteAllDocuments: Failed to close and delete database.", e);
        }
        return false;
    }
}
