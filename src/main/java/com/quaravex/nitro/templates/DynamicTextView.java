/*
 * Shows any content object by choosing a text path from its runtime type, after hiding itself for
 * null or empty text. Builders keep their spans, hyperlink wrappers become tappable, strings and
 * maps are localized and parsed as HTML, and integers are looked up as translation ids; other
 * types change only visibility.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.SpannedHyperlink;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

/**
 * It extends the AppCompatTextView with support for dynamic methods like setContent
 */
@SuppressWarnings("unused")
public class DynamicTextView extends AppCompatTextView implements DynamicView {
    public DynamicTextView(Context context) {
        super(context);
    }

    public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setContent(Object content) {
        // Non-null values that are not character sequences, such as an Integer or map, count as
        // visible; an empty String hides the view but still falls through to replace the text.
        boolean isVisible = !(content == null || (content instanceof CharSequence && TextUtils.isEmpty((CharSequence) content)));
        setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // Checked before Spanned, which this builder also is, so it keeps the spannable buffer
        // type.
        if (content instanceof SpannableStringBuilder)
            setText((SpannableStringBuilder) content, TextView.BufferType.SPANNABLE);
        else if (content instanceof SpannedHyperlink) {
            setText(((SpannedHyperlink) content).getSpanned());
            Utils.removeUrlUnderlines(this);
            // Without this movement method the link spans would show, but taps would not reach
            // them.
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        else if (content instanceof Spanned)
            setText((Spanned) content);
        else if (content instanceof String)
            setText(Utils.fromHtml(Utils.getLocalizedString((String) content)));
        else if (content instanceof HashMap)
            setText(Utils.fromHtml(Utils.getLocalizedString(content)));
        else if (content instanceof Integer)
            setText(Utils.fromHtml(LocalizationManager.getInstance().getTranslatedStringById((int) content)));

    }
}
