package com.appspot.keyboard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
