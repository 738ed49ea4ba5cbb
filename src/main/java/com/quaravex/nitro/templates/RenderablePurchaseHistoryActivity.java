/*
 * A screen whose content is defined entirely by a server structure. On creation it shows a back
 * button, installs a renderable frame layout as its content and creates the renderer. It then
 * loads the structure named by the structure_purchase_history_id resource, passing omitCache=true
 * as a custom parameter for the structure service.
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

public class RenderablePurchaseHistoryActivity extends RenderableActivity {

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showBackButton();
		final LayoutInflater inflater = LayoutInflater.from(this);
		final RenderableFrameLayout frameLayout = (RenderableFrameLayout) inflater.inflate(Utils.getLayoutIdByName("renderable_frame_layout"), null, false);
		setContentView(frameLayout);
		initDynamicRenderer();

		final String structureUrl = Utils.getStructureUrl("structureref", getString(R.string.structure_purchase_history_id));
		// Double-brace initialisation yields an anonymous HashMap subclass holding the single
		// omitCache entry.
		final HashMap<String, String> omitCache = new HashMap<String, String>() {{
			put("omitCache", "true");
		}};
		final Object[] customParams = new Object[]{APIManager.getCustomParamsForService("structure", omitCache)};
		// The completion callback is empty, so nothing runs here when loading finishes.
		refreshWithURL(structureUrl, true, (ignore) -> { }, customParams);
	}

	@Override
	protected String getScreenTitle() {
		return LocalizationManager.getInstance().getTranslatedStringById(R.string.purchase_history_activity_title);
	}

	@Override
	public void renderURL(final String url, final HashMap data) {

	}

	/**
	 * Builds a new one-element list on each call, holding the structure id from the same resource
	 * used for the URL in onCreate.
	 */
	public ArrayList<String> getStructureIds() {
		return new ArrayList<String>() {
			{
				add(Utils.getStructureId(R.string.structure_purchase_history_id));
			}
		};
	}
}
