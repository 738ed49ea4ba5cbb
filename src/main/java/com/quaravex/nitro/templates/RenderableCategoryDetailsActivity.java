/*
 * Shows a category or genre detail screen built from a remote rendering structure. onCreate
 * inflates a frame layout, starts the dynamic renderer and builds the request parameters. It then
 * picks a structure URL and fetches it. Once the fetch completes, the title is taken from the
 * screen data. A new intent never updates this screen in place: the activity finishes and starts
 * again with that intent.
 */
package com.quaravex.nitro.templates;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class RenderableCategoryDetailsActivity extends RenderableActivity {
    private static final String CATEGORY_TITLE_KEY = "title";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBackButton();
        RenderableFrameLayout rootView = (RenderableFrameLayout) LayoutInflater.from(this).inflate(Utils.getLayoutIdByName("renderable_frame_layout"), null, false);
        setContentView(rootView);
        initDynamicRenderer();
        // Always requests the first page (offset 0), with a limit from the page size for the
        // default column count.
        HashMap<String, String> content = APIManager.getCustomParamsForService("structure", new HashMap<String, String>() {
            {
                put("id", String.valueOf(mData.get("id")));
                put("offset", "0");
                put("limit", String.valueOf(Utils.getPageSize(NitroApplication.getInstance().getSettingsManager().getDefaultColumnCount())));
            }

        });
        // An id that Utils.isInteger accepts selects the category-details structure; any other id
        // selects the genre structure.
        boolean isStructurePrimary = Utils.isInteger(mData.get("id"));

        NitroApplication.getInstance().getSettingsManager().incrementPushOptInCounter();
        // An explicit "structureref" in the data wins over both fallbacks, even when the id is
        // numeric.
        fetchStructure(content, mData.containsKey("structureref") ? Utils.getStructureUrl("structureref", String.valueOf(mData.get("structureref"))) : isStructurePrimary ? Utils.getStructureUrl("structureref", getString(R.string.structure_category_details_id)) : Utils.getStructureUrl("structureref", getString(R.string.structure_genre_id)));
    }

    private void fetchStructure(HashMap<String, String> content, String structureUrl) {
        // The title is set in the completion callback because getScreenTitle reads the screen
        // data.
        refreshWithURL(structureUrl, true, result -> setTitle(getScreenTitle()), content);
    }

    @Override
    public void renderURL(String url, HashMap data) {
        // Intentionally empty.
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Finishing before restarting rebuilds the screen from the new intent's data rather than
        // reusing this instance.
        finish();
        startActivity(intent);
    }

    @Override
    protected String getScreenTitle() {
        // Without screen data, the base class title is used.
        if (mData == null) {
            return super.getScreenTitle();
        }
        return getScreenTitle(new String[]{CATEGORY_TITLE_KEY, "name"});
    }

    /**
     * Lists the ids of the two fallback structures that onCreate can load.
     */
    public ArrayList<String> getStructureIds() {
        return new ArrayList<String>() {
            {
                add(Utils.getStructureId(R.string.structure_category_details_id));
                add(Utils.getStructureId(R.string.structure_genre_id));
            }
        };
    }

    @Override
    protected String getTrackingPageTitleKeyInData() {
        // Tracking reads the same "title" key that the screen title lookup is given first.
        return CATEGORY_TITLE_KEY;
    }
}
