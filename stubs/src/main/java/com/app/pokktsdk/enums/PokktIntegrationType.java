// Stand-in for the older Pokkt ads SDK's PokktIntegrationType: which of the SDK's parts the app uses.
package com.app.pokktsdk.enums;

public enum PokktIntegrationType {
    VIDEO, OFFERWALL, ALL;

    /** The type numbered value (0, 1, 2), or null for any other number. */
    public static PokktIntegrationType tryParse(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
