/*
 * Downloads one URL to a local file on a background thread and reports start, percent progress,
 * estimated remaining time and one final result code through DownloadListener. Two flags stop the
 * copy loop: mIsCanceled, set by stopDownloading, and mIsStopByNetworkState, set by the network
 * callback and the preferences listener registered in the constructor. Both listeners do nothing
 * while mIgnoreNetworkCheck is true. The loop checks the flags after every read and deletes the
 * partial file when either is set. The outcome is mapped to DOWNLOAD_SUCCESS, DOWNLOAD_CANCEL,
 * DOWNLOAD_STOP_BY_INTERNET or DOWNLOAD_FAIL. Subclasses reuse these fields and flags and override
 * startDownload.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.drametix.genericupdate.a12_to_a14.SystemUpdateCenterPreferences;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public class FileDownloader {

    private static final String TAG = "FileDownloader";

    /**
     * These are the result codes passed to onCompleted. Only DOWNLOAD_SUCCESS comes with the
     * destination file; the others pass null.
     */
    public static final int DOWNLOAD_SUCCESS = 0;
    public static final int DOWNLOAD_CANCEL = 1;
    public static final int DOWNLOAD_STOP_BY_INTERNET = 2;
    public static final int DOWNLOAD_FAIL = -1;

    protected volatile boolean mIsCanceled = false;
    protected volatile boolean mIsStopByNetworkState = false;
    protected long mLengthOfFile = 0;
    protected int mProgress = 0;
    protected String mUrl;
    protected File mDestination;
    protected DownloadListener mListener;
    protected NetworkStateManager mNetworkStateManager;
    private SystemUpdateCenterPreferences mPreferences;  // Download network policy
    private boolean mIgnoreNetworkCheck = false;  // Ignore network changes
    /**
     * Sent with DOWNLOAD_CANCEL. It stays empty unless stopDownloading(String) received non-null
     * text.
     */
    protected String mCancelReason = "";

    /**
     * Connects and returns the reported content length in KiB using integer division, so 1536000
     * bytes gives 1500. A response with no length reports -1 bytes, which divides to 0.
     */
    public static int getFileSizeFromUrl(String url) throws IOException {
        URL callUrl = new URL(url);
        URLConnection urlc = callUrl.openConnection();
        urlc.connect();

        try {
            return (int) (urlc.getContentLengthLong() / 1024);
        } finally {
            if (urlc instanceof HttpURLConnection)
                ((HttpURLConnection) urlc).disconnect();
        }
    }

    public interface DownloadListener {
        void onStart(long fileSize);

        void onProgressUpdate(int percent);

        void onRemainingTimeUpdate(long remainingTime);

        void onCompleted(int result, String cancelReason, File destination);
    }

    /**
     * Both listeners are registered here, so monitoring starts before startDownload is called.
     */
    public FileDownloader(Context context, String url, File destination, DownloadListener listener) {
        mUrl = url;
        mDestination = destination;
        mListener = listener;
        mNetworkStateManager = new NetworkStateManager(context);
        mPreferences = new SystemUpdateCenterPreferences(context);

        // Dynamically monitor network handler
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Network onAvailable");
                Log.d(TAG, "Current network:" + mNetworkStateManager.getNetworkStatus());

                if (mIgnoreNetworkCheck) {
                    Log.w(TAG, "Ignore network check");
                    return;
                }

                // On mobile, the download stops only when the stored network type is 1. With no
                // connection it always stops, and Wi-Fi, Ethernet and other types leave the flag
                // unchanged. This class only ever sets the flag to true.
                switch (mNetworkStateManager.getNetworkStatus()) {
                    case NetworkStateManager.MOBILE_CONNECTING:

                        // Check policy for mobile download
                        if (mPreferences.getDownloadNetworkType() == SystemUpdateCenterPreferences.NETWORK_TYPE_WIFI)
                            mIsStopByNetworkState = true;

                        break;

                    // Other states are ignored
                    case NetworkStateManager.NO_INTERNET:
                        mIsStopByNetworkState = true;
                        break;
                }

                super.onAvailable(network);
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                Log.d(TAG, "Network onLosing");
                super.onLosing(network, maxMsToLive);
            }
        };
        mNetworkStateManager.registerNetWorkCallback(networkCallback);

        // Monitor appPreference setting changed.
        mPreferences.registerAppPreferencesChangedListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences s, String key) {
                if (mIgnoreNetworkCheck) {
                    Log.w(TAG, "Ignore network check");
                    return;
                }

                // Ignore other cases
                if (!key.equals(SystemUpdateCenterPreferences.NETWORK_TYPE))
                    return;

                // Here any stored value other than 0 stops a mobile download, including the -1
                // default when the key is absent.
                if (mNetworkStateManager.getNetworkStatus() == NetworkStateManager.MOBILE_CONNECTING) {
                    if (s.getInt(SystemUpdateCenterPreferences.NETWORK_TYPE, -1) != SystemUpdateCenterPreferences.NETWORK_TYPE_ANY) {
                        // Stop task
                        mIsStopByNetworkState = true;
                    }
                }
            }
        });
    }

    // Should use this to ignore network event.
    public void setIgnoreNetworkCheck(boolean ignore) {
        // While true, both listeners return early and never set the stop flag. A flag that is
        // already set is not cleared.
        mIgnoreNetworkCheck = ignore;
    }

    public void setListener(DownloadListener listener) {
        mListener = listener;
    }

    public void stopDownloading() {
        mIsCanceled = true;
    }

    public void stopDownloading(String info) {
        mIsCanceled = true;
        // A null info keeps the previous reason.
        if (info != null)
            mCancelReason = info;
    }

    // Downloads in its own thread
    public void startDownload() {
        // Each call reports exactly one onCompleted, and it runs on the worker thread, not the
        // caller's.
        Runnable inner = new Runnable() {
            public void run() {
                InputStream input = null;
                OutputStream output = null;
                try {

                    URL url = new URL(mUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // getting file length
                    mLengthOfFile = connection.getContentLengthLong();

                    if (mListener != null)
                        mListener.onStart(mLengthOfFile);

                    // input stream to read file - with 8k buffer
                    input = new BufferedInputStream(url.openStream(), 8192);

                    // Output stream to write file
                    output = new FileOutputStream(mDestination);
                    // Opening the FileOutputStream truncates any existing file at the destination.
                    byte data[] = new byte[1024];

                    long total = 0;
                    int count = 0;
                    int progressPercent = 0;

                    final long startTime = System.nanoTime();
                    final long fileSize = mLengthOfFile / 1024;
                    while ((count = input.read(data)) != -1) {
                        // The flags are checked after each read but before that chunk is written.
                        // A stop therefore discards the chunk just read, closes both streams and
                        // deletes the partial file.
                        if (mIsCanceled) {
                            output.flush();
                            output.close();
                            input.close();

                            // Remove the file because of cancellation
                            mDestination.delete();
                            throw new CancellationException("Download canceled by user");
                        }

                        if (mIsStopByNetworkState) {
                            output.flush();
                            output.close();
                            input.close();

                            // Remove the file because of connection stop
                            mDestination.delete();
                            throw new NetworkErrorException("Download canceled caused by internet changed");
                        }

                        total += count;

                        // Publishing the progress.... With no known length there is none to publish.
                        progressPercent = mLengthOfFile > 0 ? (int) ((total * 100) / mLengthOfFile) : 0;
                        if (mListener != null && mProgress != progressPercent && total > 0) {
                            final long timeSpentInNanoSec = System.nanoTime() - startTime;
                            // Estimates the total time as elapsed nanoseconds times file KiB over
                            // downloaded KiB. With 10 s elapsed and 250 of 1000 KiB downloaded,
                            // the total is 40 s, so 30 s remain.
                            final long downloadSpeed = Math.round((double) (timeSpentInNanoSec * fileSize) / (total / 1024.0F));
                            final long timeRemain = TimeUnit.SECONDS.convert(downloadSpeed - timeSpentInNanoSec, TimeUnit.NANOSECONDS);

                            mListener.onProgressUpdate(progressPercent);
                            mListener.onRemainingTimeUpdate(timeRemain);
                        }

                        mProgress = progressPercent;

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();

                } catch (CancellationException e) {
                    Log.w(TAG, "Download canceled!!");
                    if (mListener != null)
                        mListener.onCompleted(DOWNLOAD_CANCEL, mCancelReason, null);

                    return;
                } catch (NetworkErrorException e) {
                    Log.w(TAG, "Download stopped by network!!");
                    if (mListener != null)
                        mListener.onCompleted(DOWNLOAD_STOP_BY_INTERNET, "", null);

                    return;
                } catch (Exception e) {
                    Log.e("Error: ", String.valueOf(e.getMessage()));

                    if (mListener != null)
                        mListener.onCompleted(DOWNLOAD_FAIL, "", null);

                    return;
                } finally {
                    release(output, input);
                }

                // Reached only when the loop hit end of stream with neither flag set.
                if (mListener != null)
                    mListener.onCompleted(DOWNLOAD_SUCCESS, "", mDestination);
            }
        };
        Thread thread = new Thread(inner);
        thread.start();
    }

    /**
     * Closes the streams and releases the network callback and the preference listener, however
     * the download ended.
     */
    protected void release(OutputStream output, InputStream input) {
        IOUtils.closeQuietly(output, input);
        mNetworkStateManager.unregisterNetWorkCallback();
        mPreferences.unregisterAppPreferencesChangedListener();
    }

    public long getFileSize() {
        return mLengthOfFile;
    }

}
