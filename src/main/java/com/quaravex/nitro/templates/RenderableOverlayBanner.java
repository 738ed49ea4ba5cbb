/*
 * An overlay banner whose visibility is decided by boolean fields read by reflection from the
 * application's settings manager. After inflation it finds its title text and action button, then
 * hides both the button and the banner. The button is shown once a click URL is set.
 * setVisibilityProperty parses a JSON array of rule maps and attaches each named field's reflected
 * Property to its map. handleVisibility then shows the banner only if every rule passes.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.LoggerManager;
import com.quaravex.nitro.tools.Property;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;
import java.util.List;

public class RenderableOverlayBanner extends RenderableConstraintLayout {
	/**
	 * Keys of each rule map: propertyName names the settings field, value is the expected boolean,
	 * default is the result used when the setting has no value, and property holds the reflected
	 * Property added while parsing.
	 */
	public static final String
			KEY_PROPERTY = "property",
			KEY_PROPERTY_NAME = "propertyName",
			KEY_PROPERTY_VALUE = "value",
			KEY_PROPERTY_DEFAULT = "default";
	private DynamicButton mActionButton;
	private DynamicTextView mTitleTextView;
	private List<Object> mVisibilityProperties;

	public RenderableOverlayBanner(Context context) {
		super(context);
	}

	public RenderableOverlayBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RenderableOverlayBanner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mActionButton = findViewById(R.id.banner_button);
		mTitleTextView = findViewById(R.id.text_view_title);

		// The button stays hidden until setClickUrl is called.
		mActionButton.setVisibility(GONE);
		mActionButton.setOnClickListener(v -> {
			// getClickUrl is read at click time, so a URL set after inflation is used; a null or
			// empty URL makes the click do nothing.
			if (!TextUtils.isEmpty(getClickUrl())) {
				final HashMap<String, Object> data = new HashMap<>();
				data.put("clickUrl", getClickUrl());
				Utils.appendQueryParamsOnData(data, "clickUrl");
				Library.handleClick(getContext(), mActionButton, "clickUrl", data);
			}
		});

		// Hide the banner by default.
		setVisibility(View.GONE);
	}

	public void setTitle(String title) {
		mTitleTextView.setText(Utils.getLocalizedString(title));
	}

	/**
	 * Setting any URL, even an empty one, reveals the action button, and nothing here hides it
	 * again.
	 */
	@Override
	public void setClickUrl(String url) {
		super.setClickUrl(url);
		mActionButton.setVisibility(VISIBLE);
	}

	public void setVisibilityProperty(String propertiesJSON) {
		if (propertiesJSON == null) {
			return;
		}
		try {
			// The parsed list replaces any earlier rules; an element that is not a map fails the
			// cast during iteration, which is caught below and only logged.
			mVisibilityProperties = Utils.toList(Utils.toJsonArray(propertiesJSON));
			for (HashMap<String, Object> property: (List<HashMap<String, Object>>) (List) mVisibilityProperties) {
				// Rules without propertyName get no property entry, so handleVisibility falls back
				// to their default.
				if (property.containsKey(KEY_PROPERTY_NAME)){
					Object mReflectionProperty = Utils.getPropertyFromObject(
							NitroApplication.getInstance().getSettingsManager(),
							(String) property.get(KEY_PROPERTY_NAME));
					property.put(KEY_PROPERTY, mReflectionProperty);
				}
			}
			// Visibility is evaluated straight away against the rules just stored.
			handleVisibility();
		} catch (NoSuchFieldException | ClassCastException | IllegalAccessException e) {
			LoggerManager.warn("Failed to get the reflected fields %s", e.toString());
		}
	}

	public List<Object> getVisibilityProperty() {
		return mVisibilityProperties;
	}

	/**
	 * Can be called again to re-evaluate the stored rules; with no rules it returns early and
	 * leaves the current visibility, hidden after inflation, unchanged.
	 */
	public void handleVisibility() {
		if (mVisibilityProperties == null || mVisibilityProperties.isEmpty()) {
			return;
		}
		boolean isVisible = true;
		for (HashMap<String, Object> property: (List<HashMap<String, Object>>) (List) mVisibilityProperties) {
			final Property reflectionProperty = (Property) property.get(KEY_PROPERTY);

			// Both value and default are unboxed to boolean for every rule, so each rule map must
			// contain both keys with boolean values even when default is never used.
			final boolean expectedValue = (boolean) property.get(KEY_PROPERTY_VALUE);

			final boolean defaultValue = (boolean) property.get(KEY_PROPERTY_DEFAULT);

			// A rule passes when the reflected value equals value, or, when there is no Property
			// or it has no value, when default is true. For example, value true with the setting
			// false fails, as does a missing setting with default false. After the first failure
			// the short-circuit skips later checks and the banner ends up hidden.
			if (isVisible && (reflectionProperty != null && reflectionProperty.value() != null ?
					((Boolean) reflectionProperty.value()).equals(expectedValue) : defaultValue)) {
				continue;
			}
			isVisible = false;
		}
		// Utils.getVisibilityValue turns the combined result into the visibility passed to
		// setVisibility.
		setVisibility(Utils.getVisibilityValue(isVisible));
	}

	public void setButtonTitle(final String title) {
		mActionButton.setText(Utils.getLocalizedString(title));
	}
}
