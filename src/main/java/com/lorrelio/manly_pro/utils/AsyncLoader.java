/*
 * Runs one load at a time on a fresh background thread and hands the result back through a
 * Handler, keeping only the newest request submitted while busy. submitRequest stores the request
 * as pending; startLoadIfNeeded makes it current when idle, and the handler marks the loader idle
 * and checks again. Any requests submitted during a load except the last are therefore never
 * loaded. The no-argument Handler binds to the looper of the thread that constructs the loader, so
 * onResult runs there.
 */
package com.lorrelio.manly_pro.utils;

import android.os.Handler;
import android.os.Message;

public class AsyncLoader {
    private boolean idle = true;
    private LoadRequest currentRequest;
    private LoadRequest pendingRequest;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadRequest result = (LoadRequest) msg.obj;
            if (currentRequest.loader != null) {
                currentRequest.loader.onResult(result.result);
            }

            idle = true;
            startLoadIfNeeded();
        }
    };

    private void startLoadIfNeeded() {
        if (idle && hasNewRequest()) {
            // Set before the thread starts, so submissions during the load only replace
            // pendingRequest.
            idle = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (currentRequest.loader != null) {
                        currentRequest.result = currentRequest.loader.load(currentRequest.request);
                    }

                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = currentRequest;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    private boolean hasNewRequest() {
        // Comparison is by reference: submitting the same object that was last loaded starts no
        // new load.
        if (currentRequest != pendingRequest) {
            currentRequest = pendingRequest;
            return true;
        }
        return false;
    }

    public void submitRequest(LoadRequest request) {
        pendingRequest = request;
        startLoadIfNeeded();
    }

    public interface Loader<T, K> {
        K load(T request);
        void onResult(K result);
    }

    public static class LoadRequest<T, K> {
        public T request;
        public K result;
        public Loader<T, K> loader;
    }

}
