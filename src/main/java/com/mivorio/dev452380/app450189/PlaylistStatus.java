/*
 * Each of loading, expanding and saving has an in-progress state, an outcome and an error state;
 * loading and expanding also have a cancelled state.
 */
package com.mivorio.dev452380.app450189;

/**
 * Status of the playlist managers' operations. The names are stored in preferences and read back
 * with valueOf, so they are part of the storage format.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
