/*
 * Runnable that holds a Context set through setContext and exposes a running flag. Its run body
 * performs no work.
 */
package com.pelvevan.common;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("NewApi")
public class BackgroundTask implements Runnable{
    private final static String TAG = "BackgroundTask";
    private Context context;
    private boolean running;

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {

    }
}
