package com.minevex.leleonlinefm;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f060021;
    public static int purple_200 = 0x7f06030b;
    public static int purple_500 = 0x7f06030c;
    public static int purple_700 = 0x7f06030d;
    public static int teal_200 = 0x7f06031a;
    public static int teal_700 = 0x7f06031b;
    public static int white = 0x7f06031e;

    private color() {}
  }

  public static final class drawable {
    public static int circle_background = 0x7f080082;
    public static int gradient_background = 0x7f0800ee;
    public static int ic_exit = 0x7f0800f8;
    public static int ic_launcher_background = 0x7f0800fa;
    public static int ic_launcher_foreground = 0x7f0800fb;
    public static int ic_notification = 0x7f080103;
    public static int ic_refresh = 0x7f080104;
    public static int notification_icon = 0x7f080149;
    public static int pause_button = 0x7f080150;
    public static int play_button = 0x7f080151;
    public static int radio_image = 0x7f080152;
    public static int radio_logo = 0x7f080153;

    private drawable() {}
  }

  public static final class id {
    public static int exitButton = 0x7f0a00a3;
    public static int exitLabel = 0x7f0a00a4;
    public static int playPauseButton = 0x7f0a017f;
    public static int playbackStatusTextView = 0x7f0a0180;
    public static int radioImage = 0x7f0a0188;
    public static int radioImageCardView = 0x7f0a0189;
    public static int refreshButton = 0x7f0a018c;
    public static int refreshLabel = 0x7f0a018d;
    public static int swipeRefreshLayout = 0x7f0a01d0;
    public static int websiteText = 0x7f0a0210;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0d001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f12001d;
    public static int close_label = 0x7f120030;
    public static int exit = 0x7f120045;
    public static int exit_confirmation_message = 0x7f120046;
    public static int exit_confirmation_no = 0x7f120047;
    public static int exit_confirmation_yes = 0x7f120048;
    public static int facebook = 0x7f120080;
    public static int generic_error = 0x7f120081;
    public static int instagram = 0x7f120084;
    public static int network_error = 0x7f1200ea;
    public static int play_pause = 0x7f1200f0;
    public static int playback_error = 0x7f1200f1;
    public static int radio_description = 0x7f1200f2;
    public static int radio_logo = 0x7f1200f3;
    public static int refresh = 0x7f1200f4;
    public static int refresh_label = 0x7f1200f5;
    public static int station_buffering = 0x7f1200fc;
    public static int station_ended = 0x7f1200fd;
    public static int station_loading = 0x7f1200fe;
    public static int station_paused = 0x7f1200ff;
    public static int station_playing = 0x7f120100;
    public static int station_stopped = 0x7f120101;
    public static int status_label = 0x7f120103;
    public static int tiktok = 0x7f120104;
    public static int website = 0x7f120105;
    public static int website_url = 0x7f120106;
    public static int youtube = 0x7f120107;

    private string() {}
  }

  public static final class style {
    public static int Theme_LeleonlineFM = 0x7f13024c;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f150000;
    public static int data_extraction_rules = 0x7f150001;

    private xml() {}
  }
}
