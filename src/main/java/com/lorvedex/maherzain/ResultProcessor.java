package com.lorvedex.maherzain;

/** Receives what a background task found. */
public interface ResultProcessor<T> {
    /**
     * Takes the task's result; MetadataFetchTask passes StreamInfo.none() when its fetch fails.
     */
    void onResult(T result);
}
