// Stand-in for the NativeX SDK's NativeXAdPlacement: only its presence is checked (by name).
package com.nativex.monetization.enums;

public class NativeXAdPlacement {
}
