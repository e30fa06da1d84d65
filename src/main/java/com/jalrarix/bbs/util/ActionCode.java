/*
 * Constant strings used as action names, all under one package-style prefix. The code that sends
 * an action and the code that listens for it must use the same constant to match.
 */
package com.jalrarix.bbs.util;

/*
 * 定义各种Action的ID值。
 */
public class ActionCode {

	public static final String ATLAS_REFRESH = "com.jalrarix.bbs.action.refreshatlas";

	public static final String GETTAG = "com.jalrarix.bbs.action.getTag";

	public static final String ATLAS_DETAIL_REFRESH = "com.jalrarix.bbs.action.refreshatlasdetail";

	public static final String ATLAS_REFERSHRECEIVER = "com.jalrarix.bbs.action.AtlasrefershReceiver";

	public static final String RESET_CAMERA_POPUWINDOW = "com.jalrarix.bbs.action.reset_camera_popuwindow";
	public static final String INTENT_ACTION_BIND_MOBILE_STATUS_CHANGE = "com.jalrarix.bbs.action.BIND_MOBILE_STATUS_CHANGE";
	
}
