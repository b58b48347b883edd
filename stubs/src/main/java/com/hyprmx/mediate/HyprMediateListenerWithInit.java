// Stand-in for the HyprMX Mediate SDK's HyprMediateListenerWithInit: a listener also told when init is done.
package com.hyprmx.mediate;

public interface HyprMediateListenerWithInit extends HyprMediateListener {

    void hyprMediateInitializationComplete();
}
