package com.torratro.alphacastle.preschool;

public final class R {
  private R() {}
  public static final class string {
    public static int gcm_defaultSenderId = 2131361811;
    public static int google_api_key = 2131361812;
    public static int google_app_id = 2131361813;
    public static int google_crash_reporting_api_key = 2131361814;
    public static int google_storage_bucket = 2131361815;
    public static int project_id = 2131361816;
    private string() {}
  }
  public static final class drawable {
    public static int ic_notification = 2130968597;
    public static int launcher_foreground = 2130968598;
    private drawable() {}
  }
  public static final class mipmap {
    public static int brand_mark = 2131230720;
    public static int ic_launcher = 2131230721;
    private mipmap() {}
  }
  public static final class xml {
    public static int data_extraction_rules = 2131558400;
    private xml() {}
  }
  public static final class style {
    public static int AppTheme = 2131427328;
    public static int AppThemeBase = 2131427329;
    private style() {}
  }
}
