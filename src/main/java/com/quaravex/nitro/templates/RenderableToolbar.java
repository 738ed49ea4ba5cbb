/*
 * Android toolbar bound to JSON through a DynamicRenderer delegate; when hosted by an
 * AppCompatActivity, setting the JSON also installs it as the support action bar and lays out its
 * title. The delegate is created in onFinishInflate, so getRenderDelegate returns null before that
 * unless initDynamicRenderer is called.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.R;
import com.quaravex.nitro.interfaces.Refreshable;
import com.quaravex.nitro.interfaces.Renderable;
import com.quaravex.nitro.rendering.DynamicRenderer;
import com.quaravex.nitro.tools.Utils;

public class RenderableToolbar extends Toolbar implements Renderable, Refreshable {
    protected DynamicRenderer mRenderDelegate = null;

    public RenderableToolbar(Context context) {
        super(context);

        //init
        _init();
    }

    public RenderableToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        //init
        _init();
    }

    public RenderableToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        //init
        _init();
    }


    @Override
    public void showRefreshView(boolean shown) {

    }

    @Override
    public View getEmptyView() {
        // Returns null when no child has android.R.id.empty.
        return findViewById(android.R.id.empty);
    }

    //Use this method to initialize the Delegate when you create the view.
    public void initDynamicRenderer() {
        // Replaces any existing delegate with a new one bound to this view.
        mRenderDelegate = new DynamicRenderer(this, getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initDynamicRenderer();
    }

    //Here we bind the view to the data.
    @Override
    public void setJson(Object jsonObject) {
        // The delegate gets the JSON in every case; title layout happens only when the context is
        // an AppCompatActivity.
        getRenderDelegate().setJson(jsonObject);
        if(getContext() instanceof AppCompatActivity) {
            ((AppCompatActivity) getContext()).setSupportActionBar(this);
            ((LayoutParams) this.getChildAt(1).getLayoutParams()).height = LayoutParams.MATCH_PARENT;
            ((LayoutParams) this.getChildAt(1).getLayoutParams()).width = LayoutParams.MATCH_PARENT;
            // Vertically align the title of the toolbar
            ((AppCompatTextView)this.getChildAt(1)).setGravity(Gravity.CENTER_VERTICAL);

            // Child 1 must be the title AppCompatTextView once setSupportActionBar has run, or the
            // cast throws ClassCastException. The start padding is textPaddingStart in dp
            // converted by Utils.dpToPx, or default_toolbar_text_padding_start when absent; top,
            // end and bottom are set to 0.
            JsonObject json = (JsonObject) jsonObject;
            int titleStartPadding = Utils.getObjectForKeyPath(json, "data.customProperties.textPaddingStart") != null ?
                    Utils.dpToPx(Utils.getObjectForKeyPath(json, "data.customProperties.textPaddingStart").getAsInt()) :
                    (int) NitroApplication.getInstance().getResources().getDimension(R.dimen.default_toolbar_text_padding_start);

            this.getChildAt(1).setPaddingRelative(titleStartPadding,0,0,0);
        }
    }

    @Override
    public DynamicRenderer getRenderDelegate() {
        return mRenderDelegate;
    }

    private void _init() {

    }

    @Override
    public View getRefreshView() {
        return this;
    }
}
