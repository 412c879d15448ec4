/*
 * Wraps the system LocationManager in RxJava observables. observeLastKnownLocation emits the
 * newest cached fix once, and observeLocation streams live fixes while subscribed.
 * isLocationUnavailable tells callers whether to expect any fix at all. Every fix passes through
 * toFoursquareLocation, which converts it and records it in the shared lastLocation, so
 * getLastLocation reflects the latest fix either observable emitted. Nothing runs until
 * subscription: observeLocation registers its listener then and removes it when the subscription
 * ends.
 */
package com.ixtaren.internal.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.ixtaren.api.FoursquareLocation;
import com.ixtaren.internal.util.Logger;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * The device's fixes from the system LocationManager. Each fix it hands on becomes the last
 * location, which the venue searches send.
 */
public class LocationProvider {
    /**
     * Written from main-looper callbacks or from whichever thread subscribes to
     * observeLastKnownLocation, and read from any thread; volatile makes each new fix visible
     * without locking. It is never cleared.
     */
    private static volatile FoursquareLocation lastLocation;

    /**
     * The last fix handed on, or null before any.
     */
    public static FoursquareLocation getLastLocation() {
        return lastLocation;
    }

    /**
     * True when the app may not read the location, or no location provider is on.
     */
    public static boolean isLocationUnavailable(Context context) {
        // Without fine or coarse permission the providers are not consulted at all.
        if (!hasPermission(context)) {
            return true;
        }
        LocationManager manager = locationManager(context);
        // Unavailable only when both GPS and network are off; GPS off with network on gives false,
        // and other providers are not counted.
        return !manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Fixes from the network provider, and GPS with highAccuracy, while subscribed. Without
     * permission it emits nothing.
     */
    public static Observable<FoursquareLocation> observeLocation(final Context context, final boolean highAccuracy) {
        return Observable.create(new Observable.OnSubscribe<FoursquareLocation>() {
            @Override
            public void call(final Subscriber<? super FoursquareLocation> subscriber) {
                final LocationManager manager = locationManager(context);
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Conversion also updates lastLocation before the subscriber sees the fix.
                        subscriber.onNext(toFoursquareLocation(location));
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                try {
                    // GPS is requested only with highAccuracy and only when the device lists a GPS
                    // provider. Zero minimum time and distance asks for every update, and
                    // callbacks run on the main looper whatever thread subscribed.
                    if (highAccuracy && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
                    }
                    // Both providers share one listener, so their fixes interleave in a single
                    // stream.
                    if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
                    }
                } catch (SecurityException e) {
                    Logger.error("LocationProvider", "No location permission", e);
                }
                // Removing the listener on unsubscribe stops updates from every provider at once.
                // Without it, the manager would keep calling the listener and holding the
                // subscriber.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        manager.removeUpdates(listener);
                    }
                }));
            }
        });
    }

    /**
     * The system's last known fix, once (null when it has none), so that a list can fill before
     * a new fix arrives.
     */
    public static Observable<FoursquareLocation> observeLastKnownLocation(final Context context) {
        // fromCallable reads the cache again on each subscription, on the subscribing thread,
        // emits the single value (null included) and completes.
        return Observable.fromCallable(new Callable<FoursquareLocation>() {
            @Override
            public FoursquareLocation call() {
                LocationManager manager = locationManager(context);
                Location best = null;
                try {
                    // Only enabled providers are asked. The newest fix by time wins whatever its
                    // accuracy: a GPS fix at time 1000 loses to a network fix at 2000. On equal
                    // times the provider seen first is kept, because the test is strict.
                    for (String provider : manager.getProviders(true)) {
                        Location location = manager.getLastKnownLocation(provider);
                        if (location != null && (best == null || location.getTime() > best.getTime())) {
                            best = location;
                        }
                    }
                } catch (SecurityException e) {
                    Logger.error("LocationProvider", "No location permission", e);
                }
                // lastLocation changes only when some provider had a fix.
                return best == null ? null : toFoursquareLocation(best);
            }
        });
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static boolean hasPermission(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Accuracy, a float, is widened to double.
     */
    private static FoursquareLocation toFoursquareLocation(Location location) {
        lastLocation = new FoursquareLocation(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getAltitude());
        return lastLocation;
    }
}
