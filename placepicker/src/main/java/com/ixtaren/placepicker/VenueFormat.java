/*
 * Turns venue data into display strings and sizes. It builds a distance label in units chosen from
 * the default locale's country, and converts density-independent units to pixels. It also picks a
 * photo URL sized close to a requested width and height. The distance path runs through
 * getDistanceForDisplay and createDecimalFormat. The photo path matches sizes with findClosestSize
 * and, when no URL results, builds a resized one with buildResizedUrl.
 */
package com.ixtaren.placepicker;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.ixtaren.api.types.Photo;
import com.ixtaren.api.types.Venue;
import com.ixtaren.internal.util.UnitConverter;

import java.text.DecimalFormat;
import java.util.Locale;

class VenueFormat {


    /**
     * Returns an empty string when the venue has no location or its distance is above 80467. A
     * distance of exactly 80467, or of zero or less, is also empty, because getDistanceForDisplay
     * checks a strict range.
     */
    public static String getDistanceText(Venue venue, Context context) {
        String formattedDistance = "";
        if (venue.getLocation() != null) {
            int distance = venue.getLocation().getDistance();
            if (distance <= 80467) {
                formattedDistance = getDistanceForDisplay(
                        context,
                        distance,
                        1
                );
            }
        }

        return formattedDistance;
    }

    private static String getDistanceForDisplay(
            Context context,
            int distance,
            int decimals) {
        String distanceText = "";

        if (distance > 0 && distance < 80467) {
            boolean showLessThan = false;
            int resId;
            double finalDistance;
            // In metric, distances below 100 show as whole meters and larger ones as kilometers.
            // In imperial, distances under 528 feet show as floored feet and the rest as miles.
            if (usesMetric()) {
                resId = R.string.kms;
                if (distance < 100) {
                    resId = R.string.meters;
                    finalDistance = distance;
                } else {
                    finalDistance = UnitConverter.metersToKilometers(distance);
                }
            } else {
                resId = R.string.miles;
                if (UnitConverter.metersToFeet(distance) < 528) {
                    finalDistance = Math.floor(UnitConverter.metersToFeet(distance));
                    resId = R.string.feet;
                } else {
                    finalDistance = UnitConverter.metersToMiles(distance);
                }
            }
            // With one decimal the pattern is "0.#". So 1.25 prints as 1.2 under DecimalFormat's
            // default half-even rounding, and 2.0 prints as 2.
            final DecimalFormat decimalFormat = createDecimalFormat(decimals);
            String decimalDistance = decimalFormat.format(finalDistance);
            if (showLessThan) {
                distanceText = "< " + context.getString(resId, decimalDistance);
            } else {
                // The unit string resource takes the formatted number as its format argument.
                distanceText = context.getString(resId, decimalDistance);
            }
        }

        return distanceText;
    }

    private static DecimalFormat createDecimalFormat(final int decimals) {

        final StringBuilder format = new StringBuilder();

        format.append("0");
        // Zero or negative decimals give the pattern "0", a whole number. Each '#' allows one
        // optional fraction digit.
        if (decimals > 0) {
            format.append(".");
            for (int i = 0; i < decimals; i++) {
                format.append("#");
            }
        }

        return new DecimalFormat(format.toString());
    }

    private static boolean usesMetric() {

        String country = Locale.getDefault().getCountry();
        // Only the US, LR and MM country codes select imperial units; any other code, including an
        // empty one, counts as metric.
        return !(country.equals("US") || country.equals("LR") || country.equals("MM"));
    }

    static int dpToPx(int dp) {
        // Uses the system display density, not a Context's. The product is truncated, so 3 dp at
        // density 1.5 gives 4 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    static String getPhotoUrl(int desiredWidth, int desiredHeight, Photo photo) {

        String url = null;
        // A null photo gives null. With both sizes positive, the listed size closest to the width
        // is joined to the prefix and name, or to the suffix when the name is empty. Otherwise the
        // photo's own URL is used. If that is still empty, a resized URL is built.
        if (photo != null) {
            if (desiredWidth > 0 && desiredHeight > 0) {
                if (photo.getSizes() != null && photo.getSizes().length != 0) {
                    // Only the width is matched against the listed sizes; the height plays no part
                    // here.
                    int smallestEncompassingSize = findClosestSize(desiredWidth, photo.getSizes());

                    // A non-positive match falls back to the photo's own URL.
                    if (smallestEncompassingSize > 0) {
                        if (!TextUtils.isEmpty(photo.getName())) {
                            url = photo.getPrefix() + smallestEncompassingSize + photo.getName();
                        } else {
                            url = photo.getPrefix() + smallestEncompassingSize + photo.getSuffix();
                        }
                    } else {
                        url = photo.getUrl();
                    }
                } else {
                    url = photo.getUrl();
                }

                if (TextUtils.isEmpty(url)) {
                    if (photo.isConstrainResizerSizes()) {
                        url = buildResizedUrl(photo, desiredWidth, desiredHeight, Photo.DEFAULT_IMAGE_RESIZER_SIZES);
                    } else {
                        url = buildResizedUrl(photo, desiredWidth, desiredHeight, new int[]{desiredWidth, desiredHeight});
                    }
                }
            } else if (!TextUtils.isEmpty(photo.getUrl())) {
                url = photo.getUrl();
            }
        }

        return url;
    }

    private static String buildResizedUrl(Photo photo, int width, int height, int[] sizesAvailable) {
        String url = null;
        if (photo != null) {
            // Each dimension goes to its nearest bucket separately. With buckets {width, height},
            // 300 and 200 map to themselves, giving prefix + "300x200" + suffix. The name is used
            // only when the suffix is empty.
            int widthBucket = findClosestSize(width, sizesAvailable);
            int heightBucket = findClosestSize(height, sizesAvailable);
            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(photo.getPrefix());
            uriBuilder.append(widthBucket);
            uriBuilder.append("x");
            uriBuilder.append(heightBucket);
            uriBuilder.append(!TextUtils.isEmpty(photo.getSuffix()) ? photo.getSuffix() : photo.getName());
            url = uriBuilder.toString();
        }
        return url;
    }

    /**
     * Returns the nearest array value, not its index. Ties keep the earlier entry because the
     * comparison is strict, so 150 against {100, 200} gives 100. The array must not be empty,
     * since index 0 is read when nothing matched.
     */
    private static int findClosestSize(int desiredSize, int[] sizesAvailable) {
        int closestSize = 0;
        int delta = Integer.MAX_VALUE;

        for (int i = 0; i < sizesAvailable.length; i++) {
            int size = sizesAvailable[i];
            int d = Math.abs(desiredSize - size);
            if (d < delta) {
                delta = d;
                closestSize = i;
            }
        }

        return sizesAvailable[closestSize];
    }
}
