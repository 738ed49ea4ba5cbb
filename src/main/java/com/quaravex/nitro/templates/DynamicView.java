package com.quaravex.nitro.templates;

import com.google.gson.JsonElement;
import com.quaravex.nitro.interfaces.ConfigurableView;
import com.quaravex.nitro.managers.LocalizationManager;
import com.quaravex.nitro.tools.Utils;

public interface DynamicView extends ConfigurableView {

    void setContent(Object data);

    // Converts the JSON element to a String, ArrayList or Map before handing it to the view
    static void setJsonData(DynamicView view, JsonElement data) {
        // A Java null passes through as null; numbers and booleans reach the view as their string
        // text, not as numeric values.
        view.setContent(data == null || data.isJsonNull() ? null
                : data.isJsonPrimitive() ? data.getAsString()
                : data.isJsonArray() ? Utils.toArrayList(data.getAsJsonArray())
                : Utils.toMap(data.getAsJsonObject()));
    }

    default String getTranslatedStringById(int id) {
        return LocalizationManager.getInstance().getTranslatedStringById(id);
    }
}
