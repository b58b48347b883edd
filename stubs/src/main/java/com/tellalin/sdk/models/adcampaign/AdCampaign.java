// Stand-in for the Tellalin ads SDK's campaign model; the adapters only pass it on (as null).
package com.tellalin.sdk.models.adcampaign;

public class AdCampaign {
}
