/*
 * Stand-in for the device's update_engine daemon, registered as the binder service
 * "android.os.UpdateEngineService" by Device.boot(). It does the engine's work on its input:
 * applyPayload reads the payload at the url (file://, or http/https with a byte range), offset and
 * size on its own thread, checks that it starts with the payload magic "CrAU", reports
 * DOWNLOADING, VERIFYING and FINALIZING progress and completes with 0 and UPDATED_NEED_REBOOT, or
 * with an error code when the payload can't be read or its magic is wrong. cancel completes with
 * USER_CANCELLED, suspend and resume pause and go on, resetStatus returns to IDLE. Nothing is
 * written to any partition.
 */
package standin;

import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngine.UpdateStatusConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateEngineStandIn extends IUpdateEngine.Stub {
    private static final int USER_CANCELLED = 48;
    private static final int DOWNLOAD_INVALID_METADATA_MAGIC_STRING = 21;
    private static final byte[] PAYLOAD_MAGIC = "CrAU".getBytes(StandardCharsets.US_ASCII);
    private static final int STEPS = 10;

    /** Milliseconds each of the ten progress steps of every phase takes. */
    public volatile long stepMillis = 20;

    private IUpdateEngineCallback mCallback;
    private int mStatus = UpdateStatusConstants.IDLE;
    private float mPercent;
    private boolean mSuspended;
    private boolean mCanceled;
    private Thread mWorker;
    /** Callbacks go out in order on their own thread, as binder calls do, never under the lock. */
    private final ExecutorService mBinderThread = Executors.newSingleThreadExecutor();

    /** The first bytes of the last payload that was read, and the url it came from. */
    public volatile byte[] lastPayloadHead;
    public volatile String lastUrl;

    @Override
    public synchronized boolean bind(IUpdateEngineCallback callback) {
        mCallback = callback;
        report();
        return true;
    }

    @Override
    public synchronized boolean unbind(IUpdateEngineCallback callback) {
        if (mCallback != null && mCallback.asBinder() == callback.asBinder()) {
            mCallback = null;
        }
        return true;
    }

    @Override
    public synchronized void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        if (mWorker != null && mWorker.isAlive()) {
            throw new IllegalStateException("An update is already in progress");
        }
        lastUrl = url;
        mCanceled = false;
        mSuspended = false;
        mWorker = new Thread(() -> run(url, offset, size), "update_engine");
        mWorker.start();
    }

    private void run(String url, long offset, long size) {
        try {
            if (!phase(UpdateStatusConstants.DOWNLOADING)) {
                return;
            }
            byte[] payload;
            try {
                payload = read(url, offset, size);
            } catch (IOException e) {
                fail(ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR);
                return;
            }
            lastPayloadHead = Arrays.copyOf(payload, Math.min(payload.length, 16));
            if (payload.length < PAYLOAD_MAGIC.length
                    || !Arrays.equals(Arrays.copyOf(payload, PAYLOAD_MAGIC.length), PAYLOAD_MAGIC)) {
                fail(DOWNLOAD_INVALID_METADATA_MAGIC_STRING);
                return;
            }
            if (phase(UpdateStatusConstants.VERIFYING) && phase(UpdateStatusConstants.FINALIZING)) {
                synchronized (this) {
                    if (mCanceled) {
                        return;
                    }
                    mStatus = UpdateStatusConstants.UPDATED_NEED_REBOOT;
                    mPercent = 1f;
                    report();
                    complete(ErrorCodeConstants.SUCCESS);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Reports one phase's progress in steps; false when the update was canceled meanwhile. */
    private boolean phase(int status) throws InterruptedException {
        for (int step = 0; step <= STEPS; step++) {
            synchronized (this) {
                while (mSuspended && !mCanceled) {
                    wait();
                }
                if (mCanceled) {
                    return false;
                }
                mStatus = status;
                mPercent = (float) step / STEPS;
                report();
            }
            Thread.sleep(stepMillis);
        }
        return true;
    }

    private static byte[] read(String url, long offset, long size) throws IOException {
        if (size <= 0 || size > Integer.MAX_VALUE) {
            throw new IOException("Invalid payload size " + size);
        }
        byte[] payload = new byte[(int) size];
        URI uri = URI.create(url);
        if ("file".equals(uri.getScheme())) {
            try (RandomAccessFile file = new RandomAccessFile(uri.getPath(), "r")) {
                file.seek(offset);
                file.readFully(payload);
            }
            return payload;
        }
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + size - 1));
        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            throw new IOException("No byte range served: " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            int read = in.readNBytes(payload, 0, payload.length);
            if (read != payload.length) {
                throw new IOException("Payload cut at " + read + " bytes");
            }
        }
        return payload;
    }

    /** Ends the update with errorCode, unless a cancel has ended it already. */
    private synchronized void fail(int errorCode) {
        if (!mCanceled) {
            finish(errorCode);
        }
    }

    private synchronized void finish(int errorCode) {
        mStatus = UpdateStatusConstants.IDLE;
        mPercent = 0;
        report();
        complete(errorCode);
    }

    private void report() {
        IUpdateEngineCallback callback = mCallback;
        int status = mStatus;
        float percent = mPercent;
        if (callback != null) {
            mBinderThread.execute(() -> {
                try {
                    callback.onStatusUpdate(status, percent);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private void complete(int errorCode) {
        IUpdateEngineCallback callback = mCallback;
        if (callback != null) {
            mBinderThread.execute(() -> {
                try {
                    callback.onPayloadApplicationComplete(errorCode);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Override
    public synchronized void suspend() {
        mSuspended = true;
    }

    @Override
    public synchronized void resume() {
        mSuspended = false;
        notifyAll();
    }

    @Override
    public synchronized void cancel() {
        if (mWorker != null && mWorker.isAlive() && !mCanceled) {
            mCanceled = true;
            notifyAll();
            finish(USER_CANCELLED);
        }
    }

    @Override
    public synchronized void resetStatus() {
        mStatus = UpdateStatusConstants.IDLE;
        mPercent = 0;
    }

    @Override
    public void applyPayloadFd(ParcelFileDescriptor pfd, long offset, long size, String[] headers) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setShouldSwitchSlotOnReboot(String metadataFilename) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resetShouldSwitchSlotOnReboot() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean verifyPayloadApplicable(String metadataFilename) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long allocateSpaceForPayload(String metadataFilename, String[] headerKeyValuePairs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cleanupSuccessfulUpdate(IUpdateEngineCallback callback) {
        throw new UnsupportedOperationException();
    }
}
