package com.mivedor.wedding.planner.organizer;

/**
 * Compile-time switches for this build.
 */
public final class BuildFlags {

    /**
     * Indicates whether we want to enable
     * logging for this build.
     */
    public static final Boolean debugLogging = false;

}
