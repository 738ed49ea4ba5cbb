/*
 * Screen that shows one category. On creation it inflates the frame layout, starts the dynamic
 * renderer, and requests the first page of the category structure for the id held in mData. A new
 * intent replaces the screen instead of updating it. The title is taken from mData when data is
 * present.
 */
package com.quaravex.gamesshop.templates;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.api.APIManager;
import com.quaravex.nitro.templates.RenderableActivity;
import com.quaravex.nitro.templates.RenderableFrameLayout;
import com.quaravex.nitro.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class RenderableCategoryActivity extends RenderableActivity {
  private static final String CATEGORY_TITLE_KEY = "title";

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    showBackButton();
    // The layout is looked up by name at runtime, so a layout called renderable_frame_layout must
    // exist in the app package.
    setContentView((RenderableFrameLayout)
      LayoutInflater.from(this).inflate(
        this.getResources().getIdentifier("renderable_frame_layout", "layout", this.getPackageName()),
        null,
        false));
    initDynamicRenderer();

    HashMap<String, String> requestParams = APIManager.getCustomParamsForService("structure",
      new HashMap<String, String>() {{
        // Quote characters are stripped from the id's string form, so a value printed as "42" with
        // quotes becomes 42.
        put("id", String.valueOf(mData.get("id")).replaceAll("\"", ""));
        put("offset", "0");
        // offset 0 with a limit taken from the page size for the default column count asks for the
        // first page only.
        put("limit", String.valueOf(Utils.getPageSize(NitroApplication.getInstance().getSettingsManager().getDefaultColumnCount())));
      }});

    String finalUrl = Utils.getStructureUrl(
      "structureref",
      Utils.getStringResourceByName("structure_category"));

    fetchStructure(requestParams, finalUrl);
  }

  private void fetchStructure(@NonNull HashMap<String, String> requestParams, @NonNull String url) {
    // The completion callback is empty, so nothing beyond refreshWithURL's own handling runs when
    // the structure arrives.
    refreshWithURL(url, true, data -> {
    }, requestParams);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Finishing and then starting the incoming intent rebuilds the screen from the new data rather
    // than reusing this instance.
    finish();
    startActivity(intent);
  }

  @Override
  public void renderURL(String url, HashMap data) { }

  @Override
  protected String getScreenTitle() {
    if (mData == null) {
      return super.getScreenTitle();
    }
    // With data present, the title is resolved from the "id" and "name" keys.
    return getScreenTitle(new String[] {"id", "name"});
  }

  /**
   * A single-element list holding the category structure id read from string resources.
   */
  public ArrayList<String> getStructureIds() {
    return new ArrayList<String>() {{
      add(Utils.getStringResourceByName("structure_category"));
    }};
  }

  @Override
  protected String getTrackingPageTitleKeyInData() {
    return CATEGORY_TITLE_KEY;
  }
}
