/*
 * Stand-in for the parts of the device that Robolectric leaves out, set up by the start example
 * and the tests (never by the app): device properties, a disk with free space, /data/ota_package,
 * the update server and update_url.txt, the update_engine daemon, a Wi-Fi connection, the bound
 * SystemUpdateService and the hand-over of started-service intents to it. boot() gives each run
 * a fresh app process: a new SystemOtaUpdateManager singleton bound to a new engine.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.IUpdateEngine;
import android.os.Looper;

import com.drametix.genericupdate.a12_to_a14.service.SystemUpdateService;
import com.drametix.genericupdate.a12_to_a14.utils.SystemOtaUpdateManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

public final class Device {
    public static final String PRODUCT = "EXA10";
    public static final String SKU = "WW";
    /** Six "_" parts: the app takes part 3 as the SKU. */
    public static final String DISPLAY_ID = PRODUCT + "_A14_01_" + SKU + "_V1_20260101";
    public static final String FINGERPRINT = "Examplecorp/" + PRODUCT + "/exa10:14/UP1A.20260101/1:user/release-keys";
    /** 2026-01-01T00:00:00Z, the device build's date. */
    public static final long BUILD_DATE_UTC = 1767225600L;
    /** Free space of the device's disk, in 4 KiB blocks (4 GiB). */
    public static final int FREE_BLOCKS = 1 << 20;

    public static UpdateEngineStandIn engine;
    public static SystemUpdateService service;
    private static int sStartId;

    private Device() {
    }

    /** Path of the update XML that the app asks the server for. */
    public static String updateXmlPath() {
        return PRODUCT + "/A14/" + SKU + "/generic" + PRODUCT + ".xml";
    }

    public static void boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("ro.vendor.build.fingerprint", FINGERPRINT);
        ShadowSystemProperties.override("ro.build.fingerprint", FINGERPRINT);
        ShadowSystemProperties.override("ro.build.date.utc", String.valueOf(BUILD_DATE_UTC));
        ShadowSystemProperties.override("ro.build.display.id", DISPLAY_ID);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", DISPLAY_ID);
        ShadowStatFs.registerStats("/", FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
        new File("/data/ota_package").mkdirs();

        File storageRoot = Environment.getExternalStoragePublicDirectory("ota_update").getParentFile();
        storageRoot.mkdirs();
        Files.write(new File(storageRoot, "update_url.txt").toPath(),
                UpdateServerStandIn.start().getBytes(StandardCharsets.UTF_8));
        UpdateServerStandIn.clear();

        engine = new UpdateEngineStandIn();
        ShadowServiceManager.addBinderService("android.os.UpdateEngineService", IUpdateEngine.class, engine);
        ReflectionHelpers.setStaticField(SystemOtaUpdateManager.class, "mSystemOtaUpdateManager",
                ReflectionHelpers.callConstructor(SystemOtaUpdateManager.class));

        setNetwork(ConnectivityManager.TYPE_WIFI);

        service = Robolectric.buildService(SystemUpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SystemUpdateService.class), service.onBind(null));
    }

    /** Connects the device to a network of the given ConnectivityManager type, or none for -1. */
    public static void setNetwork(int type) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Hands the intents started for SystemUpdateService to it, as the system would. */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && SystemUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++sStartId);
            }
        }
    }

    /** Runs the main looper and started services until done, failing after timeoutMillis. */
    public static void idleUntil(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the device");
            }
            Thread.sleep(10);
        }
    }
}
