package com.google.android.play.core.review;

/** Stand-in for the store's review token. */
public class ReviewInfo {
}
