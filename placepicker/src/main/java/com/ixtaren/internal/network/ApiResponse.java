/*
 * Pairs a call's deserialized result with the meta block of the same answer. Only network-package
 * code can build one, and a failed call gives null for both, so callers check each for null.
 */
package com.ixtaren.internal.network;

/**
 * One answer of the API: its meta, and its response read as the request's type. The result is
 * null when the call failed.
 */
public class ApiResponse<T> {
    private final T result;
    private final Meta meta;

    ApiResponse(T result, Meta meta) {
        this.result = result;
        this.meta = meta;
    }

    public T getResult() {
        return result;
    }

    public Meta getMeta() {
        return meta;
    }

    public static class Meta {
        private String requestId;

        public String getRequestId() {
            return requestId;
        }
    }
}
