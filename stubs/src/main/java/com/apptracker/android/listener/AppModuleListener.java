// Stand-in for the Leadbolt AppTracker SDK's AppModuleListener: what AppTracker reports about a module.
package com.apptracker.android.listener;

public interface AppModuleListener {

    void onModuleCached(String placement);

    void onModuleLoaded(String placement);

    void onModuleClicked(String placement);

    void onModuleClosed(String placement, boolean viewCompleted);

    void onModuleFailed(String placement, String error, boolean isCache);
}
