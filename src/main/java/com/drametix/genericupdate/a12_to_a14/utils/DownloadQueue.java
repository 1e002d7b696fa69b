/*
 * Collects FileDownloader jobs, starts them all at once and turns each job's callbacks into
 * queue-level events tagged with the job's URL. addRequest wraps each downloader's listener before
 * enqueuing it. When a job completes, it is removed from the pending list and its result is
 * appended to the collected results; the completion that empties the list triggers
 * onAllQueueCompleted. Requests are accepted only until startDownload sets the started flag. The
 * pending list and mLock are static, so all DownloadQueue instances share them, while the results
 * and the listener belong to each instance.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/*
*   Runs a queue of file downloads and reports each result and the combined results
* */
public class DownloadQueue {

    private static final String TAG = "DownloadQueue";
    private static final Object mLock = new Object();
    private static ArrayList<FileDownloader> mDownloadQueue = new ArrayList<>();
    private boolean mIsDownloadStart = false;
    /**
     * Keeps results in the order jobs finished, not the order they were added, and the arrays
     * passed to onAllQueueCompleted follow that order.
     */
    private ArrayList<DownloadResult> mDownloadedFile = new ArrayList<>();
    private DownloadListener mListener;

    public interface DownloadListener {
        public void onStart(long fileSize, String url);
        void onProgressUpdate(int progress, String url);

        // Notification for each file finished download.
        void onDownloadCompleted(int result, File file);

        // For multiple download list
        void onAllQueueCompleted(int[] errCodes, File result[]);
    }

    public class DownloadResult {
        int result;
        File file;

        DownloadResult(int res, File f) {
            result = res;
            file = f;
        }
    }

    public void registerListener(DownloadListener listener) {
        mListener = listener;
    }

    /**
     * Ignored after startDownload or for a null downloader. Any listener already set on the
     * downloader is replaced by this wrapper.
     */
    public synchronized void addRequest(FileDownloader downloader) {
        if (mIsDownloadStart || downloader == null)
            return;

        downloader.setListener(new FileDownloader.DownloadListener() {
            @Override
            public void onStart(long size) {
                // The queue listener is told the downloader's URL.
                Log.d(TAG, "Start download:" + downloader.mUrl);
                if (mListener != null)
                    mListener.onStart(size, downloader.mUrl);
            }

            @Override
            public void onProgressUpdate(int percent) {
                if (mListener != null)
                    mListener.onProgressUpdate(percent, downloader.mUrl);
            }

            @Override
            public void onRemainingTimeUpdate(long remainingTime) {
            }

            @Override
            public void onCompleted(int result, String cancelReason, File destination) {
                Log.d(TAG, "Download completed:" + downloader.mUrl + " result:" + result);
                // Removal and the empty check run under one lock, so only the completion whose
                // removal empties the list sends the aggregate event.
                synchronized (mLock) {
                    removeDownloadQueue(downloader);
                    mDownloadedFile.add(new DownloadResult(result, destination));

                    // Trigger single file notification.
                    if (mListener != null)
                        mListener.onDownloadCompleted(result, destination);

                    // Trigger for all files download completed.
                    if (mDownloadQueue.size() == 0) {
                        Log.d(TAG, "Download finished");

                        if (mListener != null) {
                            // For example, two jobs finishing with 0 and then -1 give errCodes {0,
                            // -1} and files {fileA, null}, because downloads that do not succeed
                            // report a null destination.
                            int retResult[] = new int[mDownloadedFile.size()];
                            File retFile[] = new File[mDownloadedFile.size()];

                            int index = 0;
                            for (DownloadResult res : mDownloadedFile) {
                                retResult[index] = res.result;
                                retFile[index] = res.file;
                                index++;
                            }

                            // Trigger all completed
                            mListener.onAllQueueCompleted(retResult, retFile);
                        }
                    }
                }
            }
        });

        // Under the same lock as the removals, since the list is shared by all instances.
        synchronized (mLock) {
            mDownloadQueue.add(downloader);
        }
    }

    public void startDownload() {
        mIsDownloadStart = true;

        if (mDownloadQueue.size() == 0) {
            // Empty queue still reports completion
            if (mListener != null) {
                // With nothing queued, the listener still gets one DOWNLOAD_FAIL entry with a null
                // file.
                mListener.onAllQueueCompleted(new int[]{FileDownloader.DOWNLOAD_FAIL}, new File[]{null});
            }

            return;
        }

        // Each downloader will start the thread self.
        Iterator it;
        synchronized (mLock) {
            it = new ArrayList<>(mDownloadQueue).iterator();
        }
        // Each downloader starts its own thread, so this loop returns at once and completions
        // arrive on those worker threads, where they leave the queue; hence the copy.
        while (it.hasNext()) {
            FileDownloader downloader = (FileDownloader) it.next();
            downloader.startDownload();
        }
    }

    private synchronized void removeDownloadQueue(FileDownloader downloader) {
        mDownloadQueue.remove(downloader);
    }
}
