// Stand-in for the AerServ SDK's AerServEventListener: receives every event of an ad.
package com.aerserv.sdk;

import java.util.List;

public interface AerServEventListener {

    void onAerServEvent(AerServEvent event, List<Object> args);
}
