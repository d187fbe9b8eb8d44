package com.taltefen.app;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The host's part that Robolectric lacks (robolectric.properties): reading an archive's signing certificates, which
 * its own StrictJarFile and APK-signature readers can't do without Android's natives. The JAR signature is
 * verified by java.util.jar, every entry read to its end, as the installer does.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
            info.signatures = signatures(path);
        }
        return info;
    }

    /** The certificates that sign the archive, or null where it is unsigned or an entry fails its signature. */
    static Signature[] signatures(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] certificates = null;
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(new byte[8192]) >= 0) {
                        // reading to the end verifies the entry against the signature
                    }
                }
                if (entry.getName().equals("AndroidManifest.xml")) {
                    certificates = entry.getCertificates();
                }
            }
            Signature[] signatures = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++) {
                signatures[i] = new Signature(certificates[i].getEncoded());
            }
            return signatures;
        } catch (Exception e) {
            return null;
        }
    }
}
