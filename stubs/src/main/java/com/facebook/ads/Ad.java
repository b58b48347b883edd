// Stand-in for the Facebook Audience Network SDK's Ad: any ad that can be released.
package com.facebook.ads;

public interface Ad {

    void destroy();
}
