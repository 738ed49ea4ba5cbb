// Stand-in for RealtimeBlurView of the unserved library com.github.mmin18 (a view that blurs what lies
// behind it): this one blurs nothing; it draws a translucent overlay of its overlay colour and keeps the
// blur radius it is given. Layout attributes (res/values/realtime_blur_view.xml): realtimeBlurRadius
// (dimension), realtimeOverlayColor (color).
package com.github.mmin18.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.quaravex.nitro.R;

public class RealtimeBlurView extends View {
    private static final int DEFAULT_OVERLAY_COLOR = 0xAAFFFFFF;

    private float mBlurRadius;
    private int mOverlayColor;

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RealtimeBlurView);
        mBlurRadius = a.getDimension(R.styleable.RealtimeBlurView_realtimeBlurRadius,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        mOverlayColor = a.getColor(R.styleable.RealtimeBlurView_realtimeOverlayColor, DEFAULT_OVERLAY_COLOR);
        a.recycle();
    }

    public void setBlurRadius(float radius) {
        mBlurRadius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(mOverlayColor);
    }
}
