// Part of the Couchbase Lite stand-in (no such class in the library): turns document properties into
// plain JSON values, and reads and writes a database's file, through Gson.
package com.couchbase.lite;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Json {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private Json() {
    }

    /** A deep copy holding only String, Long (whole numbers), Double, Boolean, null, HashMap and ArrayList. */
    @SuppressWarnings("unchecked")
    static HashMap<String, Object> normalize(Map<String, Object> data) {
        return data == null ? new HashMap<>() : (HashMap<String, Object>) fromTree(GSON.toJsonTree(data));
    }

    /** Any value as a plain JSON value (see normalize). */
    static Object normalizeValue(Object value) {
        return fromTree(GSON.toJsonTree(value));
    }

    /** The documents of a database file, by id, in file order; none when the file does not exist. */
    @SuppressWarnings("unchecked")
    static LinkedHashMap<String, HashMap<String, Object>> read(File file) throws IOException {
        LinkedHashMap<String, HashMap<String, Object>> documents = new LinkedHashMap<>();
        if (!file.exists()) {
            return documents;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                documents.put(entry.getKey(), (HashMap<String, Object>) fromTree(entry.getValue()));
            }
        } catch (RuntimeException e) {
            throw new IOException("Unreadable database file " + file, e);
        }
        return documents;
    }

    static void write(File file, Map<String, HashMap<String, Object>> documents) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        Files.write(file.toPath(), GSON.toJson(documents).getBytes(StandardCharsets.UTF_8));
    }

    private static Object fromTree(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), fromTree(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(fromTree(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String number = primitive.getAsString();
            if (number.matches("-?\\d+")) {
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException tooLong) {
                    return Double.parseDouble(number);
                }
            }
            return Double.parseDouble(number);
        }
        return primitive.getAsString();
    }
}
