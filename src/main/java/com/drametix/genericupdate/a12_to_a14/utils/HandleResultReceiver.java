/*
 * Android Handler that passes every message it receives to a Callback. It does so only while the
 * Class given to the constructor is still weakly reachable and a callback was supplied. The
 * no-argument Handler constructor binds it to the creating thread's Looper, so onResult runs on
 * that thread.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class HandleResultReceiver extends Handler {
    private final WeakReference<Class> mClassWR;
    private Callback mCallback;

    public HandleResultReceiver(Class cls, Callback callback) {
        mClassWR = new WeakReference<Class>(cls);
        mCallback = callback;
    }

    public static interface Callback {
        void onResult(Message msg);
    }

    @Override
    public void handleMessage(Message msg) {
        if (mClassWR.get() != null && mCallback != null) {
            mCallback.onResult(msg);
        }
    }
}
