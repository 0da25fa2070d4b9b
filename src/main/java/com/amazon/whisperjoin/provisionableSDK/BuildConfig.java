package com.amazon.whisperjoin.provisionableSDK;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.amazon.whisperjoin.provisionableSDK";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";

  /*
   * Comma-separated list of the packages and versions built into this artifact.
   */
  public static final String WJ_VERSIONS=
      "WhisperJoinProvisionableSDK-1.12.64.0" +
      ",WhisperBridgeBLE-1.12.1073.0" +
      ",WhisperJoinCommon-1.12.1072.0" +
      ",DeviceClientMetricsAndroidAdapter-1.0.12434.0" +
      ",DeviceSetupServiceAndroidClient-1.12.1048.0" +
      ",AndroidSupportPackage-annotations-24.2.1.203557.0" +
      ",AndroidSupportPackage-v4-24.2.1.203626.0" +
      ",AndroidSupportPackage-fragment-24.2.1.203855.0" +
      ",AndroidSupportPackage-core-ui-24.2.1.203655.0" +
      ",AndroidSupportPackage-core-utils-24.2.1.203764.0" +
      ",AndroidSupportPackage-media-compat-24.2.1.203765.0" +
      ",AndroidSupportPackage-compat-24.2.1.204403.0" +
      ",DaggerRuntime-2.x.208742.0" +
      ",AtInject-1.0.321972.0" +
      ",DeviceSetupServiceCoralAndroidTypes-1.3.3771.0" +
      ",AndroidSDK-default.212278.0" +
      ",AndroidSDK28-default.5302.0" +
      ",AndroidSDKBuildTools-28.0.3.5637.0" +
      ",AndroidSDKPlatform-28.4556.0" +
      ",AndroidSDKPlatformTools-28.0.0.4626.0" +
      ",AndroidSDKTools-26.0.1.206107.0" +
      ",CoralAndroidClientBase-2.0.408.0" +
      ",Base64-2.3.7.283920.0" +
      ",Jackson-databind-2.8.x.330154.0" +
      ",Jackson-annotations-2.8.x.308462.0" +
      ",Jackson-core-2.8.x.308135.0" +
      ",JodaTime-Android-2.202820.0" +
      ",Joda-time-NoTZ-2.201919.0" +
      ",MAPClientLib-1.3.247729.0" +
      ",MAPClientLibJARS-1.3.248648.0" +
      ",Maven-org-json_json-20190722.749.0" +
      ",Maven-com-fasterxml_oss-parent-9.278427.0" +
      ",OkHttp-Logging-Interceptor-3.x.202357.0" +
      ",Retrofit-2.1.x.202921.0" +
      ",OkHttp-3.x.206284.0" +
      ",Okio-1.11.0.203458.0" +
      ",AnimalSnifferAnnotations-1.11.210852.0" +
      ",Retrofit-converter-jackson-2.1.x.201867.0" +
      ",RxJava2-Android-2.x.204174.0" +
      ",RxJava2-2.x.205123.0" +
      ",Maven-org-reactivestreams_reactive-streams-1.x.233517.0" +
      ",WhisperCloakAndroidLib-1.0.208746.0" +
      ",SpongyCastle-1.52.x.202037.0" +
      ",WhisperJoinProtobufJavaLib-1.0.2482.0" +
      ",JakartaCommons-lang-2.6.229112.0" +
      ",WhisperCloakProtocolBuffersJava-1.3.1300.0" +
      ",WhisperJoinProtocolBuffersJava-1.3.1375.0" +
      ",JDK8-1.0.296506.0" +
      ",ProtocolBuffersJava-3.5.x.6672.0" +
      ",GoogleGuava-20.x.333970.0" +
      ",Gson-2.8.x.245601.0" +
      ",Maven-com-google-code-findbugs_jsr305-3.x.228463.0";
  public static final String BrazilFullMajorVersion = "1.12.64.0";
}
