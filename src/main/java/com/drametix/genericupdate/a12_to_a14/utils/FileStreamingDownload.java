/*
 * Downloads a byte slice of a URL, mSize bytes starting at mOffset, into the destination file. It
 * reuses FileDownloader's listener, stop flags and network monitoring. The server is asked for
 * everything from the offset through a Range header, and each read is capped so the loop stops
 * once exactly mSize bytes are written. Cancellation and network stops behave as in the parent,
 * while a stream that ends before mSize bytes is reported as DOWNLOAD_FAIL. Progress is the share
 * of mSize copied so far.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class FileStreamingDownload extends FileDownloader {

    private static final String TAG = "FileStreamingDownload";
    private long mOffset;
    private long mSize;

    public FileStreamingDownload(Context context, String url, long offset, long size, File destination, DownloadListener listener) {
        super(context, url, destination, listener);
        mOffset = offset;
        mSize = size;
    }

    @Override
    // Downloads mSize bytes from mOffset in its own thread
    public synchronized void startDownload() {
        Runnable inner = new Runnable() {
            public void run() {
                InputStream input = null;
                OutputStream output = null;
                try {

                    URL url = new URL(mUrl);
                    URLConnection connection = url.openConnection();
                    connection.addRequestProperty("User-Agent", SystemOtaUpdateManager.HTTP_USER_AGENT);
					
					// Add header to support download continue
                    connection.addRequestProperty("Range", "bytes=" + mOffset + "-");
                    connection.connect();

                    if (mListener != null)
                        mListener.onStart(mLengthOfFile);

                    // input stream to read file - with 8k buffer
                    input = new BufferedInputStream(connection.getInputStream(), 8192);

                    // Output stream to write file
                    output = new FileOutputStream(mDestination);
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count = 0;
					int progressPercent = 0;

                    final long startTime = System.nanoTime();
                    final long fileSize = mLengthOfFile / 1024;
                    while (total < mSize) {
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

                        // Reads at most the remaining bytes; with mSize 10000 the reads are 4096,
                        // 4096 and then 1808.
                        if ((count = input.read(data, 0, (int) Math.min(data.length, mSize - total))) <= 0) {
                            // -1 means EOS; 0 means fail to read
                            break;
                        }

						// Uses total from before this chunk is added, so each percent covers bytes
						// already written; with mSize 10000, the third read reports 81.
						progressPercent = (int) ((total * 100) / mSize); // Progress is relative to the requested size
						if (mListener != null && mProgress != progressPercent && total > 0) {
							// Publishing the progress....
							final long timeSpentInNanoSec = System.nanoTime() - startTime;
							// Uses the same remaining-time estimate as the parent, scaled by the
							// inherited mLengthOfFile in KiB rather than by mSize.
							final long downloadSpeed = Math.round((double) (timeSpentInNanoSec * fileSize) / (total / 1024.0F));
							final long timeRemain = TimeUnit.SECONDS.convert(downloadSpeed - timeSpentInNanoSec, TimeUnit.NANOSECONDS);

							mListener.onProgressUpdate(progressPercent);
							mListener.onRemainingTimeUpdate(timeRemain);
						}

                        mProgress = progressPercent;

                        total += count;

                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // A short stream, from end of stream or a zero-byte read before mSize, becomes
                    // an IOException and so DOWNLOAD_FAIL. The partial file is not deleted in that
                    // case.
                    if (total != mSize)
                        throw new IOException("Can't download file " + mUrl + " with given size " + mSize);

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
                } catch (IOException e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));

                    if (mListener != null)
                        mListener.onCompleted(DOWNLOAD_FAIL, "", null);

                    return;
                } finally {
                    release(output, input);
                }

                if (mListener != null)
                    mListener.onCompleted(DOWNLOAD_SUCCESS, "", mDestination);
            }
        };
        Thread thread = new Thread(inner);
        thread.start();
    }
}
