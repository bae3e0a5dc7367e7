/*
 * Shadow classes for TabHost, TabSpec and TabActivity that declare no @Implementation methods, so
 * when these shadows are registered in place of Robolectric's own, the framework code runs for
 * those classes. The nested sandbox shadow keeps activity starts from that real code out of the
 * SDK sandbox check.
 */
package so.qaz.card;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost, TabActivity and LocalActivityManager run under Robolectric, so that
 * MainActivity's tabs start their BaseActivityGroups as on a phone.
 */
public class RealTabShadows {

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivity {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SdkSandboxShadow {
        /**
         * Always answers false, so no intent is treated as a sandbox activity intent.
         */
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
