// Stand-in for the older Pokkt ads SDK's AnalyticsType: the analytics service the SDK reports to.
package com.app.pokktsdk.enums;

public enum AnalyticsType { NONE, GOOGLE_ANALYTICS, MIXPANEL, FLURRY }
