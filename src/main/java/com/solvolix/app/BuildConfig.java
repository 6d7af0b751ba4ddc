package com.solvolix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.solvolix.app";

  public static final String BUILD_TYPE = "release";

  public static final String APP_UPDATE_MANIFEST_URL = "https://updates-primary.example/bookreader/update.json";

  public static final String APP_UPDATE_FALLBACK_MANIFEST_URL = "https://updates-mirror.example/reader/update.json";

  public static final String PACKAGED_DASHSCOPE_API_KEY = "";

  public static final String PACKAGED_EXT_LLM_API_KEY = "";

  public static final String PACKAGED_EXT_LLM_URL = "https://dashscope.aliyuncs.com/compatible-mode/v1";

  public static final String PACKAGED_EXT_LLM_MODEL = "qwen-flash";

  public static final String PACKAGED_EXT_IMAGE_API_KEY = "";

  public static final String PACKAGED_EXT_IMAGE_URL = "https://api.maolaoapi.cc/v1";

  public static final String PACKAGED_EXT_IMAGE_MODEL = "gpt-image-2";

  public static final String PACKAGED_GPT_LLM_API_KEY = "";

  public static final String PACKAGED_GPT_LLM_URL = "https://api.maolaoapi.cc/v1";

  public static final String PACKAGED_GPT_LLM_MODEL = "gpt-5.6-luna";

  public static final int VERSION_CODE = 82;

  public static final String VERSION_NAME = "1.5.39";
}
