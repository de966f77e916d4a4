/*
 * Robolectric shadow that makes NativeActivity.onCreate run only Activity.onCreate on the real
 * object, so activities that extend NativeActivity can be built and driven through their lifecycle
 * in tests.
 */
package jp.obririx.android.common.iab;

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

/** The host's part: Robolectric loads no native library, so NativeActivity.onCreate runs Activity's part only. */
@Implements(NativeActivity.class)
public class ShadowNativeActivityForTest extends ShadowActivity
{
    /**
     * Robolectric injects the activity being shadowed here, and the reflector call targets it.
     */
    @RealObject private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState)
    {
        // @Direct calls the real Activity.onCreate body instead of any shadow implementation, so
        // Activity's own setup still happens.
        reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
    }

    /**
     * Typed as Activity so the call resolves to Activity's onCreate, not NativeActivity's.
     */
    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
