package com.solvolix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int launcher_icon_background = 0x7f050060;

    public static int night = 0x7f0502ec;

    public static int primary = 0x7f0502ef;

    public static int secondary = 0x7f0502fa;

    public static int sepia = 0x7f0502ff;

    public static int white = 0x7f05030a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_app_icon = 0x7f070086;

    public static int ic_launcher_foreground = 0x7f070091;

    public static int reader_bg_bamboo_moon = 0x7f0700e2;

    public static int reader_bg_cloud_dawn = 0x7f0700e3;

    public static int reader_bg_haitang_spring = 0x7f0700e4;

    public static int reader_bg_ink_mountains = 0x7f0700e5;

    public static int reader_bg_jiangnan_rain = 0x7f0700e6;

    public static int reader_bg_lotus_summer = 0x7f0700e7;

    public static int reader_bg_pine_night = 0x7f0700e8;

    public static int reader_bg_plum_snow = 0x7f0700e9;
  }

  public static final class font {
    private font() {}

    public static int lxgw_wenkai_regular = 0x7f080000;

    public static int noto_sans_sc_regular = 0x7f080001;

    public static int noto_serif_sc_regular = 0x7f080002;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int api_key = 0x7f10001c;

    public static int app_name = 0x7f10001d;

    public static int background_color = 0x7f10001f;

    public static int book_details = 0x7f100020;

    public static int chapter_list = 0x7f100032;

    public static int delete_book = 0x7f10005b;

    public static int error_file_not_found = 0x7f10005f;

    public static int error_import_failed = 0x7f100061;

    public static int error_network_unavailable = 0x7f100062;

    public static int error_storage_full = 0x7f100063;

    public static int font_size = 0x7f100068;

    public static int import_book = 0x7f10006b;

    public static int line_spacing = 0x7f10006f;

    public static int pause_reading = 0x7f1000de;

    public static int reading_progress = 0x7f1000e1;

    public static int settings = 0x7f1000e8;

    public static int start_reading = 0x7f1000ec;

    public static int stop_reading = 0x7f1000ee;

    public static int tts_settings = 0x7f100101;

    public static int voice_speed = 0x7f100102;

    public static int voice_type = 0x7f100103;
  }

  public static final class style {
    private style() {}

    public static int Theme_BookReaderApp = 0x7f110224;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f130000;

    public static int update_file_paths = 0x7f130001;
  }
}
