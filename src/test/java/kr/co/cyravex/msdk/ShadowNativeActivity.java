/*
 * Lets Robolectric create activities built on NativeActivity by replacing NativeActivity.onCreate
 * with a direct call to Activity.onCreate. ShadowGameActivity extends this shadow, so
 * GameActivity's shadow inherits this onCreate.
 */
package kr.co.cyravex.msdk;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric host for NativeActivity, which Robolectric lacks: its own onCreate needs a device's class loader and
 * native glue, so only Activity.onCreate runs.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    NativeActivity nativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // @Direct calls Activity's own onCreate without going through shadows, so the required
        // super call is made while NativeActivity's setup is skipped.
        reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
