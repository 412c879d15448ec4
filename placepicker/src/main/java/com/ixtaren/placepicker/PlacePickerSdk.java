/*
 * Sets up networking, Wi-Fi scanning and an advertising id lookup once, then answers one-shot
 * requests for the venue at the device's current position. Builder gathers consumer credentials
 * and an image loader and constructs the object. with() registers it as the shared instance and
 * get() returns it, so with() must run before get(). getCurrentPlace waits for the first non-null
 * location and moves to an io thread. There it starts a Wi-Fi scan and submits a one-result venue
 * search, then reports on the main thread through CurrentPlaceResult.
 */
package com.ixtaren.placepicker;

import android.content.Context;
import android.widget.ImageView;

import com.ixtaren.api.FoursquareLocation;
import com.ixtaren.api.types.Venue;
import com.ixtaren.api.types.VenueSearch;
import com.ixtaren.internal.location.LocationProvider;
import com.ixtaren.internal.network.ApiConfig;
import com.ixtaren.internal.network.ApiResponse;
import com.ixtaren.internal.network.RequestExecutor;
import com.ixtaren.internal.network.WifiScanner;
import com.ixtaren.internal.network.request.ApiRequest;
import com.ixtaren.internal.network.util.LocationFormat;
import com.ixtaren.internal.util.CachedFileUtil;
import com.ixtaren.internal.util.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PlacePickerSdk {
    /**
     * Passed to ApiConfig.init as the API version string.
     */
    static final String API_VERSION = "20150702";

    /**
     * Set once by with() and null until then; get() throws while it is null.
     */
    private static PlacePickerSdk instance;
    private final Context context;
    private final ImageLoader imageLoader;

    private String advertisingId;

    private PlacePickerSdk(Context context, String consumerKey, String consumerSecret, ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        // Only the application context is kept, so the instance does not hold on to a caller's
        // Activity.
        this.context = context.getApplicationContext();
        ApiConfig.init(
                context,
                new ApiConfig.TokenProvider() {

                    @Override
                    public String getToken() {
                        return null;
                    }
                },
                "snaptoplace-sdk",
                API_VERSION,
                1,
                consumerKey,
                consumerSecret,
                null,
                false
        );
        WifiScanner.init(context);
        // Starts the background ad id lookup; advertisingId stays null until that lookup finishes.
        loadAdvertiserIdIfAvailable();
        CachedFileUtil.save(context, "test.json", 1, "test", String.class);
    }

    // Only the first instance passed in is kept.
    public static void with(PlacePickerSdk instance) {
        if (PlacePickerSdk.instance != null) {
            return;
        }
        PlacePickerSdk.instance = instance;
    }

    public static PlacePickerSdk get() {
        if (instance == null) {
            throw new IllegalStateException("SnapToPlaceSdk not initialized");
        }

        return instance;
    }

    ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void getCurrentPlace(final CurrentPlaceResult callback) {
        // With no location available the callback fails at once, on the calling thread, and no
        // subscription is made.
        if (LocationProvider.isLocationUnavailable(context)) {
            callback.fail();
            return;
        }
        final boolean highAccuracy = true;

        // Location is observed with high accuracy. first() ends the stream after one non-null fix,
        // so later updates are ignored. If the source completes before any non-null fix, first()
        // signals an error, which reaches the error action and fails the callback.
        LocationProvider.observeLocation(context, highAccuracy)
                .filter(new Func1<FoursquareLocation, Boolean>() {
                    @Override
                    public Boolean call(final FoursquareLocation location) {
                        return location != null;
                    }
                })
                .first()
                .observeOn(Schedulers.io())
                .switchMap(new Func1<FoursquareLocation, Observable<ApiResponse<VenueSearch>>>() {
                    @Override
                    public Observable<ApiResponse<VenueSearch>> call(FoursquareLocation foursquareLocation) {
                        // A scan is started only when none is running, so repeated calls do not
                        // restart it.
                        if (foursquareLocation != null && !WifiScanner.get().isRunning()) {
                            WifiScanner.get().start(1);
                        }
                        if (foursquareLocation == null) {
                            return Observable.empty();
                        }
                        // The request is built from LocationProvider's last location at this
                        // moment, together with the current Wi-Fi scan parameter.
                        return RequestExecutor.get().submit(getCurrentPlaceRequest());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiResponse<VenueSearch>>() {
                    @Override
                    public void call(ApiResponse<VenueSearch> response) {
                        // A missing response or result counts as failure; otherwise the first
                        // venue and the confidence flag are passed on.
                        if (response == null || response.getResult() == null) {
                            callback.fail();
                            return;
                        }

                        callback.success(response.getResult().getVenues().get(0), response.getResult().isConfident());
                    }
                }, new Action1<Throwable>() {
                    // An error from the location, request or network steps ends in fail(); the
                    // throwable itself is not passed on.
                    @Override
                    public void call(Throwable throwable) {
                        callback.fail();
                    }
                });
    }

    /**
     * limit=1 asks the search for a single venue. The lat/lng, accuracy and altitude params are
     * all formatted from the same location object.
     */
    private static ApiRequest getCurrentPlaceRequest() {
        FoursquareLocation location = LocationProvider.getLastLocation();
        return new ApiRequest.Builder()
                .setAuthenticated(true)
                .setResponseType(VenueSearch.class)
                .setPath("/venues/search")
                .addParam("limit", "1")
                .addParam("ll", LocationFormat.formatLatLng(location))
                .addParam("llAcc", LocationFormat.formatAccuracy(location))
                .addParam("alt", LocationFormat.formatAltitude(location))
                .addParam("wifiScan", WifiScanner.get().getWifiScanParam())
                .build();
    }

    /**
     * This loads the advertiser id asynchronously and therefore may not be available immediately.
     * This should be called at initialization time.
     */
    private void loadAdvertiserIdIfAvailable() {
        // defer runs the lookup only on subscription, and subscribeOn moves it to the computation
        // scheduler, so the constructor does not wait for it.
        Observable.defer(
                new Func0<Observable<Object>>() {
                    @Override
                    public Observable<Object> call() {
                        try {
                            // Class.forName throws if the ad id class is not on the classpath.
                            // That and any lookup failure are caught and logged, and advertisingId
                            // stays null.
                            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                            // When the user limits ad tracking, the id is not stored and
                            // getAdvertiserId keeps returning null.
                            if (!adInfo.isLimitAdTrackingEnabled()) {
                                advertisingId = adInfo.getId();
                            }

                        } catch (Exception e) {
                            Logger.error("PlacePickerSdk", "Error getting ad id", e);
                        }
                        // Emits a single null only so the stream completes; the subscriber ignores
                        // it.
                        return Observable.just(null);
                    }
                }
        )
                .subscribeOn(Schedulers.computation())
                .subscribe();
    }

    /**
     * A nullable advertising id.
     *
     * @return the advertising id, or null if it is not available
     */
    protected String getAdvertiserId() {
        return advertisingId;
    }

    public interface CurrentPlaceResult {
        /**
         * Carries the venue and whether the result was marked confident.
         */
        void success(Venue place, boolean confident);

        void fail();
    }

    public interface ImageLoader {
        void loadImage(Context context, ImageView imageView, String url);
    }

    /**
     * Builder to encapsulate setup steps for construction an instance of {@link PlacePickerSdk}.
     */
    public static class Builder {
        private final Context context;

        private String consumerKey;
        private String consumerSecret;

        private ImageLoader loader;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Key and secret are set together and reach ApiConfig.init when build() constructs the
         * instance.
         */
        public Builder consumer(String key, String secret) {
            this.consumerKey = key;
            this.consumerSecret = secret;
            return this;
        }

        public Builder imageLoader(ImageLoader loader) {
            this.loader = loader;
            return this;
        }

        /**
         * Whatever was set is passed on. Key, secret and loader are null if their setters were
         * never called. Building does not register the instance; pass it to with() before
         * calling get().
         */
        public PlacePickerSdk build() {
            return new PlacePickerSdk(context, consumerKey, consumerSecret, loader);
        }
    }
}
