/*
 * Keeps the latest wifi scan as a string that venue searches can read. init must run before get
 * returns an instance. Each start registers a one-shot receiver for the scan-results broadcast and
 * then asks WifiManager to scan. When the broadcast arrives, the receiver unregisters itself,
 * formats the results and clears running. Both fields are volatile because the receiver writes
 * them on the main thread while other threads may read them.
 */
package com.ixtaren.internal.network;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.ixtaren.internal.util.Logger;

import java.util.List;

/**
 * Asks the system for wifi scans and keeps the last results, which venue searches send as their
 * wifiScan parameter.
 */
public class WifiScanner {
    private static WifiScanner instance;

    private final Context context;
    private volatile boolean running;
    private volatile String wifiScanParam;

    private WifiScanner(Context context) {
        // The application context is kept, so the singleton holds no activity, and the receiver it
        // registers can outlive any one screen.
        this.context = context.getApplicationContext();
    }

    public static void init(Context context) {
        instance = new WifiScanner(context);
    }

    public static WifiScanner get() {
        return instance;
    }

    /**
     * Whether the app may see and start wifi scans.
     */
    public static boolean canScan(Context context) {
        // Both permissions are needed; missing either one gives false.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True from start() until the scan's results arrive.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Starts a scan; its results are kept when they arrive. Nothing reads the trigger.
     */
    public void start(int trigger) {
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Set before anything else, so isRunning is true even before the system answers.
        running = true;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Unregistering first makes each receiver fire once, for the first broadcast after
                // its start.
                context.unregisterReceiver(this);
                try {
                    // If reading is refused, the previous param stays in place.
                    wifiScanParam = format(wifiManager.getScanResults());
                } catch (SecurityException e) {
                    Logger.error("WifiScanner", "No permission to read scan results", e);
                }
                // Cleared whether or not the results could be read.
                running = false;
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        try {
            wifiManager.startScan();
        } catch (SecurityException e) {
            Logger.error("WifiScanner", "No permission to scan", e);
            // A refused scan clears running at once, since no results will follow.
            running = false;
        }
    }

    /**
     * The last results as "bssid,level" entries joined by ";", or null when there are none.
     */
    public String getWifiScanParam() {
        return wifiScanParam;
    }

    private static String format(List<ScanResult> results) {
        // A scan that finds nothing replaces the kept param with null, not with an empty string.
        if (results == null || results.isEmpty()) {
            return null;
        }
        StringBuilder param = new StringBuilder();
        for (ScanResult result : results) {
            // The separator goes only between entries: results b1 at -40 and b2 at -70 give
            // "b1,-40;b2,-70".
            if (param.length() > 0) {
                param.append(';');
            }
            param.append(result.BSSID).append(',').append(result.level);
        }
        return param.toString();
    }
}
