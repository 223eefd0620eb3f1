package com.dravavik;

/** Resource ids. */
public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f020000;

    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f010007;
    public static int ic_launcher_foreground = 0x7f010008;
    public static int ic_launcher_monochrome = 0x7f010009;

    private drawable() {}
  }
}
