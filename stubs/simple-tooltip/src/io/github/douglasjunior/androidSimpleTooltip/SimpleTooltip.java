// Stand-in for the SimpleTooltip class of the unserved tooltip library
// io.github.douglasjunior.androidSimpleTooltip: a PopupWindow that shows a text bubble, with an arrow
// pointing at its anchor view, on the side of the anchor that the gravity names (TOP, BOTTOM, LEFT/START,
// RIGHT/END; any other gravity centres it over the anchor). It is dismissed by dismiss(), by a touch
// outside or inside it where the builder allows that, and when the anchor leaves its window.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    private final Builder mBuilder;
    private final int mGravity;
    private final PopupWindow mPopupWindow;
    private final View mContentView;
    private boolean mDismissed;

    private SimpleTooltip(Builder builder) {
        mBuilder = builder;
        mGravity = Gravity.getAbsoluteGravity(builder.mGravity, builder.mAnchorView.getLayoutDirection());
        mContentView = createContentView();
        mPopupWindow = new PopupWindow(mContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(builder.mDismissOnOutsideTouch);
        if (builder.mDismissOnInsideTouch) {
            mContentView.setOnClickListener(v -> dismiss());
        }
        builder.mAnchorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                dismiss();
            }
        });
    }

    /** Shows the tooltip once the anchor is laid out in its window. */
    public void show() {
        View anchor = mBuilder.mAnchorView;
        anchor.post(() -> {
            // A tooltip shown after dismiss() quietly stays hidden here; the library's show()
            // throws IllegalArgumentException then.
            if (mDismissed || !anchor.isAttachedToWindow()) {
                return;
            }
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            mContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = mContentView.getMeasuredWidth();
            int height = mContentView.getMeasuredHeight();
            int x = location[0] + (anchor.getWidth() - width) / 2;
            int y = location[1] + (anchor.getHeight() - height) / 2;
            if (mGravity == Gravity.TOP) {
                y = location[1] - height;
            } else if (mGravity == Gravity.BOTTOM) {
                y = location[1] + anchor.getHeight();
            } else if (mGravity == Gravity.LEFT) {
                x = location[0] - width;
            } else if (mGravity == Gravity.RIGHT) {
                x = location[0] + anchor.getWidth();
            }
            mPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        });
    }

    public void dismiss() {
        mDismissed = true;
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private View createContentView() {
        Context context = mBuilder.mContext;
        TextView textView = new TextView(context);
        textView.setText(mBuilder.mText);
        textView.setTextColor(mBuilder.mTextColor);
        int padding = (int) SimpleTooltipUtils.pxFromDp(8);
        textView.setPadding(padding, padding, padding, padding);
        if (mBuilder.mMaxWidth > 0) {
            textView.setMaxWidth(mBuilder.mMaxWidth);
        }
        GradientDrawable background = new GradientDrawable();
        background.setColor(mBuilder.mBackgroundColor);
        background.setCornerRadius(SimpleTooltipUtils.pxFromDp(4));
        textView.setBackground(background);

        boolean vertical = mGravity == Gravity.TOP || mGravity == Gravity.BOTTOM;
        boolean horizontal = mGravity == Gravity.LEFT || mGravity == Gravity.RIGHT;
        if (!vertical && !horizontal) {
            return textView;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        ArrowView arrow = new ArrowView(context, mGravity, mBuilder.mArrowColor);
        int arrowWidth = (int) mBuilder.mArrowWidth;
        int arrowHeight = (int) mBuilder.mArrowHeight;
        // the arrow's base lies along the bubble and its tip points at the anchor
        LinearLayout.LayoutParams arrowParams = vertical
                ? new LinearLayout.LayoutParams(arrowWidth, arrowHeight)
                : new LinearLayout.LayoutParams(arrowHeight, arrowWidth);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mGravity == Gravity.TOP || mGravity == Gravity.LEFT) {
            layout.addView(textView, textParams);
            layout.addView(arrow, arrowParams);
        } else {
            layout.addView(arrow, arrowParams);
            layout.addView(textView, textParams);
        }
        return layout;
    }

    /** A triangle whose tip points towards the anchor. */
    private static class ArrowView extends View {
        private final int mGravity;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        ArrowView(Context context, int gravity, int color) {
            super(context);
            mGravity = gravity;
            mPaint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            mPath.reset();
            if (mGravity == Gravity.TOP) {
                mPath.moveTo(0, 0);
                mPath.lineTo(w, 0);
                mPath.lineTo(w / 2, h);
            } else if (mGravity == Gravity.BOTTOM) {
                mPath.moveTo(0, h);
                mPath.lineTo(w, h);
                mPath.lineTo(w / 2, 0);
            } else if (mGravity == Gravity.LEFT) {
                mPath.moveTo(0, 0);
                mPath.lineTo(0, h);
                mPath.lineTo(w, h / 2);
            } else {
                mPath.moveTo(w, 0);
                mPath.lineTo(w, h);
                mPath.lineTo(0, h / 2);
            }
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }

    public static class Builder {
        private final Context mContext;
        private View mAnchorView;
        private CharSequence mText = "";
        private int mGravity = Gravity.BOTTOM;
        private int mTextColor = Color.WHITE;
        private int mBackgroundColor = Color.DKGRAY;
        private int mArrowColor = Color.DKGRAY;
        private float mArrowWidth = SimpleTooltipUtils.pxFromDp(10);
        private float mArrowHeight = SimpleTooltipUtils.pxFromDp(5);
        private boolean mDismissOnOutsideTouch = true;
        private boolean mDismissOnInsideTouch = true;
        private int mMaxWidth;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder anchorView(View anchorView) {
            mAnchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        /** A {@link Gravity} constant: the side of the anchor the tooltip shows on. */
        public Builder gravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder textColor(int textColor) {
            mTextColor = textColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            mBackgroundColor = backgroundColor;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            mArrowColor = arrowColor;
            return this;
        }

        /** In px: the arrow's base. */
        public Builder arrowWidth(float arrowWidth) {
            mArrowWidth = arrowWidth;
            return this;
        }

        /** In px: from the arrow's base to its tip. */
        public Builder arrowHeight(float arrowHeight) {
            mArrowHeight = arrowHeight;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            mDismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            mDismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        /** The text's greatest width, given as a dimension resource. */
        public Builder maxWidth(int maxWidthRes) {
            mMaxWidth = mContext.getResources().getDimensionPixelSize(maxWidthRes);
            return this;
        }

        /**
         * Nothing is checked here, whereas the library's build() throws IllegalArgumentException
         * when the context or anchor view is missing; here a missing anchor fails with a
         * NullPointerException in the constructor.
         */
        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
