// Stand-in for the NativeX SDK's OnAdEventV2: receives the events of an ad fetch or show.
package com.nativex.monetization.listeners;

import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.mraid.AdInfo;

public interface OnAdEventV2 {

    void onEvent(AdEvent event, AdInfo adInfo, String message);
}
