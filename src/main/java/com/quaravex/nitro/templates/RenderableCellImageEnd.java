/*
 * A cell with an image at its end that adds no behaviour: its look and data handling all come from
 * RenderableCellConstraintLayout.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

public class RenderableCellImageEnd extends RenderableCellConstraintLayout {

	public RenderableCellImageEnd(Context context) {
		super(context);
		_init();
	}

	public RenderableCellImageEnd(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init();
	}

	public RenderableCellImageEnd(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		_init();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Called by each constructor. It is empty, so construction is only the superclass's.
	 */
	private void _init() {

	}
}
