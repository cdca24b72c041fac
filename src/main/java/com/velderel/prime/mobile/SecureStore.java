/*
 * Keeps each value as its JSON text in one private SharedPreferences file and parses it back on
 * read.
 */
package com.velderel.prime.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON objects kept by key in the app's private storage. */
final class SecureStore {
    private final SharedPreferences preferences;

    SecureStore(Context context) {
        preferences = context.getSharedPreferences("nexo_secure_store", Context.MODE_PRIVATE);
    }

    /** The object kept under the key, or null when there is none. */
    JSONObject read(String key) throws JSONException {
        String value = preferences.getString(key, null);
        // Stored text that is not a JSON object makes read throw JSONException.
        return value == null ? null : new JSONObject(value);
    }

    void write(String key, JSONObject value) {
        // commit() writes synchronously, so a read right after, even through another SecureStore
        // on the same context, sees the value.
        preferences.edit().putString(key, value.toString()).commit();
    }

    void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
