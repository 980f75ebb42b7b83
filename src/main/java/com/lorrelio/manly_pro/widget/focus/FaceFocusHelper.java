package com.lorrelio.manly_pro.widget.focus;

import com.lorrelio.manly_pro.utils.EventDispatcher;
import com.squareup.otto.Subscribe;

/**
 * Which face frame is the active one when several are shown: activating one tells the others,
 * through the event bus they are registered on while attached, to step back.
 */
public class FaceFocusHelper {
    private final FocusRedrawListener owner;
    private boolean active;

    public FaceFocusHelper(FocusRedrawListener owner) {
        this.owner = owner;
    }

    public boolean isActive() {
        return active;
    }

    public void activate() {
        active = true;
        owner.refresh();
        EventDispatcher.getInstance().post(new FaceFocusEvent(this));
    }

    @Subscribe
    public void onFaceFocus(FaceFocusEvent event) {
        if (event.helper != this && active) {
            active = false;
            owner.refresh();
        }
    }

    public static class FaceFocusEvent {
        final FaceFocusHelper helper;

        FaceFocusEvent(FaceFocusHelper helper) {
            this.helper = helper;
        }
    }
}
