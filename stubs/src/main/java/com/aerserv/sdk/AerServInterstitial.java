// Stand-in for the AerServ SDK's AerServInterstitial: with preload set it loads on creation
// (PRELOAD_READY, or AD_FAILED without a placement); show reports impression, the virtual-currency reward
// (every placement here pays one) and dismissal.
package com.aerserv.sdk;

public class AerServInterstitial {

    private final AerServConfig config;

    public AerServInterstitial(AerServConfig config) {
        this.config = config;
        if (config.isPreload()) {
            config.post(config.hasPlacement() ? AerServEvent.PRELOAD_READY : AerServEvent.AD_FAILED);
        }
    }

    public void show() {
        config.post(AerServEvent.AD_IMPRESSION, AerServEvent.VC_REWARDED, AerServEvent.AD_DISMISSED);
    }

    /**
     * Empty here; AerServ's kill releases the ad.
     */
    public void kill() {
    }
}
