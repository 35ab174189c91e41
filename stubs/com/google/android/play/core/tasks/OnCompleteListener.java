/* Stand-in for Google Play's in-app review (stubs/, see README): the review dialog itself is Google Play's and is not shown. */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
