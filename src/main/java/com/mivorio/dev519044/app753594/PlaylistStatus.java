package com.mivorio.dev519044.app753594;

/** What a playlist manager is doing or last did; the names are stored in preferences and sent in broadcasts. */
public enum PlaylistStatus {
    /**
     * Stored and broadcast by name, so renaming a constant makes older stored names fail to parse.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING
}
