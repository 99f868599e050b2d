/*
 * Forwards results from ActivitiesService to one registered Receiver, on the thread of the Handler
 * given at construction.
 */
package com.solvitra.soberlivingsync.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the results ActivitiesService sends on to the registered screen.
 */
public class MyResultReceiver extends ResultReceiver {
    private Receiver receiver;

    public MyResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With no Receiver set, a result is dropped rather than queued.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }
}
