/*
 * Supplies rows for the search suggestions UI by combining the signed-in user's search history
 * with live results from a remote structure endpoint. query first adds history rows, then returns
 * early for blank or one-character input. Otherwise it fetches up to 25 entries, merges any click
 * URL and per-content-type click settings from the response into each entry, and adds one row per
 * entry carrying the merged entry as JSON. Any failure in the remote call leaves the cursor with
 * just the history rows.
 */
package com.quaravex.nitro.db.contentprovider;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.model.SearchSuggestionContentType;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.ResponseBody;
import retrofit2.Response;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
    /**
     * Queries mode with two-line display, so the recent-suggestions store keeps a second text line
     * for each saved query.
     */
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;
    public static final String CLICK_CONFIGURATION = "clickConfiguration";
    /**
     * Column names handed to the application manager, which returns the cursor's actual column
     * set.
     */
    private String[] columns = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA};

    /**
     * The authority comes from a string resource read through the application singleton, so that
     * instance must exist when the provider is created.
     */
    public SearchSuggestionsProvider(){
        setupSuggestions(getAuthority(), MODE);
    }

    @NonNull
    public static String getAuthority() {
        return NitroApplication.getInstance().getApplicationContext()
                .getString(R.string.search_content_provider_authorities);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The typed text is expected as the first selection argument.
        String query = selectionArgs[0];
        MatrixCursor cursor = new MatrixCursor(NitroApplication.getInstance().getApplicationManager()
                .getSearchSuggestionsItemColumns(columns));
        JsonParser jsonParser = new JsonParser();
        // History rows are added before the remote call, so they always come first in the cursor.
        getSearchHistory(query, cursor, jsonParser);

        // Example: "a" has length 1 and "  " trims to empty, so both return history only; for
        // blank input that history is the user's full list.
        if(TextUtils.isEmpty(query.trim()) || query.length() < 2) {

            return cursor;
        }
        ArrayList<HashMap<String, Object>> responseSuggestionsArrayList;
        HashMap<String, HashMap<String, Object>> clickConfiguration;
        String clickUrl;
        try {
            // Requests the first 25 results from offset 0 that match the typed text.
            HashMap<String, String> paramsMap = APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {{
                put("q", query);
                put("offset", "0");
                put("limit", "25");
            }});
            String structureFolderId = getContext().getString(R.string.structure_sayt_id);
            structureFolderId = Utils.getStructureUrl(structureFolderId);
            // The URL is built from two resource ids, the search-as-you-type structure and its
            // search-results fragment.
            String url = Utils.getUniqueStructureUrl(structureFolderId, "fragment", getContext().getString(R.string.structure_search_results_id));
            Response response = APIManager.getInstance().performCall("structure", "structure", url, true, paramsMap);
            // A body that is not a JSON object makes the cast throw, which the catch below turns
            // into a history-only result.
            JsonObject jsonSuggestions = (JsonObject) jsonParser.parse(((ResponseBody) response.body()).string());
            responseSuggestionsArrayList = Utils.toArrayList((JsonArray) Utils.getObjectForKeyPath(jsonSuggestions, String.format("%s.%s", "data", "entries")));
            JsonElement clickConfigurationElement = Utils.getObjectForKeyPath(jsonSuggestions, String.format("%s.%s.%s", "data", "customProperties", "clickConfiguration"));
            if (clickConfigurationElement != null) {
                String clickConfigurationString = clickConfigurationElement.getAsString();
                // The click configuration arrives as a JSON string nested inside the response, so
                // it is parsed a second time into a map from content type to extra entry fields.
                clickConfiguration = Utils.getGson().fromJson(clickConfigurationString, new TypeToken<HashMap<String, HashMap<String, Object>>>() {}.getType());
            } else {
                clickConfiguration = null;
            }

            JsonElement clickUrlElement = Utils.getObjectForKeyPath(jsonSuggestions, String.format("%s.%s.%s", "data", "customProperties", "clickUrl"));
            if (clickUrlElement != null) {
                clickUrl = clickUrlElement.getAsString();
            } else {
                clickUrl = null;
            }
        } catch(Throwable t) {
            // Any failure returns the cursor with only the history rows already added.
            LoggerManager.error(t, "Failed to get search suggestions for " + query + " " + t.getMessage());
            return cursor;
        }

        if(responseSuggestionsArrayList != null && responseSuggestionsArrayList.size() > 0) {
            for (HashMap<String, Object> itemDict : responseSuggestionsArrayList) {
                // A missing contentType becomes the text "null", which is then used both for the
                // enum lookup and as the click configuration key.
                String type = String.valueOf(itemDict.get("contentType"));
                SearchSuggestionContentType searchSuggestionContentType = SearchSuggestionContentType.valueFor(type);
                int iconResId = -1;
                if(searchSuggestionContentType != null) {
                    // An unknown type leaves the icon at -1; a known constant named FOO selects
                    // the drawable ic_search_suggestions_foo.
                    iconResId = Utils.getDrawableResByName("ic_search_suggestions_" + searchSuggestionContentType.name().toLowerCase());
                }
                if (clickUrl != null) {
                    // Set before the per-type fields are merged, so a type's configuration can
                    // override this clickUrl.
                    itemDict.put("clickUrl", clickUrl);
                }
                if (clickConfiguration != null && clickConfiguration.containsKey(type)) {
                    HashMap<String, Object> clickConfigurationHashMap = clickConfiguration.get(type);
                    if(null != clickConfigurationHashMap) {
                        // putAll overwrites entry fields with the same name, so configured values
                        // win over the server's own entry values.
                        itemDict.putAll(clickConfigurationHashMap);
                    }
                }
                // The whole merged entry travels with the row so the click handler can read every
                // field.
                String contentJson = Utils.mapToJson(itemDict);
                boolean addSubTitleToSearchResults = Utils.getBooleanResourceByName("add_subtitle_to_search_results", false);
                NitroApplication.getInstance().getApplicationManager().addSearchSuggestionsCursorRow(
                        cursor,
                        String.valueOf(itemDict.get("id")),
                        String.valueOf(itemDict.get("title")),
                        addSubTitleToSearchResults ? String.valueOf(itemDict.get("subTitle")) : null,
                        iconResId,
                        contentJson);
            }
        }

        return cursor;
    }

    private void getSearchHistory(String query, MatrixCursor cursor, JsonParser jsonParser) {
        boolean supportSearchHistory = Utils.getBooleanResourceByName("support_search_history", false);
        // Short-circuits, so the signed-in setting is only read when history support is on.
        boolean isSignedIn = supportSearchHistory && (boolean)Utils.getPropertyValue( NitroApplication.getInstance().getSettingsManager().signedIn, false);
        if (supportSearchHistory && isSignedIn) {
            try {
                Response searchHistoryResponse;
                // Non-blank text asks for matching history; blank text asks for all of it.
                if(!TextUtils.isEmpty(query.trim())) {
                    searchHistoryResponse = APIManager.getInstance().performCall("gatewayUserData", "getSearchHistory", query);
                } else {
                    searchHistoryResponse = APIManager.getInstance().performCall("gatewayUserData", "getAllSearchHistory");
                }
                // A null body adds no history rows.
                if (searchHistoryResponse.body() == null) {
                    return;
                }
                JsonArray jsonSearchHistory = (JsonArray) jsonParser.parse(((ResponseBody) searchHistoryResponse.body()).string());
                for(String searchTerm : Utils.toStringsArrayList(jsonSearchHistory)) {
                    HashMap<String, Object> itemDict = new HashMap<>();
                    // History rows carry only the term under SearchQuery, with no id, no subtitle
                    // and no icon.
                    itemDict.put("SearchQuery", searchTerm);
                    String contentJson = Utils.mapToJson(itemDict);
                    NitroApplication.getInstance().getApplicationManager().addSearchSuggestionsCursorRow(
                            cursor,
                            null,
                            searchTerm,
                            null,
                            -1,
                            contentJson);
                }
            } catch (IOException exception) {
                // A read failure is printed and keeps any history rows already added.
                exception.printStackTrace();
            }
        }
    }
}
