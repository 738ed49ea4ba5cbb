/*
 * Shows an image-start cell that, after the superclass has applied the data, may also recolour its
 * title from the map's "textColor".
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.quaravex.nitro.R;

import java.util.HashMap;

public class RenderableCellImageStart extends RenderableCellConstraintLayout {

	private DynamicTextView mTitleTextView;

	public RenderableCellImageStart(Context context) {
		super(context);
		_init();
	}

	public RenderableCellImageStart(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init();
	}

	public RenderableCellImageStart(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_init();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTitleTextView = findViewById(R.id.text_view_title);
	}

	@Override
	public void setData(HashMap<String, Object> data) {
		super.setData(data);
		// The colour is applied only when the key exists, so a reused cell keeps its previous
		// title colour otherwise.
		if (data.containsKey("textColor")) {
			setTextColor(String.valueOf(data.get("textColor")));
		}
	}

	/**
	 * Color.parseColor throws IllegalArgumentException for text it cannot parse. That is caught
	 * and printed, and the title keeps its current colour.
	 */
	public void setTextColor(String color) {
        try {
            mTitleTextView.setTextColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

	private void _init() {

	}
}
