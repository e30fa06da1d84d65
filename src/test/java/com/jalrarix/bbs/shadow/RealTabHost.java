package com.jalrarix.bbs.shadow;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** 代替 Robolectric 的假 TabHost 影子：没有任何替换方法，TabHost 照真实代码运行并启动各页 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
