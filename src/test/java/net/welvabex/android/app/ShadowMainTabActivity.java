package net.welvabex.android.app;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Lets TabActivity run its own code (its tab_content layout with the TabHost and TabWidget), where
 * Robolectric's shadow would hand out an unattached TabHost. Registered in robolectric.properties.
 * The TabHost shadow still records the tabs; AppHost opens a tab's activity from its intent.
 */
@Implements(TabActivity.class)
public class ShadowMainTabActivity extends ShadowActivityGroup {
}
