package com.evtaren.parent;

public final class R {
  private R() {}

  public static final class color {
    public static int conde_green = 0x7f02000d;
    private color() {}
  }

  public static final class drawable {
    public static int app_icon = 0x7f040000;
    public static int ic_bell = 0x7f040016;
    public static int ic_help = 0x7f040017;
    public static int notification_icon = 0x7f04001f;
    public static int school_logo = 0x7f040025;
    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7f090000;
    public static int firebase_api_key = 0x7f090014;
    public static int firebase_app_id = 0x7f090015;
    public static int firebase_project_id = 0x7f090016;
    public static int firebase_sender_id = 0x7f090017;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;
    public static int BaseAppTheme = 0x7f0a0001;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0c0000;
    private xml() {}
  }
}
