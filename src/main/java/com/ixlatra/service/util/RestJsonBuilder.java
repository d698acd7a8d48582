/*
 * Each create call builds a new Gson. Its enum serializer is registered for the whole Enum type
 * hierarchy, so every enum subtype writes name(). Only writing is customised; reading enums uses
 * Gson's default handling.
 */
package com.ixlatra.service.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

/**
 * Builds the Gson the REST handlers read and write JSON with. An enum is written as its name, also where
 * a field is declared only as {@code Enum<?>}.
 */
public class RestJsonBuilder {
    public Gson create() {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(Enum.class,
                        (JsonSerializer<Enum<?>>) (src, type, context) -> new JsonPrimitive(src.name()))
                .create();
    }
}
