/*
 * Provides the Kroll external-module hook; bootstrap simply calls a native method.
 */
package com.tellalin.titaniumandroid;

import org.appcelerator.kroll.KrollExternalModule;

public class TitaniumandroidBootstrap implements KrollExternalModule
{
  public void bootstrap() {
	  nativeBootstrap();
  }
  
  private native void nativeBootstrap();
}
