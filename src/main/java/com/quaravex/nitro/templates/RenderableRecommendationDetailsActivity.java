/*
 * A screen that renders a server-defined recommendation structure for one item. onCreate installs
 * a renderable frame layout, creates the renderer and loads the structure from the
 * structure_recommendation_id resource. It passes the current item's id and a page-size limit as
 * custom structure parameters. Tracking takes its page title from the id entry of the screen data.
 */
package com.quaravex.nitro.templates;

import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class RenderableRecommendationDetailsActivity extends RenderableActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showBackButton();
		final LayoutInflater inflater = LayoutInflater.from(this);
		final RenderableFrameLayout frameLayout = (RenderableFrameLayout) inflater.inflate(Utils.getLayoutIdByName("renderable_frame_layout"), null, false);
		setContentView(frameLayout);
		initDynamicRenderer();
		final HashMap<String, String> params = new HashMap<String, String>() {{
			// mData must already be set when onCreate runs; String.valueOf turns a missing id into
			// the text "null" rather than failing.
			put("articleId", String.valueOf(mData.get("id")));
			// The limit is the page size Utils.getPageSize derives from the settings manager's
			// default column count.
			put("limit", String.valueOf(Utils.getPageSize(NitroApplication.getInstance().getSettingsManager().getDefaultColumnCount())));
		}};
		final String structureUrl = Utils.getStructureUrl("structureref", getString(R.string.structure_recommendation_id));
		refreshWithURL(structureUrl, true, (ignore) -> { }, new Object[]{APIManager.getCustomParamsForService("structure", params)});
	}

	/**
	 * Points tracking at the same id entry that onCreate sends as articleId.
	 */
	@Override
	protected String getTrackingPageTitleKeyInData() {
		return "id";
	}

	@Override
	protected String getScreenTitle() {
		return LocalizationManager.getInstance().getTranslatedStringById(R.string.title_screen_recommendation);
	}

	@Override
	public void renderURL(final String url, final HashMap data) {

	}

	/**
	 * Builds a new one-element list on each call, holding the id from the resource whose URL
	 * onCreate loads.
	 */
	public ArrayList<String> getStructureIds() {
		return new ArrayList<String>() {
			{
				add(Utils.getStructureId(R.string.structure_recommendation_id));
			}
		};
	}

}
