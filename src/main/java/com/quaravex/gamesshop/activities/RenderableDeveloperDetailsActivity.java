/*
 * Shows a developer's details page built from a structure the server renders. onCreate builds the
 * page request from the article data in mData: article id, a page size taken from the default
 * column count, and offset zero. It picks the structure based on whether the intent carries a data
 * URI. A new intent is handled by closing this activity and starting it again.
 */
package com.quaravex.gamesshop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;

import com.quaravex.gamesshop.R;
import com.quaravex.gamesshop.managers.GamesSettingsManager;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.RenderableFrameLayout;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A template activity to show the developer details.
 *
 */

public class RenderableDeveloperDetailsActivity extends RenderableActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton();

        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is looked up by name at runtime, not through a generated R field.
        RenderableFrameLayout rootView = (RenderableFrameLayout) inflater.inflate(Utils.getLayoutIdByName("renderable_frame_layout"), null, false);
        setContentView(rootView);

        initDynamicRenderer();
        setTitle(getScreenTitle());
        HashMap<String, String> extraParams = new HashMap<String, String>() {{
            // Strips all double quotes from the id, so a stored value of "\"42\"" is sent as 42.
            put("articleId", String.valueOf(mData.get("id")).replaceAll("\"", ""));
            put("limit", String.valueOf(Utils.getPageSize(GamesSettingsManager.getInstance().getDefaultColumnCount())));
            // Offset 0 asks for the first page.
            put("offset", "0");
        }};
        Map customParams = APIManager.getCustomParamsForService("structure", extraParams);

        // An intent with a data URI uses the developer structure from the flavor delegate;
        // otherwise the resource structure id is used.
        String structureUrl = getIntent().getData() != null ? NitroApplication.getInstance().getFlavorDelegate().getDeveloperStructure() : getString(R.string.structure_developer_details_id);

        refreshWithURL(Utils.getStructureUrl("structureref", structureUrl), true, mData -> {
        }, customParams);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Restart the activity with the new intent
        finish();
        // Finishing first, then starting the new intent, rebuilds the screen for the new developer
        // rather than updating the current one.
        startActivity(intent);
    }

    @Override
    protected String getScreenTitle() {
        // Falls back to the base title until mData is available, then reads it from the "name" or
        // "developerName" keys.
        return (mData == null) ? super.getScreenTitle() : getScreenTitle(new String[]{"name", "developerName"});
    }

    @Override
    protected String getTrackingPageTitleKeyInData() {
        return "developerName";
    }

    @Override
    public void renderURL(String url, HashMap styleMap) {
    }

    public ArrayList<String> getStructureIds() {
        return new ArrayList<String>() {{
            add(Utils.getStructureId(R.string.structure_developer_details_id));
        }};
    }

}
