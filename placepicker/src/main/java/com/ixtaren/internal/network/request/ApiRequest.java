/*
 * Describes a GET call as immutable data that RequestExecutor turns into a URL. Builder gathers
 * the path, the parameters, the authenticated flag and the response class, and build copies them.
 * Later Builder changes therefore never reach a request already built. Null values are dropped on
 * the way in, so every stored parameter has a value.
 */
package com.ixtaren.internal.network.request;

import com.ixtaren.api.FoursquareLocation;
import com.ixtaren.internal.network.util.LocationFormat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GET call to the API: its path, its query parameters in the order they were added, whether it
 * is made for the user, and the type T its response is read as.
 */
public class ApiRequest<T> {
    private final String path;
    private final Map<String, String> params;
    private final boolean authenticated;
    /**
     * Kept as Class<?>; nothing checks it against T, and RequestExecutor casts the parsed
     * response.
     */
    private final Class<?> responseType;

    private ApiRequest(Builder builder) {
        this.path = builder.path;
        // The copy keeps insertion order, and the unmodifiable wrapper makes getParams read-only,
        // so a put on it throws.
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(builder.params));
        this.authenticated = builder.authenticated;
        this.responseType = builder.responseType;
    }

    public String getPath() {
        return path;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public Class<?> getResponseType() {
        return responseType;
    }

    public static class Builder {
        private String path;
        private final Map<String, String> params = new LinkedHashMap<>();
        private boolean authenticated;
        private Class<?> responseType;

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * A null value adds nothing.
         */
        public Builder addParam(String key, String value) {
            if (value != null) {
                // Adding a key again replaces its value but keeps its first position: a=1, b=2 and
                // then a=3 give a=3, b=2.
                params.put(key, value);
            }
            return this;
        }

        /**
         * Adds the parameter only when include is true.
         */
        public Builder addParam(boolean include, String key, String value) {
            // False skips even a non-null value; true still drops a null one.
            return include ? addParam(key, value) : this;
        }

        /**
         * Adds ll, llAcc and alt for the fix; a null fix adds nothing.
         */
        public Builder addLocation(FoursquareLocation location) {
            // For the fix (1.5, 2.5, accuracy 50, altitude 12) this adds ll="1.5,2.5",
            // llAcc="50.0" and alt="12.0".
            return addParam("ll", LocationFormat.formatLatLng(location))
                    .addParam("llAcc", LocationFormat.formatAccuracy(location))
                    .addParam("alt", LocationFormat.formatAltitude(location));
        }

        public Builder setAuthenticated(boolean authenticated) {
            this.authenticated = authenticated;
            return this;
        }

        public Builder setResponseType(Class<?> responseType) {
            this.responseType = responseType;
            return this;
        }

        /**
         * Returns a raw ApiRequest, which callers assign to a typed one unchecked. Nothing checks
         * that the path or response type was set.
         */
        @SuppressWarnings("rawtypes")
        public ApiRequest build() {
            return new ApiRequest(this);
        }
    }
}
