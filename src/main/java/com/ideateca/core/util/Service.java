package com.ideateca.core.util;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

/**
 * Base of the services that the native engine drives. The engine hands its service pointer in
 * through init and takes it back through end; events reach the native side only while it is set.
 */
public class Service {

    /**
     * The activity used by the service.
     */
    protected Activity activity;

    /**
     * Pointer to the native service, 0 before init and after end.
     */
    protected long nativeServicePtr = 0;

    /**
     * The base keeps only the activity; any properties are left to subclasses.
     */
    public Service(final Activity activity, final Map<String, Object> properties) {
        this.activity = activity;
    }

    public void init(long servicePtr) {
        nativeServicePtr = servicePtr;
    }

    /**
     * Once this runs, hasValidNativeServicePtr is false until init is called again.
     */
    public void end() {
        nativeServicePtr = 0;
    }

    public boolean hasValidNativeServicePtr() {
        return nativeServicePtr != 0;
    }

    /**
     * Activity results are handled by the services that start activities; the base handles none.
     */
    public boolean handleContent(int requestCode, int resultCode, Intent data) {
        // False means the request code was not taken, so the result can go to another handler.
        return false;
    }
}
