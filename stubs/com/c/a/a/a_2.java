// Stand-in for the antivirus cloud-scan SDK's client (com.c.a.a.a_2): a local replacement for its
// cloud that scores each APK by its MD5 against the signature list shipped next to it
// (/com/c/a/signatures.txt) and checks signing certificates against /com/c/a/legit.txt.
package com.c.a.a;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.antivirus.sdk.bean.AppScanResult;
import com.antivirus.sdk.bean.LegitState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers scans from two tab-separated resources, each read once and cached statically:
 * signatures.txt maps a lowercased MD5 to a score and an optional virus name and category, and
 * legit.txt maps a package to the expected SHA-256 of its signing certificate. populatePkgInfo
 * hashes the APK to build the input for the scans, and cacheCheck and cloudScan differ only in the
 * score given to an unlisted MD5. A package listed in legit.txt is REPACKAGED unless one of its
 * certificates matches, including when the package cannot be found. A resource that is missing or
 * unreadable yields null and is read again on the next call.
 */
public class a_2 {
    private static Map<String, String[]> signatures;
    private static Map<String, String[]> legitCerts;
    private final Context context;

    private a_2(a_3 builder) {
        this.context = builder.context;
    }

    /** Builder; region, timeouts, token, device id and verbosity only matter to the cloud service. */
    public static class a_3 {
        private Context context;

        public a_3 setContext(Context context) {
            this.context = context;
            return this;
        }

        public a_3 setRegion(com.c.a.b.g region) {
            return this;
        }

        public a_3 setConnectionTimeout(int millis) {
            return this;
        }

        public a_3 setSocketTimeout(int millis) {
            return this;
        }

        public a_3 setToken(String token) {
            return this;
        }

        public a_3 setDeviceId(String deviceId) {
            return this;
        }

        public a_3 setVerbose(int verbose) {
            return this;
        }

        public a_2 build() {
            return new a_2(this);
        }
    }

    /** Reads an installed package and the MD5 of its APK; throws when either is missing. */
    public com.c.a.b.f populatePkgInfo(String packageName, String apkPath)
            throws PackageManager.NameNotFoundException, IOException {
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
        String path = apkPath != null ? apkPath : info.applicationInfo.publicSourceDir;
        if (path == null) {
            throw new FileNotFoundException("no apk for " + packageName);
        }
        InputStream in = new FileInputStream(new File(path));
        try {
            return new com.c.a.b.f(packageName, path, hex(digest("MD5", in)));
        } finally {
            in.close();
        }
    }

    /** Local verdicts; an MD5 not in the list scores -1 (unknown). */
    public f cacheCheck(List<com.c.a.b.f> packages) {
        return scan(packages, -1);
    }

    /** Final verdicts; an MD5 not in the list is clean (0). Fails when the list cannot be read. */
    public f cloudScan(List<com.c.a.b.f> packages) {
        return scan(packages, 0);
    }

    /** Flags an app whose signing certificate differs from the one listed for its package. */
    public c_2 LegitScan(List<com.c.a.b.f> packages) {
        List<com.c.a.b.c_2> results = new ArrayList<com.c.a.b.c_2>();
        for (com.c.a.b.f pkg : packages) {
            results.add(new com.c.a.b.c_2(legitState(pkg.packageName)));
        }
        return new c_2(results);
    }

    private f scan(List<com.c.a.b.f> packages, int unlistedScore) {
        Map<String, String[]> list = load("/com/c/a/signatures.txt", false);
        List<AppScanResult> results = new ArrayList<AppScanResult>();
        for (com.c.a.b.f pkg : packages) {
            String[] entry = list == null ? null : list.get(pkg.md5);
            int score = entry != null ? Integer.parseInt(entry[1].trim()) : unlistedScore;
            results.add(new AppScanResult(pkg.packageName, pkg.apkPath, pkg.md5, score,
                    entry != null && entry.length > 2 ? entry[2] : "",
                    entry != null && entry.length > 3 ? entry[3] : "",
                    legitState(pkg.packageName)));
        }
        return new f(results, list != null);
    }

    private LegitState legitState(String packageName) {
        Map<String, String[]> list = load("/com/c/a/legit.txt", true);
        String[] entry = list == null ? null : list.get(packageName);
        if (entry == null || entry.length < 2) {
            return LegitState.GOOD;
        }
        String expected = entry[1].trim().toLowerCase(Locale.US);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
            List<Signature> certs = new ArrayList<Signature>();
            if (info.signingInfo != null && info.signingInfo.getApkContentsSigners() != null) {
                for (Signature s : info.signingInfo.getApkContentsSigners()) {
                    certs.add(s);
                }
            }
            if (info.signatures != null) {
                for (Signature s : info.signatures) {
                    certs.add(s);
                }
            }
            for (Signature cert : certs) {
                if (expected.equals(hex(MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())))) {
                    return LegitState.GOOD;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // no certificate to compare
        }
        return LegitState.REPACKAGED;
    }

    /** Tab-separated lines keyed by their first column; '#' lines are comments. Null if unreadable. */
    private static synchronized Map<String, String[]> load(String resource, boolean legit) {
        Map<String, String[]> cached = legit ? legitCerts : signatures;
        if (cached != null) {
            return cached;
        }
        InputStream in = a_2.class.getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        Map<String, String[]> map = new HashMap<String, String[]>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] cols = line.split("\t");
                    if (!line.startsWith("#") && cols.length >= 2) {
                        map.put(legit ? cols[0].trim() : cols[0].trim().toLowerCase(Locale.US), cols);
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            return null;
        }
        if (legit) {
            legitCerts = map;
        } else {
            signatures = map;
        }
        return map;
    }

    private static byte[] digest(String algorithm, InputStream in) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
