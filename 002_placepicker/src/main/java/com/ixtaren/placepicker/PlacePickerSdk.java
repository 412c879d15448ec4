package com.ixtaren.placepicker;

import android.content.Context;
import android.widget.ImageView;

import com.ixtaren.api.FoursquareLocation;
import com.ixtaren.api.types.Venue;
import com.ixtaren.api.types.VenueSearch;
import com.ixtaren.internal.c.b;
import com.ixtaren.internal.d.c;
import com.ixtaren.internal.d.f;
import com.ixtaren.internal.d.h;
import com.ixtaren.internal.d.j;
import com.ixtaren.internal.util.CachedFileUtil;
import com.ixtaren.internal.util.e;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The main SnapToPlaceSdk interface.
 */
public class PlacePickerSdk {

    public interface CurrentPlaceResult {
        public void success(Venue place, boolean isConfident);
        public void fail();
    }

    public interface ImageLoader {
        void loadImage(Context context, ImageView imageView, String url);
    }

    /**
     * Builder to encapsulate setup steps for construction an instance of {@link PlacePickerSdk}.
     */
    public static class Builder {
        private String consumerKey;
        private String consumerSecret;
        private final Context context;
        private ImageLoader loader;

        public Builder(Context context) {
            // The application context is kept so a long-lived SDK does not hold an Activity.
            this.context = context.getApplicationContext();
        }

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
         * Building does not register the instance; pass it to with() before calling get().
         */
        public PlacePickerSdk build() {
            return new PlacePickerSdk(context, consumerKey, consumerSecret, loader);
        }
    }

    private final Context context;
    private final ImageLoader imageLoader;
    private String advertisingId;

    private static PlacePickerSdk instance;

    private PlacePickerSdk(Context context, String key, String secret, ImageLoader loader) {
        this.imageLoader = loader;
        this.context = context.getApplicationContext();
        c.a(context, new c.a() {
            @Override
            public String a() {
                return null;
            }
        }, "snaptoplace-sdk", "20150702", 1, key, secret, null, false);
        f.a(context);

        loadAdvertiserIdIfAvailable();
        CachedFileUtil.save(context, "test.json", 1, "test", String.class);
    }

    public static void with(PlacePickerSdk sdk) {
        // The first registered instance wins and later calls are ignored.
        if (instance != null) return;

        instance = sdk;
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
        if (b.d(context)) {
            callback.fail();
            return;
        }

        // Wait for the first non-null location
        b.a(context, true)
         .filter(new Func1<FoursquareLocation, Boolean>() {
             @Override
             public Boolean call(FoursquareLocation location) {
                 // Only the first non-null fix is used. If the source completes without one,
                 // first() reports an error and the callback gets fail().
                 return location != null;
             }
         })
         .first()
         .observeOn(Schedulers.io())
        // Ask the server for a current place response
         .switchMap(new Func1<FoursquareLocation, Observable<j<VenueSearch>>>() {
             @Override
             public Observable<j<VenueSearch>> call(FoursquareLocation foursquareLocation) {

                 if (foursquareLocation != null && !f.a().b()) {
                     f.a().a(1);
                 }
                 if (foursquareLocation == null) {
                     return Observable.empty();
                 }

                 return h.a().c(getCurrentPlaceRequest());
             }
         })
        // Send the result to the requester
         .observeOn(AndroidSchedulers.mainThread())
         .subscribe(new Action1<j<VenueSearch>>() {
             @Override
             public void call(j<VenueSearch> response) {
                 // Runs on the main thread. A missing response or missing payload is reported as
                 // fail().
                 if (response != null && (response.c() != null)) {
                     callback.success((Venue) response.c().getVenues().get(0), response.c().isConfident());
                     return;
                 }

                 callback.fail();
             }
         }, new Action1<Throwable>() {
             @Override
             public void call(Throwable throwable) {
                 // Errors from any stage, including location and network, end here.
                 callback.fail();
             }
         });
    }

    private static com.ixtaren.internal.d.a.b getCurrentPlaceRequest() {
        // Construct the current place request
        FoursquareLocation location = b.a();

        // Asks for a single venue, which the success path reads at index 0.
        return new com.ixtaren.internal.d.a.b.a()
                .a(true)
                .a(VenueSearch.class)
                .b("/venues/search")
                .a("limit", "1")
                .a("ll", com.ixtaren.internal.d.b.a.a(location))
                .a("llAcc", com.ixtaren.internal.d.b.a.b(location))
                .a("alt", com.ixtaren.internal.d.b.a.c(location))
                .a("wifiScan", f.a().e())
                .a();
    }

    /**
     * This loads the advertiser id asynchronously and therefore may not be available immediately.
     * This should be called at initialization time.
     */
    private void loadAdvertiserIdIfAvailable() {
        // Defer puts the Play Services lookup on a computation thread, because it blocks and may
        // not run on the main thread; the constructor returns before the id is known.
        Observable.defer(new Func0<Observable<Object>>() {
            @Override
            public Observable<Object> call() {
                try {
                    // Fails if the optional Play Services ads library is not present
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);

                    // When the user has limited ad tracking, the id stays null.
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        advertisingId = adInfo.getId();
                    }
                } catch (Exception exception) {
                    // Any failure, including the library being absent, is only logged, so
                    // construction never fails over the ad id.
                    e.a("PlacePickerSdk", "Error getting ad id", exception);
                }

                // Emits one throwaway item so the chain completes; nothing reads it.
                return Observable.just(null);
            }
        }).subscribeOn(Schedulers.computation()).subscribe();
    }

    /**
     * A nullable advertising id.
     *
     * @return the advertising id, or null if it is not available
     */
    protected String getAdvertiserId() {
        // Null until the background lookup finishes, and also when tracking is limited or the
        // lookup failed.
        return advertisingId;
    }
}
