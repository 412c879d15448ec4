/*
 * Holds the process-wide settings each API call reads: credentials, API version, client name,
 * token source and base URL. init replaces the single instance and get returns it, so get gives
 * null until init has run. The URL is read from the system property when init builds the instance,
 * so a later change to the property takes effect only at the next init.
 */
package com.ixtaren.internal.network;

import android.content.Context;

/**
 * What every API call needs: the server address, the API version and the consumer's credentials.
 * The address is the system property placepicker.api.url, or the default when it is not set.
 */
public class ApiConfig {
    static final String DEFAULT_API_URL = "https://api.ixtaren.com/v2";

    /**
     * Null until init; the package-private getters below are meant for RequestExecutor, which
     * reads this instance on every call.
     */
    private static ApiConfig instance;

    private final TokenProvider tokenProvider;
    private final String clientName;
    private final String apiVersion;
    private final String consumerKey;
    private final String consumerSecret;
    private final String apiUrl;

    private ApiConfig(TokenProvider tokenProvider, String clientName, String apiVersion, String consumerKey,
                      String consumerSecret) {
        this.tokenProvider = tokenProvider;
        this.clientName = clientName;
        this.apiVersion = apiVersion;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.apiUrl = System.getProperty("placepicker.api.url", DEFAULT_API_URL);
    }

    /**
     * The client version, locale and debug flag are accepted for the callers' sake; nothing reads
     * them.
     */
    public static void init(Context context, TokenProvider tokenProvider, String clientName, String apiVersion,
                            int clientVersion, String consumerKey, String consumerSecret, String locale,
                            boolean debug) {
        // Replaces any earlier instance outright, so nothing from a previous init carries over.
        instance = new ApiConfig(tokenProvider, clientName, apiVersion, consumerKey, consumerSecret);
    }

    public static ApiConfig get() {
        return instance;
    }

    String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    String getApiUrl() {
        return apiUrl;
    }

    String getApiVersion() {
        return apiVersion;
    }

    String getClientName() {
        return clientName;
    }

    TokenProvider getTokenProvider() {
        return tokenProvider;
    }

    /**
     * Asked once per authenticated call, when RequestExecutor builds the URL.
     */
    public interface TokenProvider {
        /**
         * The signed-in user's token, or null.
         */
        String getToken();
    }
}
