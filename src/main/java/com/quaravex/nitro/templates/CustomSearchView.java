/*
 * Configures the AppCompat SearchView once inflation ends: it is expanded by default, gets a
 * localized hint and takes its search configuration from the hosting Activity. It also gets an
 * underline background, custom text, hint and close-icon colours, and a suggestion dropdown
 * background. Each focus change of the text field is posted on the default EventBus as a
 * keyboard_dismiss NitroEvent that carries the focus state. The view is registered with the event
 * bus through Utils when built in code, and unregistered when it is detached.
 */
package com.quaravex.nitro.templates;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.quaravex.nitro.R;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.Utils;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("WeakerAccess")
public class CustomSearchView extends SearchView {

    public CustomSearchView(Context context) {
        super(context);
        Utils.registerForEventBus(this);
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inner search views are only available once inflation has finished.

        setIconifiedByDefault(false);
        setQueryHint(LocalizationManager.getInstance().getTranslatedStringById(R.string.search_hint));

        SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // The context is cast to Activity, so the view must be inflated with an Activity
            // context or this throws ClassCastException.
            setSearchableInfo(searchManager.getSearchableInfo(((Activity) getContext()).getComponentName()));
        }

        View v = findViewById(R.id.search_plate);

        v.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.search_view_underline));

        SearchView.SearchAutoComplete searchField =
                (SearchView.SearchAutoComplete) findViewById(R.id.search_src_text);

        searchField.setFocusable(true);
        // Focus is requested before the listener is attached below, so this initial focus posts no
        // event.
        searchField.requestFocus();

        searchField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.search_hint_color));
        searchField.setTextColor(ContextCompat.getColor(getContext(), R.color.search_text_color));

        // Set close button color
        ImageView iconCloseBtn = (ImageView) findViewById(R.id.search_close_btn);
        iconCloseBtn.setColorFilter( ContextCompat.getColor(getContext(), R.color.search_hint_color), PorterDuff.Mode.SRC_ATOP);

        searchField.setDropDownBackgroundResource(R.color.search_suggestions_item_background);

        // Posts on every gain and every loss of focus; hasFocus is true when the field gains
        // focus.
        searchField.setOnFocusChangeListener((v2, hasFocus) -> EventBus.getDefault().post(new NitroEvent(
                "keyboard_dismiss",
                hasFocus)
        ));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Utils.unRegisterForEventBus(this);
    }
}
