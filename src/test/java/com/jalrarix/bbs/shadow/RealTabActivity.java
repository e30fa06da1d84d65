package com.jalrarix.bbs.shadow;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** 代替 Robolectric 的假 TabActivity 影子，让 getTabHost 返回布局里的 TabHost */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivityGroup {
}
