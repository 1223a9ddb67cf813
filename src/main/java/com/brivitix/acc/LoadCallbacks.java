package com.brivitix.acc;

/**
 * The callbacks of AudioItemLoader.
 */
interface LoadCallbacks {

    interface LoadCallback {

        /**
         * result tells whether the load failed and whether a local file exists. Its tag is read
         * with decodeTrackInfo.
         */
        void onLoadResult(LoadResult result);

        /** Code -1: the track's file cannot be read; -3: reading it failed. */
        void onMessage(String message, int code);
    }
}
