/*
 * Tests installing a package the user picks as a document: the menu item starts an
 * ACTION_OPEN_DOCUMENT picker, the test answers it with the Documents URI and accepts the
 * confirmation. The document's name and size come from Documents' static fields and its bytes from
 * a stream registered on the content resolver, so each test sets all three. Packages are built in
 * a fresh temporary folder, either as a plain OTA zip or as a combined zip that adds an
 * os_extension.zip encrypted twice with AES. The tests follow the copy, the extension steps on
 * /oem_app and /dev_config/media, the config intents, and the refusals and errors.
 */
package com.drametix.genericupdate.a12_to_a14;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.drametix.dataencryption.DataEncrypt;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class LocalInstallTest {
    /**
     * Device folders the extension writes into; the combined test deletes them first so only the
     * files it expects are found there.
     */
    private static final File OEM_APP = new File("/oem_app");
    private static final File DEV_CONFIG_MEDIA = new File("/dev_config/media");
    private UpdateMainActivity mActivity;
    private File mWork;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        mActivity = InstallTest.openScreen();
        // A new temporary folder for each test, so package files built in one test never collide
        // with another's.
        mWork = Files.createTempDirectory("packages").toFile();
    }

    /** Picks the document through the menu item and the picker's answer, and confirms. */
    private void pick(String name, Long size, byte[] content) {
        Documents.sName = name;
        Documents.sSize = size;
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(Documents.DOCUMENT, () -> new ByteArrayInputStream(content));
        pickAndConfirm();
    }

    private void pickAndConfirm() {
        shadowOf(mActivity).clickMenuItem(R.id.select_ota_file_menu_item);
        // The picker must be the next activity started for result; answering it with RESULT_OK and
        // the document URI delivers the pick as the system picker would.
        ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Documents.DOCUMENT));
        InstallTest.confirm();
    }

    private byte[] otaPackage(String name) throws IOException {
        File file = new File(mWork, name);
        // The package is written to disk by UpdatePackages.zip and read back, so the document
        // stream serves those exact bytes.
        UpdatePackages.zip(file, UpdatePackages.ota(Device.PRODUCT, UpdatePackages.NEWER, UpdatePackages.payload()));
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void pickedPackageIsInstalled() throws Exception {
        byte[] content = otaPackage(UpdatePackages.PACKAGE_NAME);
        pick(UpdatePackages.PACKAGE_NAME, (long) content.length, content);

        InstallTest.awaitHeader(mActivity, R.string.restart_apply_update_msg);
        assertArrayEquals(UpdatePackages.head(UpdatePackages.payload()), Device.engine.lastPayloadHead);
        // As with a served offer, the new version shown is the picked name without ".zip".
        assertEquals(UpdatePackages.PACKAGE_NAME.replace(".zip", ""), MainScreenTest.text(mActivity, R.id.newVersionText));
    }

    /** Zips folder's content with password, as the protected extension is. */
    private static File protect(File zip, File folder, String password) throws IOException {
        ZipParameters parameters = new ZipParameters();
        // AES encryption with the root folder left out, so the folder's entries sit at the top
        // level of the zip.
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        parameters.setIncludeRootFolder(false);
        try (ZipFile zipFile = new ZipFile(zip, password.toCharArray())) {
            zipFile.addFolder(folder, parameters);
        }
        return zip;
    }

    /** A combined package: the OTA zip beside os_extension.zip, protected twice with password. */
    private byte[] combinedPackage(String password) throws Exception {
        File content = new File(mWork, "content");
        new File(content, "oem_app/media").mkdirs();
        // app-config.txt lines begin with "+" for an APK to add or "-" for a package to remove;
        // config.txt holds key=value lines, where an empty value leads to a delete command, as the
        // assertions below show.
        Files.write(new File(content, "app-config.txt").toPath(), "+NewApp.apk\n-com.example.oldapp\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(content, "config.txt").toPath(), "persist.example.volume=5\nold.key=\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(content, "bootanimation.zip").toPath(), new byte[]{7, 7, 7});
        Files.write(new File(content, "oem_app/media/logo.png").toPath(), new byte[]{8, 8});
        UpdatePackages.apk(new File(content, "oem_app/app/NewApp/NewApp.apk"), "com.example.newapp");

        File inner = new File(mWork, "inner");
        inner.mkdirs();
        // The content is zipped as inner/os_extension.zip, that folder is zipped again as
        // outer/os_extension.zip with the same password, and the outer zip goes into the combined
        // package beside the OTA zip.
        protect(new File(inner, "os_extension.zip"), content, password);
        File outer = new File(mWork, "outer");
        outer.mkdirs();
        File extension = protect(new File(outer, "os_extension.zip"), inner, password);

        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("os_extension.zip", Files.readAllBytes(extension.toPath()));
        entries.put(UpdatePackages.PACKAGE_NAME, otaPackage("ota.zip"));
        File combined = new File(mWork, "combined.zip");
        UpdatePackages.zip(combined, entries);
        return Files.readAllBytes(combined.toPath());
    }

    @Test
    public void combinedPackageUpdatesSystemBootAnimationMediaAppsAndConfig() throws Exception {
        FileUtils.deleteDirectory(OEM_APP);
        FileUtils.deleteDirectory(DEV_CONFIG_MEDIA);
        // An old APK under /oem_app and an installed package of the same name, for the
        // "-com.example.oldapp" line to remove.
        File oldApk = UpdatePackages.apk(new File(OEM_APP, "app/OldApp/OldApp.apk"), "com.example.oldapp");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.oldapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);

        // The password is DataEncrypt's AES key made into a String with the default charset; any
        // other password ends in io_error, as the last test shows.
        byte[] content = combinedPackage(new String(DataEncrypt.getAESKey()));
        pick("combined.zip", (long) content.length, content);

        // One message at a time, so each state's text is seen; back is refused while the boot
        // animation is copied.
        String bootAnimation = mActivity.getString(R.string.updating_boot_animation);
        String restart = mActivity.getString(R.string.restart_apply_update_msg);
        Set<String> messages = new HashSet<>();
        long end = System.currentTimeMillis() + 30000;
        // The loop steps by hand instead of using idleUntil: runOneTask runs a single main-looper
        // task so the message can be sampled between tasks, and when the looper is idle
        // Device.deliverStartedServices runs and a 5 ms sleep leaves time for background work.
        while (!restart.equals(MainScreenTest.text(mActivity, R.id.systemUpdateTitleTextView))) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            if (looper.isIdle()) {
                Device.deliverStartedServices();
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            String message = MainScreenTest.text(mActivity, R.id.systemUpdateProcessMsgTextView);
            // The first time the boot animation message shows, back is pressed: an update_running
            // toast must appear, the latest dialog must be the same one, and the activity must not
            // be finishing.
            if (bootAnimation.equals(message) && messages.add(message)) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                mActivity.onBackPressed();
                assertEquals(mActivity.getString(R.string.update_running), ShadowToast.getTextOfLatestToast());
                assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
                assertFalse(mActivity.isFinishing());
            }
            messages.add(message);
            // Fails the test once 30 seconds of wall time pass without the restart header.
            assertTrue(System.currentTimeMillis() < end);
        }
        assertTrue(messages.toString(), messages.containsAll(Arrays.asList(bootAnimation,
                mActivity.getString(R.string.updating_oem_app_media), mActivity.getString(R.string.updating_apps))));
        InstallTest.awaitHeader(mActivity, R.string.restart_apply_update_msg);
        // The boot animation must be in /dev_config/media, the media file under /oem_app/media and
        // the new APK under /oem_app/app/NewApp, and the old APK must be gone.
        assertArrayEquals(new byte[]{7, 7, 7}, Files.readAllBytes(new File(DEV_CONFIG_MEDIA, "bootanimation.zip").toPath()));
        assertArrayEquals(new byte[]{8, 8}, Files.readAllBytes(new File(OEM_APP, "media/logo.png").toPath()));
        assertTrue(new File(OEM_APP, "app/NewApp/NewApp.apk").isFile());
        assertFalse(oldApk.exists());

        Map<String, String> sent = new HashMap<>();
        ShadowActivity.IntentForResult config;
        // Each config line is sent as an activity started for result whose component class is
        // NoUImode, with key, command and value extras; other started activities are skipped, and
        // each config intent is answered with result 0.
        while ((config = shadowOf(mActivity).getNextStartedActivityForResult()) != null) {
            if (!"com.drametix.dev_configuration.NoUImode".equals(config.intent.getComponent().getClassName())) {
                continue;
            }
            sent.put(config.intent.getStringExtra("key"), config.intent.getStringExtra("command") + " "
                    + config.intent.getStringExtra("value"));
            shadowOf(mActivity).receiveResult(config.intent, Activity.RESULT_OK, new Intent().putExtra("result", 0));
        }
        assertEquals("update 5", sent.get("persist.example.volume"));
        // The delete intent carries no value extra, so getStringExtra returns null and the
        // recorded text is "delete null".
        assertEquals("delete null", sent.get("old.key"));
        assertEquals(mActivity.getString(R.string.oem_config_update_success), ShadowToast.getTextOfLatestToast());
    }

    /** Picks the document and returns the header and toast that the refused copy ends with. */
    private String refusedCopy(String name, Long size, byte[] content) throws InterruptedException {
        // Remembers the toast count so the wait ends on the toast this pick produces, not on an
        // earlier one.
        int toasts = ShadowToast.shownToastCount();
        pick(name, size, content);
        Device.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 10000);
        return MainScreenTest.text(mActivity, R.id.systemUpdateTitleTextView) + " / " + ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void copyRefusalsAndCancelShowTheirHeaders() throws Exception {
        byte[] content = otaPackage("x.zip");
        String refused = mActivity.getString(R.string.update_fail) + " / Code: ";
        // A null size, a name with a "../" part, and a size of Device.FREE_BLOCKS times 4096 are
        // each refused with update_fail and the code shown in the toast; the "../" name must not
        // leave a file beside the external cache folder.
        assertTrue(refusedCopy("x.zip", null, content).startsWith(refused + "1 "));
        assertTrue(refusedCopy("../x.zip", (long) content.length, content).startsWith(refused + "1 "));
        assertFalse(new File(mActivity.getExternalCacheDir().getParentFile(), "x.zip").exists());
        assertTrue(refusedCopy("big.zip", (long) Device.FREE_BLOCKS * 4096, content).startsWith(refused + "3 "));

        Documents.sName = "slow.zip";
        Documents.sSize = (long) content.length;
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Documents.DOCUMENT,
                () -> new FilterInputStream(new ByteArrayInputStream(content)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                        return super.read(b, off, len);
                    }
                });
        pickAndConfirm();
        String copying = mActivity.getString(R.string.update_running);
        Device.idleUntil(() -> copying.equals(MainScreenTest.text(mActivity, R.id.systemUpdateTitleTextView)), 10000);
        // Back during the copy asks for confirmation; accepting it cancels, the header reads
        // operation_canceled, and the partial slow.zip must be gone from the external cache
        // folder.
        mActivity.onBackPressed();
        InstallTest.confirm();
        InstallTest.awaitHeader(mActivity, R.string.operation_canceled);
        assertFalse(new File(mActivity.getExternalCacheDir(), "slow.zip").exists());
    }

    @Test
    public void notAnUpdateAndWrongKeyEndInTheErrorState() throws Exception {
        // A zip holding only readme.txt is not an update and must end with meta_data_error; a
        // combined package with the wrong password must end with io_error.
        Map<String, byte[]> readme = new HashMap<>();
        readme.put("readme.txt", new byte[]{1});
        File notUpdate = new File(mWork, "readme.zip");
        UpdatePackages.zip(notUpdate, readme);
        byte[] content = Files.readAllBytes(notUpdate.toPath());
        pick("readme.zip", (long) content.length, content);
        InstallTest.awaitError(mActivity, text -> text.startsWith(mActivity.getString(R.string.meta_data_error)));

        content = combinedPackage("not-the-device-key");
        pick("combined.zip", (long) content.length, content);
        InstallTest.awaitError(mActivity, text -> text.startsWith(mActivity.getString(R.string.io_error)));
    }
}
