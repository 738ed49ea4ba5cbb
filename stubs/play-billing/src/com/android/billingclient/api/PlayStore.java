// Stand-in for the Play Store app's part of billing on this device (not a class of the billing
// library): the products it sells, read from stubs/play-billing/products.json, and the purchases
// made so far. It answers unpaid: a purchase goes through only after test code calls setPaid(true).
package com.android.billingclient.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class PlayStore {

    /**
     * Held only in memory, so purchases vanish when the process ends, unlike the Play Store, which
     * keeps them.
     */
    private static final List<Purchase> sPurchases = new ArrayList<>();
    private static boolean sPaid;

    private PlayStore() {
    }

    /** The user's payments go through from now on (test code only). */
    public static synchronized void setPaid(boolean paid) {
        sPaid = paid;
    }

    static SkuDetails product(String sku, String skuType) {
        try {
            JsonObject products = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs", "play-billing", "products.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement product = products.get(sku);
            if (product == null || !skuType.equals(product.getAsJsonObject().get("type").getAsString())) {
                return null;
            }
            JsonObject details = product.getAsJsonObject().deepCopy();
            details.addProperty("productId", sku);
            return new SkuDetails(details.toString());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized Purchase buy(SkuDetails details) {
        if (!sPaid) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("orderId", "GPA." + UUID.randomUUID());
        json.addProperty("productId", details.getSku());
        json.addProperty("type", details.getType());
        json.addProperty("purchaseTime", System.currentTimeMillis());
        json.addProperty("purchaseState", 0);
        json.addProperty("purchaseToken", UUID.randomUUID().toString().replace("-", ""));
        json.addProperty("autoRenewing", true);
        json.addProperty("acknowledged", false);
        try {
            // Made with an empty signature, where the Play Store signs each purchase.
            Purchase purchase = new Purchase(json.toString(), "");
            sPurchases.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> purchases(String skuType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : sPurchases) {
            if (skuType.equals(purchase.getType())) {
                found.add(purchase);
            }
        }
        return found;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase purchase : sPurchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                purchase.acknowledge();
                return true;
            }
        }
        return false;
    }
}
