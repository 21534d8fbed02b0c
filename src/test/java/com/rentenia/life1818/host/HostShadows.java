package com.rentenia.life1818.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Pass-through shadows so that real TabHost/TabActivity/LocalActivityManager code runs. */
public class HostShadows {
	@Implements(TabHost.class) public static class Host extends ShadowViewGroup {}
	@Implements(TabHost.TabSpec.class) public static class Spec {}
	@Implements(ActivityGroup.class) public static class Group extends ShadowActivity {}
	@Implements(TabActivity.class) public static class Tabs extends Group {}

	@Implements(LocalActivityManager.class)
	public static class Lam {
		@RealObject LocalActivityManager real;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			LamReflector r = reflector(LamReflector.class, real);
			Window w = r.startActivity(id, intent);
			Activity child = real.getActivity(id);
			if (child != null) Shadows.shadowOf(child).setParent(r.getParent());
			return w;
		}
	}

	@ForType(LocalActivityManager.class)
	interface LamReflector {
		@Direct Window startActivity(String id, Intent intent);
		@Accessor("mParent") Activity getParent();
	}

	@Implements(SdkSandboxActivityAuthority.class)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) { return false; }
	}
}
