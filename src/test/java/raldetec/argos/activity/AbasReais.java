package raldetec.argos.activity;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows fake the tabs and give the TabWidget no tab views, which the tab screens read. With
 * these empty shadows (@Config(shadows = ...)) the real TabActivity, TabHost and TabSpec run.
 */
public class AbasReais {
	@Implements(TabActivity.class)
	public static class Atividade extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Aba {
	}
}
