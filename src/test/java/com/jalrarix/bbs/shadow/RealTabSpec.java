package com.jalrarix.bbs.shadow;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** 代替 Robolectric 的假 TabSpec 影子，页签与内容照真实代码建立 */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
