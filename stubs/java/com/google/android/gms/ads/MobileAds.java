package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/** Stand-in for Google Mobile Ads' entry point: there is no ad service here. */
public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }

    public static void setAppMuted(boolean muted) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
