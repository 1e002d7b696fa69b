/*
 * Tests for the helpers that read an extension package: the app install and uninstall list,
 * key-value config files, the boot animation and media folder lookup, and the APK scan. Each test
 * writes its input into a new temp folder from setUp, or into a zip made with UpdatePackages.zip,
 * and then checks what the helper picks out and what it ignores.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drametix.genericupdate.a12_to_a14.UpdatePackages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rules the combined package rests on: its app list, its config and where its files lie. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionRulesTest {
    /**
     * A new temp folder for each test, so files from one test never show up in another's listings.
     */
    private File mDir;

    @Before
    public void setUp() throws Exception {
        mDir = Files.createTempDirectory("extension").toFile();
    }

    private File write(String name, String text) throws Exception {
        File file = new File(mDir, name);
        // Parent folders are created, so names with paths such as "oem_app/media/logo.png" can be
        // written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void appConfigListsInstallsAndUninstalls() throws Exception {
        // "+" lines are installs and "-" lines are uninstalls. A bare "+" and the "*" line are
        // ignored, and the repeated "+A.apk" collapses, since the results are sets.
        String text = "+A.apk\n-com.example.gone\n+\n*B.apk\n+A.apk\n";
        AppConfigFileHelper.Config config = AppConfigFileHelper.getConfigFromFile(write("app-config.txt", text).getPath());
        assertEquals(Collections.singleton("A.apk"), config.getInstallFiles());
        assertEquals(Collections.singleton("com.example.gone"), config.getUninstallPackages());

        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("sub/app-config.txt", "+Sub.apk\n".getBytes(StandardCharsets.UTF_8));
        entries.put("app-config.txt", text.getBytes(StandardCharsets.UTF_8));
        File zip = new File(mDir, "ext.zip");
        UpdatePackages.zip(zip, entries);
        // Only the app-config.txt at the zip's root is read; the one in sub/ is ignored, and
        // without a root file the result is null.
        assertEquals(Collections.singleton("A.apk"), AppConfigFileHelper.getConfigFromZip(zip.getPath()).getInstallFiles());
        entries.remove("app-config.txt");
        UpdatePackages.zip(zip, entries);
        assertNull(AppConfigFileHelper.getConfigFromZip(zip.getPath()));
    }

    @Test
    public void oemConfigReadsKeyValueLines() throws Exception {
        OemConfigUtils utils = new OemConfigUtils();
        // A missing file gives null.
        assertNull(utils.setConfig(new File(mDir, "missing.txt")));
        // The later "a=2" replaces "a=1" and "b=" keeps an empty value, while "=3", "c=d=e" and
        // the line without "=" are dropped. The update URL key is kept, but with an empty value.
        utils.setConfig(write("config.txt", "a=1\nb=\n=3\nc=d=e\nno equals\na=2\nro.drametix.update.url=http://h/\n"));
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "2");
        expected.put("b", "");
        expected.put("ro.drametix.update.url", "");
        assertEquals(expected, utils.getConfigs());
        // After clearConfigs the update URL key is still there with an empty value.
        utils.clearConfigs();
        assertEquals(Collections.singletonMap("ro.drametix.update.url", ""), utils.getConfigs());
    }

    @Test
    public void bootAnimationAndMediaFolderAreFoundByName() throws Exception {
        write("bootanimation.zip", "x");
        write("BootAnimation.zip", "x");
        // Only the lowercase name bootanimation.zip matches, and a null file array gives null.
        File animation = BootAnimationFileHelper.getBootAnimationFile(mDir.listFiles());
        assertEquals(new File(mDir, "bootanimation.zip"), animation);
        assertNull(BootAnimationFileHelper.getBootAnimationFile(null));

        // The media folder is found only once oem_app/media exists, with a file in it.
        assertNull(OemAppMediaFolderHelper.getOemAppMediaFolder(mDir.listFiles()));
        write("oem_app/media/logo.png", "x");
        assertEquals(new File(mDir, "oem_app/media"), OemAppMediaFolderHelper.getOemAppMediaFolder(mDir.listFiles()));
    }

    @Test
    public void apkScanLooksOneFolderDeep() throws Exception {
        write("app/Top.apk", "x");
        write("app/Foo/Foo.apk", "x");
        write("app/Foo/lib/Deep.apk", "x");
        write("app/Bar/Bar.APK", "x");
        new File(mDir, "app/Dir.apk").mkdirs();
        // Finds .apk files at the top level and one folder down. Deep.apk two folders down, the
        // uppercase .APK and the folder named Dir.apk are all left out, and a folder that does not
        // exist gives null.
        File[] apks = OemAppUtils.getAllApks(new File(mDir, "app").getPath());
        assertEquals(new HashSet<>(Arrays.asList(new File(mDir, "app/Top.apk"), new File(mDir, "app/Foo/Foo.apk"))),
                new HashSet<>(Arrays.asList(apks)));
        assertNull(OemAppUtils.getAllApks(new File(mDir, "none").getPath()));
    }
}
