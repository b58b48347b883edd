// Stand-in for the Tellalin ads SDK's banner unit: the containers a banner is placed in.
package com.tellalin.sdk.banners;

import java.util.ArrayList;
import java.util.List;

public class BannerUnit {

    private final List<TellalinBannerView> containerList = new ArrayList<>();

    public BannerUnit(TellalinBannerView... containers) {
        for (TellalinBannerView container : containers) {
            containerList.add(container);
        }
    }

    public List<TellalinBannerView> getContainerList() {
        return containerList;
    }
}
