/*
 * Holds every project setting as public mutable fields with defaults, and ProjectIO writes and
 * reads it as JSON. Because the class has a no-argument constructor, Gson starts from these
 * defaults, so any key missing from a saved file keeps its default value. ProjectIO.load turns
 * relative paths in the path fields into absolute ones against the project file's folder.
 * ProjectIO.save blanks the two password fields unless rememberPasswords is set. DrawerItem
 * entries hang off drawerItems.
 */
package app.web2app.builder.core;

import java.util.ArrayList;
import java.util.List;

/** Serializable project settings (saved as JSON). */
public class ProjectConfig {

  /**
   * Starts at 1 for every new project; importWebapp leaves it at this default.
   */
  public int formatVersion = 1;

  // ---- Site ----
  public String siteType = "url"; // "url" or "local"
  /**
   * The importer replaces this only when siteType ends up "url"; otherwise the bare scheme default
   * stays.
   */
  public String url = "https://";
  /**
   * A relative value is turned into an absolute path on load only when that folder exists beside
   * the project file.
   */
  public String localFolder = "";      // folder that contains index.html
  public String localIndex = "index.html";

  // ---- App ----
  public String appTitle = "";
  /**
   * The importer builds this from three dot-joined blocks and lower-cases the result.
   */
  public String packageName = "com.example.myapp";
  public String versionName = "1.0";
  /**
   * The importer falls back to 1 when the old value is not a plain integer.
   */
  public int versionCode = 1;
  public String orientation = "auto"; // auto | portrait | landscape
  public String outputDir = "";
  public String iconPath = "";    // master icon
  public String iconBackground = "";
  public boolean iconFullBleed = false; // true = image fills the entire icon square
  public String aboutText = "";
  public String shareText = "Hi there, give this app a try.";
  public String exitText = "Are you sure you want to exit?";
  public String offlineTitle = "No internet connection";
  public String offlineText = "Please check your connection and try again.";
  public String retryText = "Try again";
  public String cacheMode = "default"; // default | high | none
  public boolean uaHideWebView = false;
  public boolean uaHideMobile = false;
  public boolean uaDesktop = false;
  public String uaCustom = "";
  public boolean customErrorPage = false;
  public String errorPagePath = "";
  /**
   * Neither load nor the importer touches this field, so it keeps whatever the JSON or this
   * default gives.
   */
  public String internalHosts = "";     // extra hosts that open in-app

  // ---- Splash ----
  public boolean splashCustom = false;
  public String splashPath = "";
  public int splashMs = 1500;
  public String splashScale = "fit";
  public String splashBg = "#FFFFFF";
  public String progressStyle = "wheel";

  // ---- App settings ----
  public boolean zoom = true;
  public boolean zoomButtons = false;
  public boolean scrollbars = false;
  public boolean textSelection = true;
  public boolean saveFormData = true;
  public boolean fullScreen = false;
  public boolean jsApis = true;
  public boolean httpsOnly = false;  // block plain http:// URLs
  public boolean externalUrls = true;
  public boolean confirmExit = true;
  public boolean gpsPrompt = false;
  public boolean noScreenshot = false;
  public boolean fileAccess = false;
  public boolean crossOrigin = false;
  public boolean toolbar = false;
  public boolean liveTitle = false;
  public boolean homeButton = false;
  public boolean pullToRefresh = false;
  public boolean deepLinking = false;
  public boolean popupBlocker = false;

  // ---- Permissions ----
  public boolean permCamera = false;
  public boolean permMic = false;
  public boolean permLocation = false;
  public boolean permStorage = false;
  public boolean permVibrate = false;

  // ---- Ads ----
  public boolean adsenseInApp = true;
  public boolean admob = false;
  public String admobAppId = "";
  public String admobBanner = "";
  public String admobInterstitial = "";
  /**
   * The importer clamps this to at least 1.
   */
  public int admobInterstitialEvery = 5;

  // ---- Push (optional) ----
  public boolean push = false;
  public String googleServicesJson = "";
  public boolean pushAsk = true;
  public boolean pushPreventOverlap = true;
  public String pushTopic = "all";
  public String pushIconPath = "";

  // ---- Navigation drawer ----
  public boolean drawer = false;
  public String drawerTitle = "";
  public String drawerSubtitle = "";
  /**
   * load replaces a null list (for example "drawerItems": null in the file) with an empty one, so
   * callers can iterate without a null check.
   */
  public List<DrawerItem> drawerItems = new ArrayList<>();

  // ---- Theme ----
  public String colorPrimary = "#1565C0";
  public String colorPrimaryDark = "#0D47A1";
  public String colorAccent = "#42A5F5";

  // ---- Signing ----
  public String keystorePath = "";
  public String keyAlias = "";
  /**
   * When false, save writes both passwords below as empty strings, but the in-memory object keeps
   * them.
   */
  public boolean rememberPasswords = false;
  public String storePassword = "";
  public String keyPassword = "";

  public static class DrawerItem {
    public String title = "";
    public String icon = ""; // optional icon path
    public String action = "url";
    public String value = "";

    /**
     * Gson can construct through this, so the field defaults above fill in keys absent from the
     * JSON.
     */
    public DrawerItem() {}

    public DrawerItem(String title, String icon, String action, String value) {
      this.title = title;
      this.icon = icon;
      this.action = action;
      this.value = value;
    }
  }
}
