package dk.prisarex.app;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int ic_launcher_background = 2131034168;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 2131165280;
    public static int ic_launcher_foreground = 2131165281;
    public static int skyquorum_widget_background = 2131165296;
    public static int splash = 2131165297;
  }

  public static final class id {
    private id() {
    }

    public static int widget_condition = 2131230915;
    public static int widget_details = 2131230916;
    public static int widget_location = 2131230917;
    public static int widget_root = 2131230918;
    public static int widget_source = 2131230919;
    public static int widget_temperature = 2131230920;
    public static int widget_updated = 2131230921;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_main = 2131427356;
    public static int skyquorum_widget = 2131427371;
    public static int widget_source_option = 2131427374;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131558428;
    public static int custom_url_scheme = 2131558436;
    public static int package_name = 2131558438;
    public static int title_activity_main = 2131558441;
    public static int widget_config_body = 2131558442;
    public static int widget_config_kicker = 2131558443;
    public static int widget_config_save = 2131558444;
    public static int widget_config_title = 2131558445;
    public static int widget_description = 2131558446;
    public static int widget_details = 2131558447;
    public static int widget_dmi_full = 2131558448;
    public static int widget_dwd_full = 2131558449;
    public static int widget_ecmwf_full = 2131558450;
    public static int widget_error = 2131558451;
    public static int widget_loading = 2131558452;
    public static int widget_location_default = 2131558453;
    public static int widget_median = 2131558454;
    public static int widget_metno_full = 2131558455;
    public static int widget_noaa_full = 2131558456;
    public static int widget_tap_to_open = 2131558457;
    public static int widget_updated = 2131558458;
  }

  public static final class style {
    private style() {
    }

    public static int AppTheme = 2131623941;
    public static int AppTheme_NoActionBar = 2131623942;
    public static int AppTheme_NoActionBarLaunch = 2131623943;
    public static int WidgetConfigTheme = 2131624300;
  }

  public static final class xml {
    private xml() {
    }

    public static int config = 2131755008;
    public static int file_paths = 2131755009;
    public static int skyquorum_widget_info = 2131755010;
  }
}
