// Stand-in for the Tellalin ads SDK's description of one configured network: its name and custom data.
package com.tellalin.sdk.adnetworks;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AdNetworkInfo implements Serializable {

    private final String name;
    private final HashMap<String, String> customData;

    public AdNetworkInfo(String name, Map<String, String> customData) {
        this.name = name;
        this.customData = customData == null ? null : new HashMap<>(customData);
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }
}
