/*
 * Turns a push notification into a screen to open and then finishes itself. The notification's URI
 * is parsed as JSON carrying a type, a detail type, an id and a data payload. A thread
 * notification opens PostActivity with the thread built from the payload. If no post screen was
 * started for a non-empty type, or parsing fails, SplashActivity is opened unless MainActivity is
 * already in the foreground.
 */
package com.jalrarix.bbs.ui.apn;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalrarix.androidpn.client.dto.NotificationData;
import com.jalrarix.bbs.ui.MainActivity;
import com.jalrarix.bbs.ui.SplashActivity;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.json.JSONObject;
import com.jalrarix.core.util.ActivityUtil;

import org.json.JSONException;

public class APNActivity extends BaseCommonActivity {
    /**
     * Keys read from the notification's JSON.
     */
    private String APN_TYPE = "apn_type";//消息类型
    private String APN_DETAIL_TYPE = "apn_detail_type";//详细消息类型
    private String APN_DETAIL_ID = "apn_detail_id";//ID
    private String APN_DATA = "data";//数据
    /**
     * Extra set to true on the PostActivity intent to mark a launch from a notification.
     */
    public static final String INTENT_IS_APN = "is_apn";//启动标识
    /**
     * @see com.jalrarix.core.activity.BaseCommonActivity#preparedCreate(android.os.Bundle)
     */
    @Override
    protected void preparedCreate(Bundle savedInstanceState) {

    }

    /**
     * @see com.jalrarix.core.activity.BaseCommonActivity#initView()
     */
    @Override
    protected void initView() {

    }

    /**
     * @see com.jalrarix.core.activity.BaseCommonActivity#initData()
     */
    @Override
    protected void initData() {
        // A missing extra leaves data null, so getUri throws and the outer catch takes the
        // fallback path.
        NotificationData data = (NotificationData) this.getIntent().getSerializableExtra("NOTIFICATION_DATA");
        try {
            JSONObject json = new JSONObject(data.getUri());
            String type = json.getString(APN_TYPE);//类型
            String detailtype = json.getString(APN_DETAIL_TYPE);//详细类型
            // The id value is read and discarded.
            json.getString(APN_DETAIL_ID);
            String androidData = json.getString(APN_DATA);
            if (!TextUtils.isEmpty(type)) {

                Intent intent = null;
                if ("thread".equals(type)) {//帖子列表
                    if ("thread".equals(detailtype)) {//帖子详情
                        try {
                            // The payload is parsed again with org.json to build the Thread. If
                            // that throws, intent stays null and the fallback below runs.
                            com.jalrarix.bbs.model.Thread thread = new com.jalrarix.bbs.model.Thread(new org.json.JSONObject(androidData));
                            intent = new Intent(this,PostActivity.class);
                            intent.putExtra("thread", thread);
                            intent.putExtra(INTENT_IS_APN, true);
                            startActivity(intent);
                        } catch (JSONException e) {
                            CorePreferences.ERROR(e);
                        }
                    }

                }
                // Reached for other types, other detail types or a failed thread parse. An empty
                // type skips this block, so nothing is opened.
                if (intent == null) {
                    if (!ActivityUtil.isAppOnForeground(APNActivity.this, MainActivity.class.getName())) {
                        startActivity(new Intent(APNActivity.this, SplashActivity.class));
                    }
                }
            }
        }
        catch (Exception e) {
            CorePreferences.ERROR(e);
            if (!ActivityUtil.isAppOnForeground(APNActivity.this, MainActivity.class.getName())) {
                startActivity(new Intent(APNActivity.this, SplashActivity.class));
            }
        }
        // Runs on every path, so this screen never stays open.
        finish();
    }
}
