/*
 * J13 update install, through the update channel and the file provider that serves the APK.
 */
package com.synelor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class UpdateChannelTest extends ChannelTest {
    @Test
    public void downloadedApkIsHandedToTheInstaller() throws Exception {
        line("copy README.md $DATA/cache/updates/app.apk");
        // Install hands the APK in cache/updates to the package installer through the update
        // provider.
        ok("update", "install", "path", host.data() + "/cache/updates/app.apk");
        Intent view = host.activities.get(host.activities.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URI is built from the provider's authority, the root name "updates" and the file
        // name.
        assertEquals("content://com.synelor.app.updates/updates/app.apk", view.getData().toString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The flags are exactly the read grant plus a new task, since the installer is started
        // from the app context.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
        try (InputStream in = host.app.getContentResolver().openInputStream(view.getData())) {
            // Reading through the provider returns the bytes that were copied in.
            assertArrayEquals(Files.readAllBytes(Paths.get("README.md")), in.readAllBytes());
        }
    }

    @Test
    public void onlyAnApkInTheUpdatesFolderIsInstalled() {
        line("copy README.md $DATA/cache/updates/notes.txt");
        line("copy README.md $DATA/cache/updates/old/app.apk");
        line("copy README.md $DATA/cache/app.apk");
        // Each path is refused: a file that is not an APK, an APK in a subfolder, one outside
        // updates, and one that does not exist.
        for (String path : new String[] {"updates/notes.txt", "updates/old/app.apk", "app.apk", "updates/none.apk"}) {
            assertError("invalid_path", call("update", "install", "path", host.data() + "/cache/" + path));
        }
    }

    @Test
    public void installStateAndSettingsAnswer() {
        // Under the host, the installed version code is 1.
        assertEquals(1, ok("update", "installedCode"));
        // canInstall follows PackageManager's canRequestPackageInstalls, which the shadow
        // switches.
        assertEquals(false, ok("update", "canInstall"));
        shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, ok("update", "canInstall"));
        ok("update", "openInstallSettings");
        // The install settings screen is opened for this app's package URI.
        assertEquals("package:com.synelor.app", host.activities.get(host.activities.size() - 1).getDataString());
    }
}
