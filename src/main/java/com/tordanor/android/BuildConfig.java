package com.tordanor.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;


  public static final String APPLICATION_ID = "com.artmo.android";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "artmotion";

  public static final int VERSION_CODE = 257;

  public static final String VERSION_NAME = "2.10.257.934";


  public static final String BRANCH_NAME = "master";

  public static final String PRODUCTION_BRANCH_NAME = "master";

  public static final String BUILD_DATE_ = "2023062612";

  public static final Boolean EXOPLAYER_PRIORITY = true;

  public static final Boolean NORA_GO = false;

  public static final Boolean STB_LAUNCHER = false;

  public static final Long SPLASH_SCREEN_TIME = 1500L;

  public static final Boolean APP_LOGO_ENABLE = false;

  public static final Boolean IS_RESET_PASSWORD_FOR_STB_ENABLE = false;

  public static final String RESET_PASSWORD_FOR_STB_LINK = "";

  public static final Boolean BOTTOM_LOGO_ENABLE = false;

  public static final Boolean IS_SCREENSAVER_ENABLE = false;

  public static final Boolean IS_ONLY_PIN_CODE_LOGIN_ENABLE = false;

  public static final Boolean IS_PACKAGE_LOGO_ENABLE = false;

  public static final Boolean IS_LOGOUT_BUTTON_VISIBLE = true;

  public static final Boolean IS_MY_LIST_ENABLE = false;

  public static final Boolean IS_NEED_SIMULATE_CLEAN_START_AFTER_DEVICE_SLEEP_MODE = false;

  public static final Boolean IS_NEW_HOME_SCREEN = true;

  public static final Boolean NPAW_ENABLE = false;

  public static final String SERVER_URL = "https://mw.mediahost.example";

  public static final String MOBILE_DEF_LIGTH_THEME = "MOBILE_LIGHT_DEFAULT_THEME";

  public static final String MOBILE_DEF_DARK_THEME = "MOBILE_DARK_DEFAULT_THEME";

  public static final String ATB_DEF_LIGHT_THEME = "ATB_LIGHT_DEFAULT_THEME";

  public static final String ATB_DEF_DARK_THEME = "ATB_LIGHT_DEFAULT_THEME";

  public static final String DEFAULT_LANG = "sq";

  public static final String DEFAULT_AUDIO_LANG = "sq";

  public static final String[] LANG_LIST = new String[] {"en","es","fr","pt","sq"};

  public static final String UPDATE_PATH = "artmotion";

  public static final Boolean UPDATE_USE_TMS = false;

  public static final Boolean FLAVOUR_ONLY_FOR_DEV = false;

  public static final String SIGNUP_WEB_REDIRECT_URL = "";

  public static final Boolean AUTOLOGIN = false;

  public static final String[] PHONES_LIST = new String[] {};
}
