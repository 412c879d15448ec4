/*
 * A venue category with a short name and an icon, which getImage returns; it has no setters, so
 * deserialization fills it.
 */
package com.ixtaren.api.types;

import java.io.Serializable;

public class Category implements Serializable {
    private String shortName;
    private Photo icon;

    public String getShortName() {
        return shortName;
    }

    /**
     * The category icon.
     */
    public Photo getImage() {
        return icon;
    }
}
