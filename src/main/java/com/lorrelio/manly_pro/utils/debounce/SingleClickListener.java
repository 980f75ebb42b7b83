package com.lorrelio.manly_pro.utils.debounce;

import android.view.View;

public abstract class SingleClickListener implements View.OnClickListener {

    private long lastClickTime;

    public SingleClickListener() {
        this.lastClickTime = -700000000L; // far in the past so the first click always passes
    }

    @Override
    public void onClick(View v) {
        long currentTimeMillis = currentTime();
        // Clicks within 500 ms of the last accepted click are dropped. The time is recorded only
        // after onSafeClick runs, so rejected clicks never extend the window.
        if (currentTimeMillis - lastClickTime > 500L){
            onSafeClick(v);
            lastClickTime = currentTimeMillis;
        }
    }

    private long currentTime(){
        long currentTimeMillis = System.currentTimeMillis();
        // clock moved backwards: let the next click through
        if (lastClickTime > currentTimeMillis) lastClickTime = 0L;
        return currentTimeMillis;
    }

    public abstract void onSafeClick(View v);
}
