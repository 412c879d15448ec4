/*
 * Turns an ApiRequest into an HTTP GET against the configured base URL and reads the JSON answer
 * with Gson. submit wraps execute in a lazy observable, so nothing is sent until subscription, and
 * each subscription sends again. enqueue subscribes on the io scheduler and discards the response.
 * execute builds the query from the request's parameters, the optional token and the credentials,
 * then splits the body into meta and response.
 */
package com.ixtaren.internal.network;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixtaren.internal.network.request.ApiRequest;
import com.ixtaren.internal.util.Logger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Makes the API's GET calls. A failed call (no server, an error status, an unreadable answer)
 * gives a response with a null result, never an error.
 */
public class RequestExecutor {
    private static final RequestExecutor instance = new RequestExecutor();

    private final Gson gson = new Gson();

    public static RequestExecutor get() {
        return instance;
    }

    /**
     * Makes the call on the thread that subscribes, and emits its one response.
     */
    public <T> Observable<ApiResponse<T>> submit(final ApiRequest<T> request) {
        return Observable.fromCallable(new Callable<ApiResponse<T>>() {
            @Override
            public ApiResponse<T> call() {
                // ApiConfig.init must have run before this, since execute reads ApiConfig.get()
                // first.
                return execute(request);
            }
        });
    }

    /**
     * Sends the call on an io thread, without waiting for its answer.
     */
    public void enqueue(ApiRequest<?> request) {
        submit(request).subscribeOn(Schedulers.io()).subscribe();
    }

    @SuppressWarnings("unchecked")
    private <T> ApiResponse<T> execute(ApiRequest<T> request) {
        ApiConfig config = ApiConfig.get();
        // The path is joined to the base by plain concatenation: a base ending in /v2 and path /x
        // give /v2/x.
        Uri.Builder uri = Uri.parse(config.getApiUrl() + request.getPath()).buildUpon();
        // The request's parameters go first, in insertion order, so the token, credentials and
        // version always come last.
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        // Only authenticated requests ask the TokenProvider, which must then be set. A null token
        // adds no oauth_token.
        String token = request.isAuthenticated() ? config.getTokenProvider().getToken() : null;
        if (token != null) {
            uri.appendQueryParameter("oauth_token", token);
        }
        uri.appendQueryParameter("client_id", config.getConsumerKey())
                .appendQueryParameter("client_secret", config.getConsumerSecret())
                .appendQueryParameter("v", config.getApiVersion());

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setRequestProperty("User-Agent", config.getClientName());
            // HttpURLConnection throws on error statuses when the input stream is opened, which
            // sends those calls to the catch. The reader is closed either way.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                JsonObject body = gson.fromJson(reader, JsonObject.class);
                ApiResponse.Meta meta = gson.fromJson(body.get("meta"), ApiResponse.Meta.class);
                // Read as the request's responseType and cast unchecked to T; a missing response
                // member gives a null result with meta still filled.
                T result = (T) gson.fromJson(body.get("response"), request.getResponseType());
                return new ApiResponse<>(result, meta);
            }
        } catch (Exception e) {
            Logger.error("RequestExecutor", "Call to " + request.getPath() + " failed", e);
            return new ApiResponse<>(null, null);
        } finally {
            // Runs whether or not reading succeeded, releasing the connection on every path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
