package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/** Stand-in for Play's in-app review: there is no store here, and both flows complete. */
public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(null);
    }
}
