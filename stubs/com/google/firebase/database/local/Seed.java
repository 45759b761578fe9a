// Stand-in helper (no library class): loads the seed data of the Firestore, Realtime Database and Remote Config stand-ins.
package com.google.firebase.database.local;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Seed data, read when the Java system property "mango.seed" names a file (nothing is loaded
 * without it). The file is one UTF-8 JSON object with up to three sections:
 *
 * <pre>
 * {
 *   "firestore":    { "&lt;collection&gt;": { "&lt;documentId&gt;": { ...fields... } } },
 *   "database":     { ...a JSON tree... },
 *   "remoteconfig": { "&lt;key&gt;": "&lt;value&gt;" }
 * }
 * </pre>
 *
 * - firestore: the documents each collection starts with. Field names are stored as written (dots
 *   are not paths here); an explicit null is kept as a stored null.
 * - database: the initial tree of every Realtime Database URL (each URL gets its own copy).
 *   Nulls and empty objects are dropped, as the database does.
 * - remoteconfig: the values published on the "server": fetchAndActivate() makes them active. A
 *   value that is a JSON object or array is kept as its JSON text, any other as its string form.
 *
 * Integer number literals are read as Long and the others (with '.', 'e' or 'E') as Double.
 * Each service reads its section on its first getInstance().
 */
public final class Seed {

    public static final String PROPERTY = "mango.seed";

    private static JsonObject root;

    private Seed() {
    }

    /** The named section of the seed file, or null when there is none. */
    public static synchronized JsonElement section(String name) {
        String file = System.getProperty(PROPERTY);
        if (file == null || file.isEmpty()) {
            return null;
        }
        if (root == null) {
            try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the seed file " + file + " (" + PROPERTY + ")", e);
            }
        }
        JsonElement section = root.get(name);
        return section == null || section.isJsonNull() ? null : section;
    }
}
