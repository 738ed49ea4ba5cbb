/*
 * Binds template data onto an EditText: setContent takes either a String, which Utils.toMap turns
 * into a map, or a HashMap directly, and setData reads the inputType, hint and maxLength keys from
 * it. A null payload only updates visibility, and keys that are absent leave the matching setting
 * untouched.
 */
package com.quaravex.nitro.templates;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.quaravex.nitro.NitroApplication;
import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;

public class DynamicEditText extends AppCompatEditText implements DynamicView {

    public static final String INPUT_TYPE = "inputType";
    public static final String INPUT_TYPE_TEXT_PASSWORD = "textPassword";
    public static final String INPUT_TYPE_NUMBER_PASSWORD = "numberPassword";
    public static final String HINT = "hint";
    public static final String MAX_LENGTH = "maxLength";

    public DynamicEditText(Context context) {
        super(context);
    }

    public DynamicEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void setContent(Object data) {
        setVisibility(Utils.getVisibilityValue(data != null));

        if (data == null) {
            return;
        }

        // The two instanceof checks are independent, so any payload that is neither a String nor a
        // HashMap is ignored after visibility is set.
        if (data instanceof String) {
            setData(Utils.toMap((String) data));
        }
        if (data instanceof HashMap) {
            setData((HashMap)data);
        }
    }

    private void setData(HashMap hashMap) {
        if(hashMap.containsKey(INPUT_TYPE )) {
            // Only the two password variants are matched; any other inputType value falls through
            // and keeps the current input type.
            switch (String.valueOf(hashMap.get(INPUT_TYPE))) {
                case INPUT_TYPE_TEXT_PASSWORD:
                    setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                case INPUT_TYPE_NUMBER_PASSWORD:
                    setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    break;
            }
        }

        if(hashMap.containsKey(HINT)) {
            // The hint value is a string resource name resolved through the localization manager,
            // not literal text.
            setHint(NitroApplication.getInstance().getLocalizationManager().getTranslatedStringByName(
                    String.valueOf(hashMap.get(HINT))));
        }

        if(hashMap.containsKey(MAX_LENGTH)) {
            // setFilters replaces every existing filter, so only this length limit stays in force;
            // "8" becomes LengthFilter(8), while a non-numeric value makes Integer.valueOf throw
            // NumberFormatException.
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(Integer.valueOf(String.valueOf(hashMap.get(MAX_LENGTH))));
            setFilters(FilterArray);
        }
    }
}
