// Stand-in for the Fyber SDK's ad screen, which the intent of an available ad opens: the ad plays to
// its end, and the screen finishes with RESULT_OK and ENGAGEMENT_STATUS "CLOSE_FINISHED".
package com.fyber.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always finished; the library can also report aborted views.
        setResult(RESULT_OK, new Intent().putExtra("ENGAGEMENT_STATUS", "CLOSE_FINISHED"));
        finish();
    }
}
