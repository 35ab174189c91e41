/* Stand-in for Google Play's in-app review (stubs/, see README): the review dialog itself is Google Play's and is not shown. */
package com.google.android.play.core.tasks;

/** A task that has already completed successfully with its result. */
public class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public ResultT getResult() {
        return result;
    }

    /** The task is complete, so the listener is called at once. */
    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}
