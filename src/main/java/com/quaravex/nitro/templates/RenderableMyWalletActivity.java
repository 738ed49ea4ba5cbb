/*
 * Shows the wallet screen. onCreate enables the back button, inflates a renderable frame layout as
 * the content view, creates the renderer, then loads the wallet structure by reference URL with
 * caching turned off. The title comes from localized strings, and the structure id list holds only
 * the wallet id.
 */
package com.quaravex.nitro.templates;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;

import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Renderable activity showing the user's wallet
 */

public class RenderableMyWalletActivity extends RenderableActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showBackButton();

        RenderableFrameLayout rootView = (RenderableFrameLayout) LayoutInflater.from(this).inflate(Utils.getLayoutIdByName("renderable_frame_layout"), null, false);
        setContentView(rootView);
        // Called after setContentView, so the renderer is created once the frame layout is the
        // content view.
        initDynamicRenderer();

        String url = Utils.getStructureUrl("structureref", getString(R.string.structure_my_wallet_id));
        // The extra parameters add omitCache=true to the structure service's custom parameters,
        // and the response callback does nothing.
        refreshWithURL(url, true, response -> {}, APIManager.getCustomParamsForService("structure", new HashMap<String,String>() {
            {
                put("omitCache", "true");
            }
        }));
    }

    @Override
    protected String getScreenTitle() {
        return LocalizationManager.getInstance().getTranslatedStringById(R.string.my_wallet_activity_title);
    }

    @Override
    public void renderURL(String url, HashMap param) {
    }

    public ArrayList<String> getStructureIds() {
        return new ArrayList<String>() {{
            add(Utils.getStructureId(R.string.structure_my_wallet_id));
        }};
    }

}
