// Stand-in for the NativeX SDK's AdInfo: what is known of a fetched ad (the stand-in's ads are videos with sound).
package com.nativex.monetization.mraid;

public class AdInfo {

    public boolean willPlayAudio() {
        return true;
    }
}
