/*
 * An identity mapping: build hands back exactly the string it receives, so its result always
 * equals its input.
 */
package com.mivedor.wedding.planner.organizer.Other;

/**
 * Supplies the rest of the licence key for CommonUtils.getApiKey(). The key material is not part
 * of this source: the part passed in is returned as it is, so no usable key is formed.
 */
public class TokenBuilder {

    public String build(String part) {
        return part;
    }
}
