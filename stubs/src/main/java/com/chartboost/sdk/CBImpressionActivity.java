// Stand-in for the Chartboost SDK's CBImpressionActivity, the activity that shows its ads. The stand-in
// never starts it; adapters only check for it in their lifecycle callbacks.
package com.chartboost.sdk;

import android.app.Activity;

public class CBImpressionActivity extends Activity {
}
