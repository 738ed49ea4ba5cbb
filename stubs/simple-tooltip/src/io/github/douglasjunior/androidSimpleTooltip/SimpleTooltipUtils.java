// Stand-in for the SimpleTooltipUtils class of the unserved tooltip library
// io.github.douglasjunior.androidSimpleTooltip: dp to px on the device's density.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.res.Resources;

public final class SimpleTooltipUtils {
    private SimpleTooltipUtils() {
    }

    public static float pxFromDp(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
