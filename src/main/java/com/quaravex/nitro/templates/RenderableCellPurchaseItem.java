/*
 * Prepares a purchase record map before binding it. It fills purchaseReleaseDate and purchasePrice
 * from fallback keys when they are missing, picks a zebra background, nests a copy of the map with
 * its article state under "data", and hands the changed map to the parent setData. The caller's
 * map is modified in place.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.quaravex.nitro.Library;
import com.quaravex.nitro.R;
import com.quaravex.nitro.tools.Currency;
import com.quaravex.nitro.tools.Utils;

import java.math.BigDecimal;
import java.util.HashMap;

public class RenderableCellPurchaseItem extends RenderableCellConstraintLayout {
    public RenderableCellPurchaseItem(Context context) {
        super(context);
    }

    public RenderableCellPurchaseItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderableCellPurchaseItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setData(HashMap<String, Object> data) {

        // creationDate wins over releaseDate when both are present, and an existing
        // purchaseReleaseDate is never overwritten. The source value is cast to String, so any
        // other type throws ClassCastException.
        if (!data.containsKey("purchaseReleaseDate") && data.containsKey("creationDate")) {

            data.put("purchaseReleaseDate", Utils.parseDate(Utils.formatDate((String) data.get("creationDate"))));

        } else if (!data.containsKey("purchaseReleaseDate") && data.containsKey("releaseDate")) {

            data.put("purchaseReleaseDate", Utils.parseDate(Utils.formatDate((String) data.get("releaseDate"))));
        }

        // formattedWalletPrice replaces any purchasePrice already present, while amount and
        // currency are used only when no price exists at all.
        if (data.containsKey("formattedWalletPrice")) {
            data.put("purchasePrice", data.get("formattedWalletPrice"));
        } else if (!data.containsKey("purchasePrice")) {

            String amount = Utils.getValueByKey(data, "amount");
            String currency = Utils.getValueByKey(data, "currency");

            // Both parts must be non-empty or no price is set. An amount of "4.99" becomes a
            // BigDecimal, and a non-numeric amount throws NumberFormatException.
            if (!TextUtils.isEmpty(amount) && !TextUtils.isEmpty(currency)) {

                data.put("purchasePrice", Utils.composePriceText(new BigDecimal(amount), Currency.valueOfSafe(currency)));
            }
        }

        if (data.containsKey("zebraStyle")) {
            // Odd positions (1, 3, ...) and any map whose isHeader flag is true get the header colour,
            // and the rest become transparent. The position value must be an Integer.
            if ((data.containsKey("position") && ((Integer) data.get("position")) % 2 != 0) || Utils.isTrue(data.get("isHeader"))) {
                setBackgroundColor(getResources().getColor(R.color.purchaseHistory_header_background));
            } else {
                setBackgroundColor(getResources().getColor(R.color.transparent));
            }
        }

        // The copy is built before the put runs, so it does not contain itself. articleState is
        // added first, so an articleState key already in data overrides the computed value.
        data.put("data", new HashMap<String, Object>() {{
            put("articleState", Library.getStateManager().getArticleState(data));
            putAll(data);
        }});

        super.setData(data);
    }
}
