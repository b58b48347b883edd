// Stand-in for the HyprMX Mediate SDK's HyprMediateError: what went wrong (no details kept here).
package com.hyprmx.mediate;

public class HyprMediateError {
}
