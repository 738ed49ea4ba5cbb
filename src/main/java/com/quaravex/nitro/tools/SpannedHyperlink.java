package com.quaravex.nitro.tools;

import android.text.Spanned;

/**
 * HTML text whose links are meant to be tapped. DynamicTextView shows it with clickable,
 * underline-free links.
 */
public class SpannedHyperlink {

    private final Spanned spanned;

    private SpannedHyperlink(Spanned spanned) {
        this.spanned = spanned;
    }

    public static SpannedHyperlink fromHtml(String html) {
        return new SpannedHyperlink(Utils.fromHtml(html));
    }

    public Spanned getSpanned() {
        return spanned;
    }
}
