// Stand-in for Titanium's KrollExternalModule: a module's bootstrap, which the Titanium runtime calls.
package org.appcelerator.kroll;

public interface KrollExternalModule {

    void bootstrap();
}
