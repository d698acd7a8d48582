/*
 * Static helpers that turn a date and a string collection into Gson elements.
 */
package com.renrilin.engine.diag;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.Collection;
import java.util.Date;

/**
 * Values as JSON for diagnostics.
 */
public final class JsonUtil {

    private JsonUtil() { }

    /** ISO-8601 text in UTC, e.g. "1970-01-01T00:00:00Z"; null gives JSON null. */
    public static JsonElement toJson(Date date) {
        // Going through Instant ignores the JVM's time zone, so the same date prints the same text
        // on every device.
        return date == null ? JsonNull.INSTANCE : new JsonPrimitive(date.toInstant().toString());
    }

    /** An array of the strings, in the collection's order. */
    public static JsonElement toJsonFromStringCollection(Collection<String> strings) {
        final JsonArray array = new JsonArray();
        // An empty collection gives an empty array, never null.
        strings.forEach(array::add);
        return array;
    }
}
