/*
 * Moves ProjectConfig to and from pretty-printed UTF-8 JSON files, and builds a fresh one from an
 * older XML project file. The only shared state is the static Gson instance, which every JSON
 * method uses. The importer works in stages: decode turns the raw bytes into text, the XML
 * declaration is dropped, and the document is parsed. collect then flattens every leaf element
 * into a tag-to-text map, and get, bool, num and hash translate those strings into fields. Along
 * the way it gathers notes for the user.
 */
package app.web2app.builder.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Reads/writes {@link ProjectConfig} as JSON. */
public final class ProjectIO {

  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  private ProjectIO() {}

  public static ProjectConfig load(File f) throws Exception {
    String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    ProjectConfig p = GSON.fromJson(json, ProjectConfig.class);
    // Gson returns null for empty or whitespace-only input, which is why this check exists.
    if (p == null) throw new IllegalArgumentException("Empty project file");
    if (p.drawerItems == null) p.drawerItems = new ArrayList<>();
    // Make any relative path stored in the project file resolve against the project file's own folder.
    File dir = f.getAbsoluteFile().getParentFile();
    p.iconPath = resolve(dir, p.iconPath);
    p.splashPath = resolve(dir, p.splashPath);
    p.errorPagePath = resolve(dir, p.errorPagePath);
    p.googleServicesJson = resolve(dir, p.googleServicesJson);
    p.pushIconPath = resolve(dir, p.pushIconPath);
    p.keystorePath = resolve(dir, p.keystorePath);
    p.localFolder = resolve(dir, p.localFolder);
    return p;
  }

  /** Keep absolute paths as-is; for relative ones, use the project's folder if that file exists there. */
  private static String resolve(File dir, String path) {
    // A null path becomes "". A blank path, or a null dir, comes back unchanged.
    if (path == null || path.trim().isEmpty() || dir == null) return path == null ? "" : path;
    File f = new File(path);
    if (f.isAbsolute()) return path;
    File rel = new File(dir, path);
    // Example: with dir /home/u/proj and path img/icon.png, the absolute path is returned if
    // /home/u/proj/img/icon.png exists. Otherwise "img/icon.png" is kept as written.
    return rel.exists() ? rel.getAbsolutePath() : path;
  }

  public static void save(ProjectConfig p, File f) throws Exception {
    // The JSON round trip gives a separate copy, so blanking passwords below never alters the
    // caller's object.
    ProjectConfig copy = GSON.fromJson(GSON.toJson(p), ProjectConfig.class);
    if (!copy.rememberPasswords) { copy.storePassword = ""; copy.keyPassword = ""; }
    Files.write(f.toPath(), GSON.toJson(copy).getBytes(StandardCharsets.UTF_8));
  }

  public static String toJson(Object o) {
    return GSON.toJson(o);
  }

  // =========================================================================
  // Import from an older .webapp project file (XML).
  //
  // Every leaf element in the whole document is collected and fields are
  // looked up by tag name, so the root tag does not matter. The raw bytes
  // are decoded (by byte-order mark or byte pattern) before parsing.
  // =========================================================================

  /** Result of an import: a populated project plus human-readable follow-ups. */
  public static final class Imported {
    public final ProjectConfig project;
    /** Things worth telling the user after import (files not found, fields to re-enter, etc). */
    public final List<String> notes = new ArrayList<>();

    /**
     * Package-private, so outside code only gets instances from importWebapp.
     */
    Imported(ProjectConfig p) { this.project = p; }
  }

  public static Imported importWebapp(File f) throws Exception {
    byte[] raw = Files.readAllBytes(f.toPath());
    String xml = decode(raw);
    // The text is already decoded, so drop the XML declaration (and its encoding attribute).
    int decl = xml.indexOf("?>");
    // decl + 2 skips the two characters of "?>". The strip happens only when the trimmed text
    // really begins with a declaration.
    if (xml.trim().startsWith("<?xml") && decl > 0) xml = xml.substring(decl + 2);
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // setFeature throws when the parser does not know this feature. The exception is ignored, and
    // parsing then goes ahead without it.
    try { dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (Exception ignored) {}
    Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    Map<String, String> v = new HashMap<>();
    collect(doc.getDocumentElement(), v);

    ProjectConfig p = new ProjectConfig();
    Imported out = new Imported(p);

    // --- App identity
    String type = get(v, "Type", "Web");
    // Example: "LocalHTML" lower-cases to contain "local", giving "local"; the default "Web" gives
    // "url".
    p.siteType = (type.toLowerCase().contains("local") || type.toLowerCase().contains("html")) ? "local" : "url";
    p.appTitle = get(v, "AppTitle", "");
    // The package name is stored in three blocks; rejoin them.
    String b1 = get(v, "PackageBlock1", "com"), b2 = get(v, "PackageBlock2", "example"), b3 = get(v, "PackageBlock3", "app");
    // Missing blocks give "com.example.app"; blocks "Com", "My", "App" give "com.my.app".
    p.packageName = (b1 + "." + b2 + "." + b3).toLowerCase();
    p.versionName = get(v, "VersionName", "1.0");
    p.versionCode = num(get(v, "VersionCode", "1"), 1);
    String o = get(v, "AppOrientation", "").toLowerCase();
    p.orientation = o.contains("portrait") ? "portrait" : (o.contains("landscape") ? "landscape" : "auto");
    p.aboutText = get(v, "AboutText", "");
    // Map lookups are case-sensitive, so this key has to match the lower-case tag exactly.
    p.shareText = get(v, "sharetext", p.shareText);
    p.exitText = get(v, "ExitText", p.exitText);

    // --- Content: URL or a local folder.
    // WebURL may lack a scheme; URLprotocol then supplies it.
    String proto = get(v, "URLprotocol", "HTTPS").toLowerCase();
    String web = get(v, "WebURL", "").trim();
    if (p.siteType.equals("url")) {
      if (web.startsWith("http://") || web.startsWith("https://")) {
        p.url = web;
      } else {
        p.url = (proto.startsWith("https") ? "https://" : "http://") + web;
      }
    } else {
      // Local site: WebURL holds the folder.
      p.localFolder = web;
    }

    // --- Behaviour toggles
    String cache = get(v, "CacheMode", "").toLowerCase();
    // "no" is tested first, so a value containing both "no" and "high" becomes "none".
    p.cacheMode = cache.contains("no") ? "none" : (cache.contains("high") ? "high" : "default");
    p.splashMs = num(get(v, "SplashDuration", "1500"), 1500);
    String icon = get(v, "AppIconImg", "");
    // The path is kept even when the file is missing on this machine; only a note is added.
    if (!icon.isEmpty()) { p.iconPath = icon; if (!new File(icon).isFile()) out.notes.add("Icon file not found on this PC: " + icon); }
    String splash = get(v, "SplashImg", "");
    // "default", in any case, means the old project used no custom splash image.
    if (!splash.isEmpty() && !splash.equalsIgnoreCase("default")) {
      p.splashPath = splash; p.splashCustom = true;
      if (!new File(splash).isFile()) out.notes.add("Splash image not found on this PC: " + splash);
    }
    // With the tag missing, the "Default" fallback leaves customErrorPage off.
    String err = get(v, "ErrorPage", "Default");
    if (!err.isEmpty() && !err.equalsIgnoreCase("default")) { p.customErrorPage = true; p.errorPagePath = err; }
    // A present but unrecognised value such as "on" gives false, not the current default; see
    // bool.
    p.zoom = bool(v, "gestureZoom", p.zoom);
    p.zoomButtons = bool(v, "ZoomControls", p.zoomButtons);
    p.scrollbars = bool(v, "scrollbars", p.scrollbars);
    p.textSelection = bool(v, "textselect", p.textSelection);
    p.saveFormData = bool(v, "formdata", p.saveFormData);
    p.fullScreen = bool(v, "fullscreen", p.fullScreen);
    p.jsApis = bool(v, "enableJsApi", p.jsApis);
    p.httpsOnly = bool(v, "httpsOnly", p.httpsOnly);
    p.externalUrls = bool(v, "extlinkcheck", p.externalUrls);
    p.confirmExit = bool(v, "confexitcheck", p.confirmExit);
    p.gpsPrompt = bool(v, "promptgps", p.gpsPrompt);
    p.noScreenshot = bool(v, "DisallowScreenshot", p.noScreenshot);
    p.fileAccess = bool(v, "AllowFileAccess", p.fileAccess);
    p.crossOrigin = bool(v, "AllowCrossOrigin", p.crossOrigin);
    p.toolbar = bool(v, "AppToolBar", p.toolbar);
    p.liveTitle = bool(v, "LiveToolBarTitle", p.liveTitle);
    p.homeButton = bool(v, "ShowHomeButton", p.homeButton);
    p.pullToRefresh = bool(v, "PullToRefresh", p.pullToRefresh);
    p.uaDesktop = bool(v, "desktopMode", p.uaDesktop);
    // The old UA-hiding options are not carried over; the user is told instead.
    boolean oldHideMobile = bool(v, "hideMobileCheck", false);
    boolean oldHideWv = bool(v, "hideWebViewCheck", false);
    if (oldHideMobile || oldHideWv) {
      out.notes.add("The old project had 'Hide WebView UA' / 'Hide Android-Mobile UA' switched on. They were left OFF here: hiding the real browser identity can hurt AdSense inside the app. Tick them again only if your site needs it.");
    }

    // --- Permissions
    p.permCamera = bool(v, "CAMERA", false);
    p.permMic = bool(v, "RECORD_AUDIO", false);
    // Either permission of a pair switches the single combined flag on.
    p.permLocation = bool(v, "ACCESS_FINE_LOCATION", false) || bool(v, "ACCESS_COARSE_LOCATION", false);
    p.permStorage = bool(v, "READ_EXTERNAL_STORAGE", false) || bool(v, "WRITE_EXTERNAL_STORAGE", false);
    p.permVibrate = bool(v, "VIBRATE", false);

    // --- Ads. Only banner/interstitial unit IDs are imported; the AdMob App ID
    // has to be entered again afterwards.
    p.admobBanner = get(v, "AdMob_Banner_ID", "");
    p.admobInterstitial = get(v, "AdMob_Interstitial_ID", "");
    // Example: "0" becomes 1 through max, and "abc" falls back to 5.
    p.admobInterstitialEvery = Math.max(1, num(get(v, "AdMob_Interstitial_Interval", "5"), 5));
    p.admob = !p.admobBanner.isEmpty() || !p.admobInterstitial.isEmpty();
    if (p.admob) out.notes.add("AdMob IDs were found. Please also enter the AdMob App ID (" + "ca-app-pub-...~...) before building.");

    // --- Push: enabled only when a google-services.json is given.
    String gjson = get(v, "GJsonFile", "");
    if (!gjson.isEmpty()) {
      p.push = true; p.googleServicesJson = gjson;
      if (!new File(gjson).isFile()) out.notes.add("google-services.json not found on this PC: " + gjson);
    }
    // Set true regardless of the old file.
    p.pushAsk = true;
    p.pushPreventOverlap = bool(v, "PreventOverlap", true);
    String pushIcon = get(v, "PushIcon", "");
    // Left empty when it equals the app icon string.
    if (!pushIcon.isEmpty() && !pushIcon.equals(icon)) p.pushIconPath = pushIcon;

    // --- Theme colours
    String c1 = get(v, "ColorPrimary", ""), c2 = get(v, "ColorPrimaryDark", ""), c3 = get(v, "ColorLight", "");
    // Example: "1565c0" becomes "#1565C0".
    if (!c1.isEmpty()) p.colorPrimary = hash(c1);
    if (!c2.isEmpty()) p.colorPrimaryDark = hash(c2);
    if (!c3.isEmpty()) p.colorAccent = hash(c3);

    String outDir = get(v, "OutputDir", "");
    // Copied only when that folder exists on this machine.
    if (!outDir.isEmpty() && new File(outDir).isDirectory()) p.outputDir = outDir;

    // --- Navigation drawer items are not imported; tell the user instead.
    String navXml = get(v, "NavXmlData", "");
    // Whitespace is stripped before comparing with the 13-character empty root. "<root> </root>"
    // therefore adds no note, while anything longer does.
    if (navXml.replaceAll("\\s", "").length() > "<root></root>".length()) {
      out.notes.add("The old project had navigation-drawer items. Please add them again in the Navigation Drawer section.");
    }

    // Inserted at index 0 so the summary comes before every note gathered above; the version-code
    // reminder is appended last.
    out.notes.add(0, "Imported: " + p.appTitle + " (" + p.packageName + "), version " + p.versionName + " / code " + p.versionCode + ".");
    out.notes.add("Remember: for an update the Version Code must be higher than the one already published (old project: " + p.versionCode + ").");
    return out;
  }

  /** Decode by byte-order mark (UTF-32, UTF-8, UTF-16), else guess UTF-32/UTF-16 from the zero-byte pattern, else UTF-8. */
  private static String decode(byte[] b) {
    // UTF-32 LE is tested before UTF-16 LE because their marks share the same first two bytes. The
    // length guards keep each index in range.
    if (b.length >= 4 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE && b[2] == 0x00 && b[3] == 0x00) // UTF-32 LE BOM
      return new String(b, 4, b.length - 4, Charset.forName("UTF-32LE"));
    if (b.length >= 4 && b[0] == 0x00 && b[1] == 0x00 && (b[2] & 0xff) == 0xFE && (b[3] & 0xff) == 0xFF) // UTF-32 BE BOM
      return new String(b, 4, b.length - 4, Charset.forName("UTF-32BE"));
    if (b.length >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF)       // UTF-8 BOM
      return new String(b, 3, b.length - 3, StandardCharsets.UTF_8);
    if (b.length >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE)                                 // UTF-16 LE BOM
      return new String(b, 2, b.length - 2, StandardCharsets.UTF_16LE);
    if (b.length >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF)                                 // UTF-16 BE BOM
      return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
    // No BOM: guess the encoding from where the zero bytes are.
    if (b.length >= 8 && b[1] == 0x00 && b[2] == 0x00 && b[3] == 0x00)
      return new String(b, Charset.forName("UTF-32LE"));
    if (b.length >= 8 && b[0] == 0x00 && b[1] == 0x00 && b[2] == 0x00)
      return new String(b, Charset.forName("UTF-32BE"));
    // The UTF-32 zero patterns are tested first because they also match these UTF-16 tests.
    if (b.length >= 4 && b[1] == 0x00 && b[3] == 0x00) return new String(b, StandardCharsets.UTF_16LE);
    if (b.length >= 4 && b[0] == 0x00 && b[2] == 0x00) return new String(b, StandardCharsets.UTF_16BE);
    // The String constructor replaces malformed UTF-8 sequences with the replacement character
    // instead of throwing.
    return new String(b, StandardCharsets.UTF_8);
  }

  /**
   * Recurses depth-first. Elements that contain child elements add nothing themselves, and
   * whitespace-only text between tags does not count as a child element.
   */
  private static void collect(Element e, Map<String, String> out) {
    NodeList kids = e.getChildNodes();
    boolean hasElement = false;
    for (int i = 0; i < kids.getLength(); i++) {
      Node n = kids.item(i);
      if (n instanceof Element) { hasElement = true; collect((Element) n, out); }
    }
    // Leaf node: its trimmed text is the field's value (a later tag with the same name overwrites an earlier one).
    if (!hasElement) out.put(e.getTagName(), e.getTextContent() == null ? "" : e.getTextContent().trim());
  }

  private static String get(Map<String, String> v, String key, String def) {
    String s = v.get(key);
    // An empty value counts as missing, so a blank tag yields the default.
    return (s == null || s.isEmpty()) ? def : s;
  }

  private static boolean bool(Map<String, String> v, String key, boolean def) {
    String s = v.get(key);
    if (s == null || s.isEmpty()) return def;
    // Example: "Yes" and "1" give true, while "on" or "2" give false.
    return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
  }

  private static int num(String s, int def) {
    // Trimming lets "12 " parse. "1.5" or any other unparsable text returns def.
    try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
  }

  /** Trims the colour, upper-cases it and makes sure it starts with '#'. */
  private static String hash(String c) {
    c = c.trim();
    return c.startsWith("#") ? c.toUpperCase() : "#" + c.toUpperCase();
  }
}
