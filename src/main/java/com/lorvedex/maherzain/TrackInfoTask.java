package com.lorvedex.maherzain;

import android.os.AsyncTask;

/**
 * A background fetch of a track's information that hands its result to a ResultProcessor on
 * the main thread, unless it was cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final ResultProcessor<Result> processor;

    protected TrackInfoTask(ResultProcessor<Result> processor) {
        this.processor = processor;
    }

    /**
     * AsyncTask calls this on the main thread, and only if the task wasn't cancelled.
     */
    @Override
    protected void onPostExecute(Result result) {
        // The result may be null (StreamMetadataTask returns null on failure), so the processor
        // must accept it.
        processor.onResult(result);
    }
}
