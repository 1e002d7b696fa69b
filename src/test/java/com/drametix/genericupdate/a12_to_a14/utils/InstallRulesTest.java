/*
 * Tests for install-side rules: which UpdaterState transitions are allowed, how update engine
 * codes map to completion codes, and how FileDownloader, FileStreamingDownload and DownloadQueue
 * report results. Downloads fetch real bytes from files served through UpdatePackages into a new
 * temp folder. The download helper waits up to 20 seconds for the listener's result, and can fire
 * network callbacks first, so that a network rule can block the transfer.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.drametix.genericupdate.a12_to_a14.SystemUpdateCenterPreferences;
import com.drametix.genericupdate.a12_to_a14.UpdatePackages;
import com.drametix.genericupdate.a12_to_a14.UpdaterState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Device;

/** The rules the installs rest on: states, completion codes, the download queue and downloads. */
@RunWith(RobolectricTestRunner.class)
public class InstallRulesTest {
    /**
     * The Robolectric application, used by the downloaders and the preferences.
     */
    private Context mContext;
    /**
     * A new temp folder for each test, so the download targets and the check that nothing was left
     * behind never see another test's files.
     */
    private File mDir;

    @Before
    public void setUp() throws Exception {
        Device.boot();
        mContext = RuntimeEnvironment.getApplication();
        mDir = Files.createTempDirectory("downloads").toFile();
    }

    @Test
    public void updaterStateAllowsOnlyItsTransitions() throws Throwable {
        // IDLE to DOWNLOADING is allowed; DOWNLOADING to RUNNING throws and leaves the state at
        // DOWNLOADING.
        UpdaterState state = new UpdaterState(UpdaterState.IDLE);
        state.set(UpdaterState.DOWNLOADING);
        assertThrows(UpdaterState.InvalidTransitionException.class, () -> state.set(UpdaterState.RUNNING));
        assertEquals(UpdaterState.DOWNLOADING, state.get());

        // RUNNING can go to SUSPEND and back, and then to REBOOT_REQUIRED, after which moving to
        // ERROR is refused.
        UpdaterState running = new UpdaterState(UpdaterState.RUNNING);
        running.set(UpdaterState.SUSPEND);
        running.set(UpdaterState.RUNNING);
        running.set(UpdaterState.REBOOT_REQUIRED);
        assertThrows(UpdaterState.InvalidTransitionException.class, () -> running.set(UpdaterState.ERROR));
    }

    @Test
    public void engineCodesMapToCompletionCodes() {
        // Engine codes 0 and 52 count as success and 48 as cancel, while 21 and -1 count as
        // errors. Code 21 has a name, 57 has none, and the UNKNOWN completion code has no name
        // either.
        assertEquals(UpdateCompleteCodes.SUCCESS, UpdateCompleteCodes.getCompleteCodeByUpdateEngine(0));
        assertEquals(UpdateCompleteCodes.SUCCESS, UpdateCompleteCodes.getCompleteCodeByUpdateEngine(52));
        assertEquals(UpdateCompleteCodes.CANCEL, UpdateCompleteCodes.getCompleteCodeByUpdateEngine(48));
        assertEquals(UpdateCompleteCodes.ERROR, UpdateCompleteCodes.getCompleteCodeByUpdateEngine(21));
        assertEquals(UpdateCompleteCodes.ERROR, UpdateCompleteCodes.getCompleteCodeByUpdateEngine(-1));
        assertEquals("DOWNLOAD_INVALID_METADATA_MAGIC_STRING", UpdateCompleteCodes.getUpdateEngineCodeName(21));
        assertNull(UpdateCompleteCodes.getUpdateEngineCodeName(57));
        assertNull(UpdateCompleteCodes.getCompleteCodeName(UpdateCompleteCodes.UNKNOWN));
    }

    @Test
    public void downloadQueueReportsEachResultTogether() throws Exception {
        String url = UpdatePackages.serve("part.bin", UpdatePackages.payload());
        // The capacity of 2 lets both the full queue's report and the empty queue's report be
        // stored.
        BlockingQueue<Object[]> all = new ArrayBlockingQueue<>(2);
        DownloadQueue queue = new DownloadQueue();
        // One request reads 16 bytes from a served file and the other asks for a file that does
        // not exist, so the queue's single report holds one success and one failure.
        queue.addRequest(new FileStreamingDownload(mContext, url, 0, 16, new File(mDir, "a"), null));
        queue.addRequest(new FileStreamingDownload(mContext, UpdatePackages.url("missing.bin"), 0, 16, new File(mDir, "b"), null));
        queue.registerListener(new QueueListener(all));
        queue.startDownload();
        Object[] result = all.poll(20, TimeUnit.SECONDS);
        // The codes arrive in no fixed order, so a sorted copy is compared, while the unsorted
        // array locates file a: the slot holding code 0 must hold it.
        int[] codes = ((int[]) result[0]).clone();
        Arrays.sort(codes);
        assertArrayEquals(new int[]{FileDownloader.DOWNLOAD_FAIL, FileDownloader.DOWNLOAD_SUCCESS}, codes);
        File[] files = (File[]) result[1];
        assertEquals(new File(mDir, "a"), files[((int[]) result[0])[0] == 0 ? 0 : 1]);

        DownloadQueue empty = new DownloadQueue();
        empty.registerListener(new QueueListener(all));
        // An empty queue still reports, with a single FAIL code and a single null file.
        empty.startDownload();
        result = all.poll(1, TimeUnit.SECONDS);
        assertArrayEquals(new int[]{FileDownloader.DOWNLOAD_FAIL}, (int[]) result[0]);
        assertArrayEquals(new File[]{null}, (File[]) result[1]);
    }

    @Test
    public void fileDownloaderResults() throws Exception {
        byte[] payload = UpdatePackages.payload();
        String url = UpdatePackages.serve("whole.bin", payload);
        File target = new File(mDir, "whole.bin");
        assertEquals(FileDownloader.DOWNLOAD_SUCCESS, download(new FileDownloader(mContext, url, target, null), false));
        // A whole-file download gives back the served bytes unchanged.
        assertArrayEquals(payload, Files.readAllBytes(target.toPath()));

        assertEquals(FileDownloader.DOWNLOAD_FAIL,
                download(new FileDownloader(mContext, UpdatePackages.url("missing.bin"), new File(mDir, "m"), null), false));

        FileDownloader canceled = new FileDownloader(mContext, url, new File(mDir, "c"), null);
        // Stopping before the start makes the download report CANCEL and leave no file at the
        // target.
        canceled.stopDownloading("no space");
        assertEquals(FileDownloader.DOWNLOAD_CANCEL, download(canceled, false));
        assertEquals(false, new File(mDir, "c").exists());

        // With the preference set to Wi-Fi only and a mobile network active, the download reports
        // STOP_BY_INTERNET once the network callbacks fire.
        new SystemUpdateCenterPreferences(mContext).setDownloadNetworkType(SystemUpdateCenterPreferences.NETWORK_TYPE_WIFI);
        Device.setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertEquals(FileDownloader.DOWNLOAD_STOP_BY_INTERNET,
                download(new FileDownloader(mContext, url, new File(mDir, "n"), null), true));
    }

    @Test
    public void fileStreamingDownloadTakesExactlyItsRange() throws Exception {
        byte[] payload = UpdatePackages.payload();
        String url = UpdatePackages.serve("ranged.bin", payload);
        File target = new File(mDir, "range");
        // Offset 4096 with size 10000 must give exactly bytes 4096 to 14095; copyOfRange's end of
        // 14096 is exclusive.
        assertEquals(FileDownloader.DOWNLOAD_SUCCESS, download(new FileStreamingDownload(mContext, url, 4096, 10000, target, null), false));
        assertArrayEquals(Arrays.copyOfRange(payload, 4096, 14096), Files.readAllBytes(target.toPath()));

        assertEquals(FileDownloader.DOWNLOAD_FAIL,
                download(new FileStreamingDownload(mContext, url, payload.length - 10, 100, new File(mDir, "short"), null), false));
    }

    /** Runs the download and returns its result code; networkChange first tells it of the network. */
    private static int download(FileDownloader downloader, boolean networkChange) throws InterruptedException {
        // Capacity 1 holds the single onCompleted result; the other listener calls are ignored.
        BlockingQueue<Integer> results = new ArrayBlockingQueue<>(1);
        downloader.setListener(new FileDownloader.DownloadListener() {
            @Override
            public void onStart(long fileSize) {
            }

            @Override
            public void onProgressUpdate(int percent) {
            }

            @Override
            public void onRemainingTimeUpdate(long remainingTime) {
            }

            @Override
            public void onCompleted(int result, String cancelReason, File destination) {
                results.add(result);
            }
        });
        if (networkChange) {
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Calls onAvailable with the active network on every callback registered with
            // ConnectivityManager at this point, before the download starts.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onAvailable(cm.getActiveNetwork());
            }
        }
        downloader.startDownload();
        // Waits up to 20 seconds for the result code.
        return results.poll(20, TimeUnit.SECONDS);
    }

    /**
     * Passes only the final report on, as a pair of the code array and the file array.
     */
    private static class QueueListener implements DownloadQueue.DownloadListener {
        private final BlockingQueue<Object[]> mAll;

        QueueListener(BlockingQueue<Object[]> all) {
            mAll = all;
        }

        @Override
        public void onStart(long fileSize, String fileName) {
        }

        @Override
        public void onProgressUpdate(int progress, String fileName) {
        }

        @Override
        public void onDownloadCompleted(int result, File file) {
        }

        @Override
        public void onAllQueueCompleted(int[] errCodes, File[] result) {
            mAll.add(new Object[]{errCodes, result});
        }
    }
}
