// Stand-in for the Fyber SDK's banner ad, handed to the banner listener.
package com.fyber.ads.banners;

public class BannerAd {
}
