// Stand-in for the Tellalin ads SDK's ad request: a value object, compared by value and cloned.
package com.tellalin.sdk;

import com.tellalin.sdk.adnetworks.AdFormat;

import java.io.Serializable;

public class AdConfig implements Serializable, Cloneable {

    public AdFormat adFormat;
    public boolean isRewarded;
    public String screenName;
    public int sWidth;
    public int sHeight;

    public AdConfig() {
    }

    public AdConfig(AdFormat adFormat, boolean isRewarded, String screenName) {
        this.adFormat = adFormat;
        this.isRewarded = isRewarded;
        this.screenName = screenName;
    }

    @Override
    public AdConfig clone() {
        try {
            return (AdConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AdConfig)) return false;
        AdConfig other = (AdConfig) o;
        return adFormat == other.adFormat && isRewarded == other.isRewarded && sWidth == other.sWidth
                && sHeight == other.sHeight
                && (screenName == null ? other.screenName == null : screenName.equals(other.screenName));
    }

    @Override
    public int hashCode() {
        int result = adFormat == null ? 0 : adFormat.hashCode();
        result = 31 * result + (isRewarded ? 1 : 0);
        result = 31 * result + (screenName == null ? 0 : screenName.hashCode());
        return 31 * (31 * result + sWidth) + sHeight;
    }

    @Override
    public String toString() {
        return adFormat + (isRewarded ? " rewarded" : "") + " '" + screenName + "'";
    }
}
