/*
 * Writes one value per named file in the app's cache folder, wrapped in a JSON object together
 * with the version number the caller passes.
 */
package com.ixtaren.internal.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;

/**
 * Files in the app's cache folder, each holding one value as JSON with its version:
 * {"version":1,"value":...}.
 */
public class CachedFileUtil {

    public static void save(Context context, String name, int version, Object value, Type type) {
        JsonObject content = new JsonObject();
        content.addProperty("version", version);
        Gson gson = new Gson();
        // The given Type lets Gson serialize generic values with their declared type instead of
        // the runtime class.
        content.add("value", gson.toJsonTree(value, type));
        // FileOutputStream truncates an existing file, so each save replaces the previous content
        // under that name.
        try (OutputStream out = new FileOutputStream(new File(context.getCacheDir(), name))) {
            out.write(gson.toJson(content).getBytes("UTF-8"));
        } catch (IOException e) {
            // Failures are only logged; the caller isn't told, and the file may be missing or
            // partly written.
            Logger.error("CachedFileUtil", "Could not save " + name, e);
        }
    }
}
