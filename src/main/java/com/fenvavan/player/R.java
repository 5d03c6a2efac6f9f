package com.fenvavan.player;

public final class R {
  private R() {}

  public static final class drawable {
    public static int app_icon = 0x7f050000;
    public static int chiu_card_mascot = 0x7f050001;
    public static int chiu_clock_approved = 0x7f050002;
    public static int chiu_clock_exact = 0x7f050003;
    public static int chiu_icon = 0x7f050004;
    public static int chiu_logo_exact = 0x7f050005;
    public static int chiu_peek = 0x7f050006;
    public static int tv_banner = 0x7f05006b;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_ChiuPlayer = 0x7f0c002f;

    private style() {}
  }

  public static final class xml {
    public static int update_file_paths = 0x7f0e0000;

    private xml() {}
  }
}
