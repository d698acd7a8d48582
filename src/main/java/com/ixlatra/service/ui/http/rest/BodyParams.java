/*
 * Wraps a raw JSON request body and gives REST handlers typed field lookups. Parsing is done
 * inside LazyParam loaders, so building a BodyParams parses nothing: the root element is parsed
 * from rawJson, and the root object is derived from that element. Required getters turn an absent
 * or JSON-null field into "Missing key" and a wrong shape into "Invalid field format", both as
 * RequestParamException. The Optional variants turn those into null. Binding to classes, for one
 * field or the whole body, goes through a Gson from RestJsonBuilder.
 */
package com.ixlatra.service.ui.http.rest;

import com.ixlatra.service.util.LazyParam;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.utils.LangUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class BodyParams implements IRequestParams {
    private final String rawJson;
    private LazyParam<JsonElement> rootElement;
    private LazyParam<JsonObject> rootObject;
    private final Gson gson;

    public BodyParams(final String json) {
        this.rawJson = json;
        this.gson = new RestJsonBuilder()
                .create();

        this.rootElement = new LazyParam<>() {
            @Override
            protected JsonElement load() {
                final JsonParser parser = new JsonParser();
                return parser.parse(rawJson);
            }
        };

        this.rootObject = new LazyParam<>() {
            @Override
            protected JsonObject load() {
                // getAsJsonObject throws IllegalStateException when the body is an array or
                // primitive; the typed getters catch that as a format error.
                return rootElement.get().getAsJsonObject();
            }
        };
    }

    /* (non-Javadoc)
     * @see com.ixlatra.service.ui.http.rest.IRequestParams#getLong(java.lang.String)
     */
    @Override
    public long getLong(final String key) throws RequestParamException {
        try {
            // The try also covers get, so a body that fails to parse or is not an object ends as
            // "Invalid field format". A JSON number 4.5 truncates to 4, a string "42" yields 42,
            // and a string "4.5" raises NumberFormatException.
            return get(key).getAsLong();
        } catch(JsonSyntaxException | ClassCastException | IllegalStateException | NumberFormatException | UnsupportedOperationException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    /* (non-Javadoc)
     * @see com.ixlatra.service.ui.http.rest.IRequestParams#getString(java.lang.String)
     */
    @Override
    public String getString(final String key) throws RequestParamException {
        try {
            // A number field is returned as its text, so 12 reads as "12".
            return get(key).getAsString();
        } catch(JsonSyntaxException | ClassCastException | IllegalStateException | UnsupportedOperationException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    private JsonElement get(final String key) throws RequestParamException {
        if(!LangUtils.hasValue(key)) {
            throw new RequestParamException("Null/Empty key");
        }

        final JsonElement element = rootObject.get().get(key);
        // An explicit JSON null is treated exactly like an absent key.
        if(element == null || element.isJsonNull()) {
            throw new RequestParamException("Missing key '" + key + "'");
        }

        return element;
    }

    public Boolean getBoolean(final String key) throws RequestParamException {
        try {
            // A string field does not fail here: "true" in any case gives true, while any other
            // string such as "yes" gives false.
            return get(key).getAsBoolean();
        } catch(JsonSyntaxException | ClassCastException | IllegalStateException | UnsupportedOperationException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    public Boolean getBooleanOptional(final String key) {
        try {
            // Null covers missing, null and malformed fields alike, so callers cannot tell them
            // apart.
            return getBoolean(key);
        } catch (RequestParamException e) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.ixlatra.service.ui.http.rest.IRequestParams#getLongOptional(java.lang.String)
     */
    @Override
    public Long getLongOptional(final String key) {
        try {
            return getLong(key);
        } catch (RequestParamException e) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.ixlatra.service.ui.http.rest.IRequestParams#getStringOptional(java.lang.String)
     */
    @Override
    public String getStringOptional(final String key) {
        try {
            final String result = getString(key);
            // A result that LangUtils.hasValue rejects is reported as null, the same as a missing
            // key.
            return LangUtils.hasValue(result) ? result : null;
        } catch (RequestParamException e) {
            return null;
        }
    }

    /**
     * This is primarily meant to allow for GSON to handle nested json deserialization (e.g. MyClass {..., MyOtherClass {...}} -> MyClass -> MyOtherClass)
     * You could simply do the following and get the equivalent behaviour:<code>
     *
     * final MyOtherClass other = getParamAsClass("fieldKey", MyOtherClass.class);
     * </code>
     *
     * @param key
     * @param clazz
     */
    public <T> T getParamAsClass(final String key, final Class<T> clazz) {
        // get sits outside the try, so a missing key surfaces as "Missing key", and a body parse
        // failure surfaces as Gson's own exception.
        final JsonElement content = get(key);

        try {
            return gson.fromJson(content, clazz);
        } catch(JsonSyntaxException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    /**
     * Deserializes the whole request body into the given class using GSON. Use {@link #getParamAsClass(String, Class)}
     * to deserialize a single field instead.
     *
     * @param clazz
     */
    public <T> T getAsClass(final Class<T> clazz) throws RequestParamException {
        try {
            // This parses rawJson again, apart from the lazily parsed tree used by the field
            // getters.
            return gson.fromJson(rawJson, clazz);
        } catch(JsonSyntaxException e) {
            throw new RequestParamException("Invalid field format");
        }
    }

    public String getRawJson() {
        return rawJson;
    }

    public JsonElement getRootElement() {
        return rootElement.get();
    }

    public JsonObject getRootObject() {
        return rootObject.get();
    }
}
