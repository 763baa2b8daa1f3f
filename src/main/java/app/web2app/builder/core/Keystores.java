/*
 * Signing keys: creates a new keystore with one RSA key and a self-signed certificate (built with
 * BouncyCastle), loads JKS and PKCS12 keystores, picks the signing key and chain for BuildEngine,
 * and formats certificate fingerprints and descriptions for the window.
 */
package app.web2app.builder.core;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public final class Keystores {

    private Keystores() { }

    /** An opened keystore: its file, its key aliases in order, and the store itself for signer. */
    public static final class Loaded {
        public File file;
        public List<String> aliases = new ArrayList<>();
        KeyStore store;
    }

    /** The key and certificate chain a build signs with. */
    public static final class Signer {
        public String alias;
        public PrivateKey key;
        public List<X509Certificate> chain = new ArrayList<>();

        /** The signing certificate, first of the chain. */
        public X509Certificate cert() { return chain.get(0); }
    }

    /**
     * Writes a new PKCS12 keystore holding one RSA 2048 key with a self-signed SHA256withRSA
     * certificate valid for the given years, named from the non-empty fields.
     */
    public static void create(File out, char[] password, String alias, int years, String cn, String ou,
                              String o, String l, String st, String c) throws Exception {
        if (password == null || password.length < 6)
            throw new IllegalArgumentException("The password needs at least 6 characters.");
        if (alias == null || alias.trim().isEmpty()) throw new IllegalArgumentException("Enter a key alias.");
        if (out.exists()) throw new IllegalArgumentException("This file already exists: " + out);
        X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
        String[] values = {cn, ou, o, l, st, c};
        org.bouncycastle.asn1.ASN1ObjectIdentifier[] ids = {BCStyle.CN, BCStyle.OU, BCStyle.O, BCStyle.L, BCStyle.ST, BCStyle.C};
        boolean any = false;
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && !values[i].trim().isEmpty()) { name.addRDN(ids[i], values[i].trim()); any = true; }
        }
        if (!any) name.addRDN(BCStyle.CN, alias.trim());

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, new SecureRandom());
        KeyPair kp = gen.generateKeyPair();
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -1);
        Calendar to = Calendar.getInstance();
        to.add(Calendar.YEAR, Math.max(1, years));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name.build(), new BigInteger(64, new SecureRandom()), from.getTime(), to.getTime(), name.build(),
                kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry(alias.trim(), kp.getPrivate(), password, new Certificate[]{cert});
        File dir = out.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create folder: " + dir);
        try (OutputStream os = new FileOutputStream(out)) { ks.store(os, password); }
    }

    /** Opens a JKS or PKCS12 keystore; a missing file or wrong password gives a clear message. */
    public static Loaded load(File f, char[] storePassword) throws Exception {
        if (!f.isFile()) throw new IOException("Keystore file not found: " + f);
        Exception last = null;
        for (String type : new String[]{"PKCS12", "JKS"}) {
            KeyStore ks = KeyStore.getInstance(type);
            try (InputStream in = new FileInputStream(f)) {
                ks.load(in, storePassword);
            } catch (Exception e) {
                last = e;
                continue;
            }
            Loaded l = new Loaded();
            l.file = f;
            l.store = ks;
            for (String a : Collections.list(ks.aliases())) if (ks.isKeyEntry(a)) l.aliases.add(a);
            if (l.aliases.isEmpty()) throw new IOException("The keystore holds no signing key: " + f.getName());
            return l;
        }
        throw new IOException(last != null && last.getCause() instanceof UnrecoverableKeyException
                || String.valueOf(last == null ? "" : last.getMessage()).contains("password")
                ? "Wrong keystore password." : "Cannot open keystore (wrong password or not a keystore): " + f.getName());
    }

    /** The signing key for an alias (the first key when alias is null) and its certificate chain. */
    public static Signer signer(Loaded l, String alias, char[] keyPassword) throws Exception {
        String a = alias == null ? l.aliases.get(0) : alias;
        if (!l.store.isKeyEntry(a)) throw new IllegalArgumentException("No key with the alias '" + a + "' in the keystore.");
        PrivateKey key;
        try {
            key = (PrivateKey) l.store.getKey(a, keyPassword);
        } catch (UnrecoverableKeyException e) {
            throw new IllegalArgumentException("Wrong key password for '" + a + "'.");
        }
        Signer s = new Signer();
        s.alias = a;
        s.key = key;
        for (Certificate c : l.store.getCertificateChain(a)) s.chain.add((X509Certificate) c);
        return s;
    }

    /** Upper-case hex bytes joined by ':', e.g. for "SHA-1" or "SHA-256". */
    public static String fingerprint(X509Certificate cert, String algorithm) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(cert.getEncoded())) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /** Owner, validity dates and SHA-1/SHA-256 fingerprints, one per line. */
    public static String describe(X509Certificate cert) throws Exception {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return "Owner: " + cert.getSubjectX500Principal().getName() + "\n"
                + "Valid: " + df.format(cert.getNotBefore()) + " to " + df.format(cert.getNotAfter()) + "\n"
                + "SHA-1: " + fingerprint(cert, "SHA-1") + "\n"
                + "SHA-256: " + fingerprint(cert, "SHA-256");
    }
}
