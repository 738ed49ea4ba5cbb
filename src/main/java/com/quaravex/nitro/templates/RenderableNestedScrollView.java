/*
 * A vertically scrolling container that plugs into the dynamic rendering framework. Once XML
 * inflation finishes, it creates its own DynamicRenderer bound to itself. It builds its
 * DynamicViewInfo on first request and caches it. For refresh handling it reports itself as the
 * refresh view, and its empty view is whatever descendant carries the platform empty id.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.Utils;

import org.jetbrains.annotations.Nullable;

public class RenderableNestedScrollView extends NestedScrollView implements Renderable, Refreshable,
		DynamicViewContainer {
	/**
	 * Stays null until getDynamicViewInfo first runs, then holds the cached info for the lifetime
	 * of the view.
	 */
	private DynamicViewInfo mDynamicViewInfo;
	protected DynamicRenderer mRenderDelegate;

	public RenderableNestedScrollView(Context context) {
		super(context);
		_init();
	}

	public RenderableNestedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_init();
	}

	public RenderableNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_init();
	}

	@Override
	public void showRefreshView(boolean show) {

	}

	@Nullable
	@Override
	public View getEmptyView() {
		return findViewById(android.R.id.empty);
	}

	/**
	 * The renderer is only created here or by an explicit initDynamicRenderer call, so a view
	 * built in code and never inflated returns null from getRenderDelegate until that call is
	 * made.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initDynamicRenderer();
	}

	public void initDynamicRenderer() {
		this.mRenderDelegate = new DynamicRenderer(this, getContext());
	}

	@Override
	public DynamicRenderer getRenderDelegate() {
		return this.mRenderDelegate;
	}

	@Override
	public DynamicViewInfo getDynamicViewInfo() {
		if (mDynamicViewInfo == null) {
			mDynamicViewInfo = DynamicViewInfo.getViewInfo(getContext(), this);
		}
		return mDynamicViewInfo;
	}

	/**
	 * String overload for attribute-driven setup; it passes true to Utils.getBooleanValue as the
	 * fallback argument, then calls the boolean setter.
	 */
	public void setVerticalScrollBarEnabled(String enabled) {
		setVerticalScrollBarEnabled(Utils.getBooleanValue(enabled, true));
	}

	private void _init() {
	}

	/**
	 * The refresh view is the scroll view itself rather than a child.
	 */
	@NonNull
	@Override
	public View getRefreshView() {
		return this;
	}
}
