package com.mj.tv.xx_tb_sjb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
