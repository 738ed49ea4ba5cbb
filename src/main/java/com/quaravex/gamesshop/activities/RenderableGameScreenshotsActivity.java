/*
 * Shows a full-screen, swipeable pager of screenshots that the launching intent supplies, opened
 * on a chosen position. newIntent packs the screenshot list, the start index and an article data
 * map. onCreate unpacks them and builds the pager. It then shows a "current of total" counter if
 * the map enables it, updated on each page change, and reports the screen to analytics with the
 * same map.
 */
package com.quaravex.gamesshop.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.quaravex.gamesshop.R;
import com.quaravex.gamesshop.managers.GamesAnalyticsManager;
import com.quaravex.nitro.templates.RenderableActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class RenderableGameScreenshotsActivity extends RenderableActivity
{

    private static final String PARAM_SCREENSHOTS = "screenshots";
    private static final String PARAM_ARTICLE_DATA = "articleData";
    private static final String PARAM_SELECTED_SCREENSHOT_POSITION = "selectedScreenshotPosition";

    private ViewPager screenshotsPager;

    private ViewGroup toolbar;
    private TextView pagerIndicator;

    private HashMap<String, Object> mData;
    private ArrayList mScreenshots;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The extras come back as Serializable, so these casts depend on the caller storing a
        // HashMap and an ArrayList under these keys, as newIntent does.
        mData = (HashMap<String, Object>) getIntent().getSerializableExtra(PARAM_ARTICLE_DATA);
        mScreenshots = (ArrayList) getIntent().getSerializableExtra(PARAM_SCREENSHOTS);
        // Falls back to the first screenshot when no position extra was put.
        int selectedPosition = getIntent().getIntExtra(PARAM_SELECTED_SCREENSHOT_POSITION, 0);

        setContentView(R.layout.renderable_game_screenshots);

        screenshotsPager = findViewById(R.id.gameScreenshotsActivity_screenshotsPager);
        screenshotsPager.setPageMargin(20);

        GameScreenshotsAdapter adapter = new GameScreenshotsAdapter(this, mScreenshots);
        screenshotsPager.setAdapter(adapter);

        // Passing false jumps straight to the page without a scroll animation; this has to follow
        // setAdapter so the pager has pages to select.
        screenshotsPager.setCurrentItem(selectedPosition, false);

        // setupIndicator reads the pager's current item and list size, so it has to run after the
        // pager and adapter are in place.
        setupIndicator(mData);

        GamesAnalyticsManager.getInstance().trackGameDetails(mData, "Article Detail Screenshot");
    }

    private void setupIndicator(HashMap<String, Object> data)
    {
        // The counter appears only when the flag key exists and holds true; the cast expects a
        // Boolean value there.
        if (data.containsKey("showCounterInDetailedScreenshotScreen") && (boolean) data.get("showCounterInDetailedScreenshotScreen"))
        {
            toolbar = findViewById(R.id.toolbar);
            pagerIndicator = findViewById(R.id.pages_indicator);
            toolbar.setVisibility(View.VISIBLE);

            // Fills the label for the page already selected, because onPageSelected only fires on
            // later page changes.
            updateIndicator(screenshotsPager.getCurrentItem(), mScreenshots.size());

            screenshotsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int i, float v, int i1)
                {

                }

                @Override
                public void onPageSelected(int i)
                {
                    updateIndicator(i, mScreenshots.size());
                }

                @Override
                public void onPageScrollStateChanged(int i)
                {

                }
            });
        }
    }

    private void updateIndicator(int currentPage, int count)
    {
        // Pages are zero-based, so the shown index is shifted by one: position 2 of a five-item
        // list renders with the arguments 3 and 5.
        pagerIndicator.setText(getResources().getString(R.string.indicator_progress, currentPage + 1, count));
    }

    /**
     * Takes a View so it can serve as a click handler; it closes the viewer.
     */
    public void onCloseClicked(View view)
    {
        finish();
    }

    /**
     * Builds the launching intent with the same keys that onCreate reads back.
     */
    public static Intent newIntent(Context context, ArrayList screenshots, int selectedPosition, HashMap<String, Object> data)
    {
        Intent intent = new Intent(context, RenderableGameScreenshotsActivity.class);
        intent.putExtra(PARAM_SCREENSHOTS, screenshots);
        intent.putExtra(PARAM_SELECTED_SCREENSHOT_POSITION, selectedPosition);
        intent.putExtra(PARAM_ARTICLE_DATA, data);
        return intent;
    }
}
