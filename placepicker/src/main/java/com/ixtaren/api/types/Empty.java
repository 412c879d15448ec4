package com.ixtaren.api.types;

/**
 * The response of a call that answers nothing.
 */
public class Empty {
}
