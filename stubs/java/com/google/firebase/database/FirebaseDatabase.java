/*
 * Holds the tree in memory, read once from a local JSON file; writes never reach a server or that
 * file, unlike Firebase.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database client: one tree held in memory, seeded from the
 * JSON file that the system property firebase.database.file names (stubs/database.json by
 * default). Listeners get their node on the main thread, once when added and after every change
 * at or below it.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final JsonObject root;
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FirebaseDatabase(JsonObject root) {
        this.root = root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            String file = System.getProperty("firebase.database.file", "stubs/database.json");
            try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
                instance = new FirebaseDatabase(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the database file " + file, e);
            }
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized void set(String path, JsonElement value) {
        String[] keys = path.split("/");
        JsonObject node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!node.has(keys[i]) || !node.get(keys[i]).isJsonObject()) {
                node.add(keys[i], new JsonObject());
            }
            node = node.getAsJsonObject(keys[i]);
        }
        node.add(keys[keys.length - 1], value);
        for (Map.Entry<ValueEventListener, String> listener : listeners.entrySet()) {
            // Only writes at or below the listener's path notify it; a write to an ancestor path
            // that replaces its node does not.
            if (path.equals(listener.getValue()) || path.startsWith(listener.getValue() + "/")) {
                deliver(listener.getValue(), listener.getKey());
            }
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listeners.put(listener, path);
        deliver(path, listener);
    }

    private void deliver(String path, ValueEventListener listener) {
        JsonElement node = root;
        for (String key : path.split("/")) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
        }
        String key = path.substring(path.lastIndexOf('/') + 1);
        final DataSnapshot snapshot = new DataSnapshot(key, node == null ? null : node.deepCopy());
        mainHandler.post(() -> listener.onDataChange(snapshot));
    }
}
