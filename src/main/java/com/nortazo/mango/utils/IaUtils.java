package com.nortazo.mango.utils;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Internet Archive helpers. Audio books are archive.org items whose identifier is the book id;
 * the archive publishes an MD5 for every file of an item.
 */
public final class IaUtils {

    private static final String METADATA_URL = "https://archive.org/metadata/%s/files";

    /**
     * Blocking. The MD5 the archive lists for the file of that name in the item, empty when the
     * item or the file is unknown or the archive cannot be reached.
     */
    public static Optional<String> getFileMd5(String identifier, String fileName) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(String.format(METADATA_URL, URLEncoder.encode(identifier, StandardCharsets.UTF_8.name())));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return Optional.empty();
            }
            try (InputStream in = connection.getInputStream()) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray files = root.getAsJsonArray("result");
                if (files == null) {
                    return Optional.empty();
                }
                for (JsonElement element : files) {
                    JsonObject file = element.getAsJsonObject();
                    if (file.has("name") && file.has("md5") && file.get("name").getAsString().equals(fileName)) {
                        return Optional.of(file.get("md5").getAsString());
                    }
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return Optional.empty();
    }
}
