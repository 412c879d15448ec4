/*
 * Image data with getters only, so every value comes from deserialization; nothing here joins
 * prefix, size and suffix into a URL.
 */
package com.ixtaren.api.types;

import java.io.Serializable;

/**
 * An image: a full url, or a prefix and a suffix (or name) around a size such as "88" or
 * "300x200".
 */
public class Photo implements Serializable {
    /**
     * The sizes the image resizer serves when constrainResizerSizes is set.
     */
    public static final int[] DEFAULT_IMAGE_RESIZER_SIZES = {36, 64, 100, 300, 500};

    private String prefix;
    private String suffix;
    private String name;
    private String url;
    /**
     * Null when the answer carries no sizes; getSizes hands out this array itself, so a caller
     * that changes it changes this Photo.
     */
    private int[] sizes;
    private boolean constrainResizerSizes;

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int[] getSizes() {
        return sizes;
    }

    public boolean isConstrainResizerSizes() {
        return constrainResizerSizes;
    }
}
