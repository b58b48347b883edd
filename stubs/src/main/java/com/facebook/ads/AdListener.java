// Stand-in for the Facebook Audience Network SDK's AdListener: load results of an ad.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);
}
