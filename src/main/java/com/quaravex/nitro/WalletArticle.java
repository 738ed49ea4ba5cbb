/*
 * Defines key names and static checks over a wallet map by reading its validLicenses list of
 * license maps. Both checks return false for a null wallet or a missing list.
 */
package com.quaravex.nitro;

import androidx.annotation.Nullable;

import com.quaravex.nitro.tools.Utils;

import java.util.HashMap;
import java.util.List;

public interface WalletArticle {
    //region Constants
    String PURCHASES = "purchases";
    String LICENSE_TYPE = "licenseType";
    String VALID_LICENSES = "validLicenses";
    String ARTICLE_ID = "articleId";
    String HAS_UNLIMITED_LICENSE = "hasUnlimitedLicense";
    String IS_AVAILABLE = "isAvailable";
    String IS_COLLECTION = "isCollection";
    String COLLECTION_ARTICLES = "collectionArticles";
    String IS_AVAILABLE_FOR_DEVICE = "isAvailableForDevice";
    String ARTICLE = "article";
    String ID = "id";
    String ARTTRIBUTES = "attributes";
    //endregion

    static boolean hasValidLicenses(@Nullable HashMap<String, Object> wallet) {
        if (wallet == null) {
            return false;
        }

        List<HashMap<String, Object>> validLicenses = (List<HashMap<String, Object>>) wallet.get(VALID_LICENSES);
        if (validLicenses == null) {
            return false;
        }

        // A license counts only when its "valid" entry is Boolean.TRUE; a string "true" or a
        // missing entry does not count.
        return Utils.contains(validLicenses, item -> {
            boolean isValid = false;
            if (Boolean.TRUE.equals(item.get("valid"))) {
                isValid = true;
            }

            return isValid;
        });
    }

    static boolean isPPDPurchased(@Nullable HashMap<String, Object> wallet) {
        if (wallet == null) {
            return false;
        }

        List<HashMap<String, Object>> validLicenses = (List<HashMap<String, Object>>) wallet.get(VALID_LICENSES);
        // An empty list returns here without running the search.
        if (validLicenses == null || validLicenses.isEmpty()) {
            return false;
        }

        // a valid license whose business model is download-to-own
        HashMap<String, Object> firstObject = Utils.findFirst(validLicenses, item -> {
            boolean isValid = false;

            if (Boolean.TRUE.equals(item.get("valid"))) {
                isValid = true;
            }

            // An entry without businessModel is rejected even when it is valid.
            Object businessModelObj = item.get("businessModel");
            if (businessModelObj == null) {
                return false;
            }

            String businessModel = String.valueOf(businessModelObj);
            // Example: {valid: true, businessModel: "DOWNLOAD_TO_OWN_HD"} matches, while the same
            // model with valid false, or a model of "RENTAL", does not. The prefix check is
            // case-sensitive.
            isValid = isValid && businessModel.startsWith("DOWNLOAD_TO_OWN");
            return isValid;
        });

        // The result of findFirst is used only to tell whether a match was found.
        return firstObject != null;
    }
}
