/*
 * Right-aligned action button cell whose clicks are gated by a canExecuteAction flag. The flag
 * comes from the cell data or from "can_execute_action" event-bus events. A blocked click posts
 * "could_not_execute_action" instead of acting.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.model.NitroEvent;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RenderableCellActionButtonRight extends RenderableConstraintLayout {
    public static final String CHECK_FOOTERS = "checkFooters";
    private DynamicButton mDynamicButton;
    /**
     * Starts true, so clicks act until data or an event turns the flag off.
     */
    private boolean canExecuteAction = true;

    public RenderableCellActionButtonRight(Context context) {
        super(context);
        _init();
    }

    public RenderableCellActionButtonRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        _init();
    }

    public RenderableCellActionButtonRight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _init();
    }

    private void _init() {
        // Registered in every constructor, so events reach the view from creation.
        Utils.registerForEventBus(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setData and setEnabled use this button, so it must exist in the inflated layout.
        mDynamicButton = findViewById(R.id.button_action);
    }

    @Override
    public void setData(HashMap<String, Object> data) {
        // Null data leaves the previous listener and flag in place.
        if (data == null) return;
        super.setData(data);

        // The flag changes only when the key is present; otherwise the last value set by data or
        // event is kept.
        if (data.containsKey("canExecuteAction")) {
            canExecuteAction = Utils.isTrue(data.get("canExecuteAction"));
        }

        // The flag is read at click time, so a later event takes effect without rebinding.
        mDynamicButton.setOnClickListener(v -> {
            HashMap<String, Object> articleData = (HashMap<String, Object>) data.get("articleData");

            if (canExecuteAction) {

                // Without "buttonClickUrl", "articleData" must be present: it is marked with
                // checkFooters=true before the named action is dispatched.
                if (data.containsKey("buttonClickUrl")) {
                    Library.handleClick(getContext(), this, "buttonClickUrl", data);
                } else {
                    articleData.put(CHECK_FOOTERS, true);
                    Library.handleClick(getContext(), "renderableCellActionButtonRight", this, data);
                }
            } else {
                EventBus.getDefault().post(new NitroEvent("could_not_execute_action"));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCanExecuteEvent(NitroEvent event) {
        if ("can_execute_action".equals(event.getEventType())) {
            // The event's extra data must be a Boolean.
            canExecuteAction = (Boolean) event.getExtraData();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mDynamicButton.setEnabled(enabled);
    }

}
