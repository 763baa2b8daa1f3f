/*
 * Rewrites a template APK's compiled manifest and resource table as aapt2 protobuf messages, then
 * serializes them back to bytes. Manifest patching goes from the root manifest element into
 * application and then into the MainActivity. At each level it rebuilds the child list so that
 * nodes can be dropped, edited or expanded. A last recursive pass replaces the template package
 * string in every attribute. Table holds one mutable ResourceTable builder and the index of its
 * app package. Its setters find an entry by type and name and write a rebuilt entry back into that
 * package slot, so edits build up until toBytes.
 */
package app.web2app.builder.core;

import com.android.aapt.ConfigurationOuterClass;
import com.android.aapt.Resources;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed patching of the two protobuf blobs inside the template APK.
 *
 * The schemas ship with the aapt protos (com.android.aapt.Resources), so every
 * edit is edit-the-message-then-reserialize:
 *   - AndroidManifest.xml is a serialized aapt2 XmlNode tree.
 *   - resources.arsc is a serialized aapt2 ResourceTable.
 */
final class ProtoPatch {

    /**
     * Only static helpers and nested types are used; the class is never instantiated.
     */
    private ProtoPatch() {}

    /**
     * Namespace URI that isAndroid and dump compare against to recognize android: attributes.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    // ====================== Manifest ======================

    static final class ManifestOptions {
        /**
         * Read by patchManifest and its helpers without null checks on removePermissions,
         * deepLinkPlaceholderHost or templatePackage, so callers set those whenever the template
         * has matching nodes.
         */
        String packageName;        // e.g. com.example.shop
        int versionCode;
        String versionName;
        String admobAppId;         // null/empty when ads disabled
        boolean cleartext;
        /**
         * Compared with the android:name of top-level uses-permission elements; each match removes
         * the whole element.
         */
        Set<String> removePermissions;
        boolean deepLinking;       // false drops all site intent-filters
        /**
         * Consulted only when deepLinking is true; an empty list removes the deep-link filter
         * exactly as deepLinking false does.
         */
        List<String> deepLinkHosts = new ArrayList<>(); // allowed hosts
        String deepLinkPlaceholderHost; // <data android:host> in the template
        /**
         * Replaced as a plain substring in every attribute value of the whole manifest, after the
         * package and version edits.
         */
        String templatePackage;    // com.example.webview, rewritten everywhere
    }

    /**
     * Throws IllegalStateException unless the root node is a manifest element; a malformed byte
     * array fails earlier inside protobuf parsing.
     */
    static byte[] patchManifest(byte[] in, ManifestOptions o) throws Exception {
        Resources.XmlNode root = Resources.XmlNode.parseFrom(in);
        if (!root.hasElement() || !root.getElement().getName().equals("manifest")) {
            throw new IllegalStateException("Template manifest is not valid");
        }
        Resources.XmlElement man = root.getElement();
        Resources.XmlElement.Builder mb = man.toBuilder();
        // Attributes are replaced by index in the builder, so their count and order stay the same.
        // The package attribute has no namespace, while the version attributes are in the android
        // namespace.
        for (int i = 0; i < mb.getAttributeCount(); i++) {
            Resources.XmlAttribute a = mb.getAttribute(i);
            if (a.getNamespaceUri().isEmpty() && a.getName().equals("package")) {
                mb.setAttribute(i, withString(a, o.packageName));
            } else if (isAndroid(a, "versionCode")) {
                // Both the text value and the compiled int primitive are set so the two forms
                // agree; for example versionCode 12 becomes value "12" plus intDecimalValue 12.
                mb.setAttribute(i, a.toBuilder()
                        .setValue(String.valueOf(o.versionCode))
                        .setCompiledItem(Resources.Item.newBuilder().setPrim(
                                Resources.Primitive.newBuilder().setIntDecimalValue(o.versionCode)))
                        .build());
            } else if (isAndroid(a, "versionName")) {
                mb.setAttribute(i, withString(a, o.versionName));
            }
        }
        // Children are copied into a fresh list that then replaces the builder's list; this is how
        // nodes are dropped or swapped. Non-element nodes such as text pass through untouched.
        List<Resources.XmlNode> kids = new ArrayList<>();
        for (Resources.XmlNode child : mb.getChildList()) {
            if (!child.hasElement()) { kids.add(child); continue; }
            Resources.XmlElement e = child.getElement();
            if (e.getName().equals("uses-permission")
                    && o.removePermissions.contains(androidAttr(e, "name"))) {
                continue; // drop the whole permission node
            }
            if (e.getName().equals("application")) {
                kids.add(child.toBuilder().setElement(patchApplication(e, o)).build());
                continue;
            }
            kids.add(child);
        }
        mb.clearChild().addAllChild(kids);
        Resources.XmlNode patched = root.toBuilder().setElement(mb).build();
        // Rewrite the template package for the user's package.
        patched = replaceEverywhere(patched, o.templatePackage, o.packageName);
        return patched.toByteArray();
    }

    /**
     * Changes usesCleartextTraffic only if the attribute already exists, writing both the text
     * "true"/"false" and a boolean primitive; no attribute is added.
     */
    private static Resources.XmlElement patchApplication(Resources.XmlElement app, ManifestOptions o) {
        Resources.XmlElement.Builder ab = app.toBuilder();
        for (int i = 0; i < ab.getAttributeCount(); i++) {
            Resources.XmlAttribute a = ab.getAttribute(i);
            if (isAndroid(a, "usesCleartextTraffic")) {
                ab.setAttribute(i, a.toBuilder().setValue(String.valueOf(o.cleartext))
                        .setCompiledItem(Resources.Item.newBuilder().setPrim(
                                Resources.Primitive.newBuilder().setBooleanValue(o.cleartext)))
                        .build());
            }
        }
        // Ads count as enabled only for a non-null, non-empty app id.
        boolean admob = o.admobAppId != null && !o.admobAppId.isEmpty();
        List<Resources.XmlNode> kids = new ArrayList<>();
        for (Resources.XmlNode child : ab.getChildList()) {
            if (!child.hasElement()) { kids.add(child); continue; }
            Resources.XmlElement e = child.getElement();
            String name = androidAttr(e, "name");
            // The two ads meta-data entries are handled in opposite ways. With an id,
            // APPLICATION_ID gets that id as its value and INTEGRATION_MANAGER is removed. Without
            // one, APPLICATION_ID is removed and INTEGRATION_MANAGER is kept.
            if (e.getName().equals("meta-data")
                    && "com.google.android.gms.ads.APPLICATION_ID".equals(name)) {
                if (!admob) continue; // drop the ads app id when ads are disabled
                kids.add(child.toBuilder()
                        .setElement(setAndroidString(e, "value", o.admobAppId)).build());
                continue;
            }
            if (e.getName().equals("meta-data")
                    && "com.google.android.gms.ads.INTEGRATION_MANAGER".equals(name)) {
                if (admob) continue; // dropped when ads are enabled
                kids.add(child);
                continue;
            }
            // Matches on the android:name suffix, so an activity class called MainActivity in any
            // package qualifies; name is null for elements without android:name.
            if (e.getName().equals("activity") && name != null && name.endsWith(".MainActivity")) {
                kids.add(child.toBuilder().setElement(patchMainActivity(e, o)).build());
                continue;
            }
            kids.add(child);
        }
        ab.clearChild().addAllChild(kids);
        return ab.build();
    }

    /**
     * Only intent-filters that isDeepLinkFilter recognizes are touched; every other child,
     * including other filters, keeps its place.
     */
    private static Resources.XmlElement patchMainActivity(Resources.XmlElement act, ManifestOptions o) {
        Resources.XmlElement.Builder b = act.toBuilder();
        List<Resources.XmlNode> kids = new ArrayList<>();
        for (Resources.XmlNode child : b.getChildList()) {
            if (child.hasElement() && child.getElement().getName().equals("intent-filter")
                    && isDeepLinkFilter(child.getElement(), o)) {
                // Example: if deepLinkHosts is ["a", "b"], the single placeholder data element
                // becomes two data elements, identical except for android:host "a" and "b", in
                // list order.
                if (o.deepLinking && !o.deepLinkHosts.isEmpty()) {
                    // Expand the placeholder host into one <data> per allowed host.
                    Resources.XmlElement f = child.getElement();
                    Resources.XmlElement.Builder fb = f.toBuilder();
                    List<Resources.XmlNode> fk = new ArrayList<>();
                    for (Resources.XmlNode c : fb.getChildList()) {
                        // Other data elements in the filter, such as scheme or path, are kept
                        // once; only the placeholder one is multiplied. Duplicate hosts in the
                        // list give duplicate data elements.
                        if (c.hasElement() && c.getElement().getName().equals("data")
                                && o.deepLinkPlaceholderHost.equals(androidAttr(c.getElement(), "host"))) {
                            for (String h : o.deepLinkHosts) {
                                fk.add(c.toBuilder().setElement(
                                        setAndroidString(c.getElement(), "host", h)).build());
                            }
                        } else {
                            fk.add(c);
                        }
                    }
                    fb.clearChild().addAllChild(fk);
                    kids.add(child.toBuilder().setElement(fb).build());
                }
                // else: drop the deep-link filter.
                continue;
            }
            kids.add(child);
        }
        b.clearChild().addAllChild(kids);
        return b.build();
    }

    /**
     * True when any direct data child has android:host equal to the placeholder; the placeholder
     * must be non-null because equals is called on it.
     */
    private static boolean isDeepLinkFilter(Resources.XmlElement filter, ManifestOptions o) {
        for (Resources.XmlNode c : filter.getChildList()) {
            if (c.hasElement() && c.getElement().getName().equals("data")
                    && o.deepLinkPlaceholderHost.equals(androidAttr(c.getElement(), "host")))
                return true;
        }
        return false;
    }

    /**
     * Needs the exact android namespace URI, so unprefixed attributes such as package never match.
     */
    private static boolean isAndroid(Resources.XmlAttribute a, String name) {
        return a.getNamespaceUri().equals(ANDROID_NS) && a.getName().equals(name);
    }

    /**
     * Returns the text value of the first matching attribute, or null if there is none; the
     * compiled item is not consulted.
     */
    static String androidAttr(Resources.XmlElement e, String name) {
        for (Resources.XmlAttribute a : e.getAttributeList()) {
            if (isAndroid(a, name)) return a.getValue();
        }
        return null;
    }

    /**
     * Always sets the text value. The compiled item is replaced only when it holds a Str or
     * RawStr; other compiled kinds are left as they were.
     */
    private static Resources.XmlAttribute withString(Resources.XmlAttribute a, String value) {
        Resources.XmlAttribute.Builder b = a.toBuilder().setValue(value);
        if (a.hasCompiledItem()) {
            if (a.getCompiledItem().hasStr()) {
                b.setCompiledItem(Resources.Item.newBuilder()
                        .setStr(Resources.String.newBuilder().setValue(value)));
            } else if (a.getCompiledItem().hasRawStr()) {
                b.setCompiledItem(Resources.Item.newBuilder()
                        .setRawStr(Resources.RawString.newBuilder().setValue(value)));
            }
        }
        return b.build();
    }

    /**
     * Rewrites every android attribute with that name, not just the first; if there is none, the
     * element comes back unchanged.
     */
    private static Resources.XmlElement setAndroidString(Resources.XmlElement e, String attr, String value) {
        Resources.XmlElement.Builder b = e.toBuilder();
        for (int i = 0; i < b.getAttributeCount(); i++) {
            if (isAndroid(b.getAttribute(i), attr)) {
                b.setAttribute(i, withString(b.getAttribute(i), value));
            }
        }
        return b.build();
    }

    /**
     * Depth-first rebuild. Non-element nodes are returned as they are. Each attribute whose text
     * contains from has every occurrence replaced through withString, so its compiled string is
     * updated as well.
     */
    private static Resources.XmlNode replaceEverywhere(Resources.XmlNode n, String from, String to) {
        if (!n.hasElement()) return n;
        Resources.XmlElement.Builder b = n.getElement().toBuilder();
        for (int i = 0; i < b.getAttributeCount(); i++) {
            Resources.XmlAttribute a = b.getAttribute(i);
            if (a.getValue().contains(from)) {
                b.setAttribute(i, withString(a, a.getValue().replace(from, to)));
            }
        }
        List<Resources.XmlNode> kids = new ArrayList<>();
        for (Resources.XmlNode c : b.getChildList()) kids.add(replaceEverywhere(c, from, to));
        b.clearChild().addAllChild(kids);
        return n.toBuilder().setElement(b).build();
    }

    /**
     * Debug rendering with one line per element, indented two spaces per depth. Only
     * android-namespace attributes get the android: prefix. Text nodes and closing tags are
     * omitted, and values are printed unescaped.
     */
    static String dumpManifest(byte[] in) throws Exception {
        StringBuilder sb = new StringBuilder();
        dump(Resources.XmlNode.parseFrom(in), sb, 0);
        return sb.toString();
    }

    private static void dump(Resources.XmlNode n, StringBuilder sb, int depth) {
        if (!n.hasElement()) return;
        Resources.XmlElement e = n.getElement();
        sb.append("  ".repeat(depth)).append('<').append(e.getName());
        for (Resources.XmlAttribute a : e.getAttributeList()) {
            sb.append(' ')
                    .append(a.getNamespaceUri().equals(ANDROID_NS) ? "android:" : "")
                    .append(a.getName()).append("=\"").append(a.getValue()).append('"');
        }
        sb.append(">\n");
        for (Resources.XmlNode c : e.getChildList()) dump(c, sb, depth + 1);
    }

    // ====================== Resource table ======================

    /**
     * A file-backed config value of a resource entry: its indices in the table,
     * the file path it points to and the density of its configuration.
     */
    static final class FileRes {
        /**
         * Positions within the app package, so they stay valid only while type and entry lists
         * keep their order; Table replaces entries in place and never adds, removes or reorders
         * them.
         */
        final int typeIdx, entryIdx, configIdx;
        final String path;
        final int density; // ResTable_config.density (0 means default/all)
        FileRes(int typeIdx, int entryIdx, int configIdx, String path, int density) {
            this.typeIdx = typeIdx; this.entryIdx = entryIdx; this.configIdx = configIdx;
            this.path = path; this.density = density;
        }
    }

    static final class Table {
        private final Resources.ResourceTable.Builder table;
        private final int pkgIdx;

        /**
         * Selects the package whose id is 127 (0x7f, the id aapt2 gives the app's own package). If
         * several share that id, the last one wins because the loop keeps overwriting idx.
         */
        Table(byte[] in) throws Exception {
            table = Resources.ResourceTable.parseFrom(in).toBuilder();
            int idx = -1;
            for (int i = 0; i < table.getPackageCount(); i++) {
                if (table.getPackage(i).getPackageId().getId() == 127) idx = i;
            }
            if (idx < 0) throw new IllegalStateException("Template resource table has no app package");
            pkgIdx = idx;
        }

        String packageName() { return table.getPackage(pkgIdx).getPackageName(); }
        /**
         * Renames only the package record; entries and their values are left as they are.
         */
        void setPackageName(String name) {
            table.setPackage(pkgIdx, table.getPackage(pkgIdx).toBuilder()
                    .setPackageName(name));
        }

        /**
         * Returns {typeIdx, entryIdx} for the first type and first entry with the given names, or
         * null if either is missing.
         */
        private int[] find(String type, String name) {
            Resources.Package pkg = table.getPackage(pkgIdx);
            for (int t = 0; t < pkg.getTypeCount(); t++) {
                if (!pkg.getType(t).getName().equals(type)) continue;
                for (int e = 0; e < pkg.getType(t).getEntryCount(); e++) {
                    if (pkg.getType(t).getEntry(e).getName().equals(name)) {
                        return new int[]{t, e};
                    }
                }
            }
            return null;
        }

        /**
         * Messages read from the builder cannot be edited, so the new entry has to go back through
         * a rebuilt type and package into the table builder; without this step the edit would not
         * reach toBytes.
         */
        private void putEntry(int t, int e, Resources.Entry entry) {
            Resources.Package.Builder pb = table.getPackage(pkgIdx).toBuilder();
            pb.setType(t, pb.getType(t).toBuilder().setEntry(e, entry));
            table.setPackage(pkgIdx, pb);
        }

        /**
         * Writes the same string into every config value of the entry, such as each locale or
         * qualifier, replacing whatever item was there. Returns false if no string entry has that
         * name.
         */
        boolean setString(String name, String value) {
            int[] at = find("string", name);
            if (at == null) return false;
            Resources.Entry.Builder eb =
                    table.getPackage(pkgIdx).getType(at[0]).getEntry(at[1]).toBuilder();
            for (int c = 0; c < eb.getConfigValueCount(); c++) {
                Resources.ConfigValue cv = eb.getConfigValue(c);
                eb.setConfigValue(c, cv.toBuilder().setValue(cv.getValue().toBuilder()
                        .setItem(Resources.Item.newBuilder().setStr(
                                Resources.String.newBuilder().setValue(value)))));
            }
            putEntry(at[0], at[1], eb.build());
            return true;
        }

        /**
         * argb is packed as 0xAARRGGBB, for example 0xFFFF0000 for opaque red. Every configuration
         * of the color, night variants included, gets the same value.
         */
        boolean setColor(String name, int argb) {
            int[] at = find("color", name);
            if (at == null) return false;
            Resources.Entry.Builder eb =
                    table.getPackage(pkgIdx).getType(at[0]).getEntry(at[1]).toBuilder();
            for (int c = 0; c < eb.getConfigValueCount(); c++) {
                Resources.ConfigValue cv = eb.getConfigValue(c);
                eb.setConfigValue(c, cv.toBuilder().setValue(cv.getValue().toBuilder()
                        .setItem(Resources.Item.newBuilder().setPrim(
                                Resources.Primitive.newBuilder().setColorArgb8Value(argb)))));
            }
            putEntry(at[0], at[1], eb.build());
            return true;
        }

        /**
         * Collects only config values whose item is a file reference, so values of other kinds are
         * skipped. The list is empty when the entry is missing or has no files. configIdx is the
         * position in the entry's config value list, which setFilePath uses.
         */
        List<FileRes> files(String type, String name) {
            List<FileRes> out = new ArrayList<>();
            int[] at = find(type, name);
            if (at == null) return out;
            Resources.Entry entry = table.getPackage(pkgIdx).getType(at[0]).getEntry(at[1]);
            for (int c = 0; c < entry.getConfigValueCount(); c++) {
                Resources.ConfigValue cv = entry.getConfigValue(c);
                if (!cv.getValue().hasItem() || !cv.getValue().getItem().hasFile()) continue;
                ConfigurationOuterClass.Configuration cfg = cv.getConfig();
                out.add(new FileRes(at[0], at[1], c,
                        cv.getValue().getItem().getFile().getPath(), cfg.getDensity()));
            }
            return out;
        }

        /**
         * Keeps the file reference's other fields and replaces only its path. f must come from
         * files on this same Table, since its indices are not checked again.
         */
        void setFilePath(FileRes f, String newPath) {
            Resources.Entry.Builder eb =
                    table.getPackage(pkgIdx).getType(f.typeIdx).getEntry(f.entryIdx).toBuilder();
            Resources.ConfigValue cv = eb.getConfigValue(f.configIdx);
            Resources.Item item = cv.getValue().getItem();
            eb.setConfigValue(f.configIdx, cv.toBuilder().setValue(cv.getValue().toBuilder()
                    .setItem(item.toBuilder().setFile(
                            item.getFile().toBuilder().setPath(newPath)))));
            putEntry(f.typeIdx, f.entryIdx, eb.build());
        }

        /**
         * Reads only the first config value of each name and skips names with no string entry; the
         * LinkedHashMap keeps the argument order.
         */
        Map<String, String> strings(String... names) {
            Map<String, String> out = new LinkedHashMap<>();
            for (String n : names) {
                int[] at = find("string", n);
                if (at == null) continue;
                Resources.Entry e = table.getPackage(pkgIdx).getType(at[0]).getEntry(at[1]);
                if (e.getConfigValueCount() > 0) {
                    out.put(n, e.getConfigValue(0).getValue().getItem().getStr().getValue());
                }
            }
            return out;
        }

        /**
         * Serializes the current state of the builder; it can be called again after further edits.
         */
        byte[] toBytes() { return table.build().toByteArray(); }
    }
}
