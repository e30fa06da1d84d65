/*
 * Shows one special event, picked by the activeid intent extra, as a pull-to-refresh grid of
 * submitted pictures beside its HTML description, and lets a signed-in user add a picture to it.
 * Two background tasks run at start: getSpecialAllPicList fills the grid through PhotoAdapter, and
 * getSpecialInfo fetches the event Subject, renders its HTML with network images and stores it in
 * info. The camera button and the upload step later read info. A picture goes from a popup (camera
 * or gallery) through the system crop activity into tempfile, and onActivityResult chains these
 * steps by request code before passing the file to UpLoadActivity. Two broadcasts reload the grid
 * or close the popup.
 */
package com.jalrarix.bbs.photos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.PhotoAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Atlas;
import com.jalrarix.bbs.model.Subject;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.ui.me.BindMobileActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.adapter.BaseListAdapter;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.BaseGridAsyncTask;
import com.jalrarix.core.util.RefreshInfo;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshBase;
import com.jalrarix.core.view.pulltorefresh.PullToRefreshGridView;
import com.jalrarix.whbbs.activity.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class SpecialDetailActivity extends BaseCommonActivity {
    private PhotoAdapter photo_Adapter;
    private PullToRefreshGridView mPullRefreshGridView;
    private BBSApplication hfbbs;
    private RefreshInfo refreshInfo;
    private String activeid;
    private RadioButton bt_subject_picture;
    private RadioButton bt_subject_text;
    private RadioGroup bt_publish_type_group;
    private TextView txt_subject;
    private TextView no_atlas;
    private TextView reply_click;
    private TextView event_title;
    private int publishType = 1;
    private Button btn_camera;
    private Subject info;
    private View cameraLayout;
    private PopupWindow camera_pup;
    private Button btn_take_photo;
    private Button btn_choose_photo;
    private Button btn_cancle;
    private Button top_back_btn;
    /**
     * Request codes and result check values for onActivityResult: PHOTONONE is compared against
     * resultCode, and the other three against requestCode to tell which step of the
     * pick-crop-upload chain has returned.
     */
    public final static int PHOTONONE = 0;// 无照片
    public final static int PHOTOHRAPH = 1;// 拍照
    public final static int PHOTOZOOM = 2; // 缩放
    public final static int PHOTORESOULT = 3;// 结果
    public final static String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Static, so every instance of this activity shares it; it serves as the camera output, the
     * crop output and the file sent to UpLoadActivity.
     */
    public static File tempfile; // 全局
    /**
     * Path from which initView builds tempfile; the take-photo handler creates the matching folder
     * before writing.
     */
    private String filename = "/sdcard/whbbs/cc.jpg";
    /**
     * Last list returned by the picture load, or null after a failed load; the tab listener reads
     * it to decide whether to show the no-pictures notice.
     */
    private List<Atlas> atlas_list;
    private int avgpage = 20;
    private String activename;
    /**
     * Sent with fromType to UpLoadActivity so it can tell which screen started the upload.
     */
    private String from = "SPECIALDETAILACTIVITY";
    private int fromType = 1;


    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }

    };

    @Override
    protected void preparedCreate(Bundle savedInstanceState) {
        setContentView(R.layout.special_detail_layout);
        hfbbs = (BBSApplication) getApplication();
        // Paired with the unregisterReceiver calls in onDestroy; each receiver lives exactly as
        // long as the activity.
        registerReceiver(refershReceiver, new IntentFilter(
                "com.jalrarix.bbs.action.refreshatlas"));
        registerReceiver(camera_pupReceiver, new IntentFilter(
                "com.jalrarix.bbs.action.reset_camera_popuwindow"));
    }

    @Override
    protected void initView() {
        // Only builds the File object; the file itself is created on disk when the take-photo
        // button is pressed.
        tempfile = new File(filename);
        reply_click = (TextView) findViewById(R.id.reply_click);
        no_atlas = (TextView) findViewById(R.id.no_atla);
        bt_subject_picture = (RadioButton) findViewById(R.id.bt_subject_picture);
        bt_subject_text = (RadioButton) findViewById(R.id.bt_subject_text);
        txt_subject = (TextView) findViewById(R.id.txt_subject_detail);
        event_title = (TextView) findViewById(R.id.event_title);
        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
        refreshInfo = new RefreshInfo();
        refreshInfo.setAvgpage(30);
        mPullRefreshGridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(
                            AdapterView<?> arg0,
                            View v,
                            int position,
                            long id) {
                        // Opens the detail screen of the tapped picture, passing its contentid;
                        // position indexes the adapter directly.
                        Intent intent = new Intent(SpecialDetailActivity.this,
                                AtlasDetailActivity.class);
                        intent.putExtra(
                                "contentid",
                                ((Atlas) photo_Adapter.getItem(position))
                                        .getContentid());
                        startActivity(intent);

                    }
                });
        bt_publish_type_group = (RadioGroup) findViewById(R.id.bt_subject_group);
        bt_publish_type_group
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    // Switches between the picture grid and the text description. The picture tab
                    // also shows the no-pictures notice when atlas_list is null or empty, for
                    // example after a failed or empty load.
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.bt_subject_picture) {
                            txt_subject.setVisibility(View.GONE);
                            mPullRefreshGridView.setVisibility(View.VISIBLE);
                            bt_subject_picture.setTextColor(Color.WHITE);
                            bt_subject_text.setTextColor(Color.BLACK);
                            if (atlas_list == null || atlas_list.size() == 0) {
                                no_atlas.setVisibility(View.VISIBLE);
                            } else {
                                no_atlas.setVisibility(View.GONE);
                            }
                        } else if (checkedId == R.id.bt_subject_text) {
                            txt_subject.setVisibility(View.VISIBLE);
                            no_atlas.setVisibility(View.GONE);
                            mPullRefreshGridView.setVisibility(View.GONE);
                            bt_subject_text.setTextColor(Color.WHITE);
                            bt_subject_picture.setTextColor(Color.BLACK);
                        }
                    }
                });
        // Starts on the picture tab, matching the text colours set at the end of this method.
        txt_subject.setVisibility(View.GONE);
        mPullRefreshGridView.setVisibility(View.VISIBLE);
        btn_camera = (Button) findViewById(R.id.btn_camera);
        top_back_btn=(Button)findViewById(R.id.top_back_btn);
        top_back_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });
        btn_camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // info is assigned only in getSpecialInfo.onPostExecute, so this handler relies on
                // that load having completed; that is also where the camera button is made
                // visible.
                CorePreferences.DEBUG("********info.getIsneedmobile()*******" + info.getIsneedmobile());

                // Checks run in order. A user who is not logged in goes to LoginActivity. If the
                // event needs a mobile number (isneedmobile "1") and the current user's bound
                // mobile is empty, the user goes to BindMobileActivity. Otherwise the photo popup
                // opens at the bottom of the screen.
                if (!hfbbs.isReady()) {
                    Intent intent = new Intent(SpecialDetailActivity.this,
                            LoginActivity.class);
                    startActivity(intent);
                } else if (info.getIsneedmobile().equals("1")&&hfbbs.getUserBindedMobile(hfbbs.getCurrentUser().getUid()).equals("")) {
                    Intent intent = new Intent(SpecialDetailActivity.this,
                            BindMobileActivity.class);
                    startActivity(intent);
                } else {
                    camera_pup.showAtLocation(
                            findViewById(R.id.event_title),
                            Gravity.BOTTOM, 0, 0);
                }
            }

        });
        // 默认是赛图
        bt_subject_picture.setTextColor(Color.WHITE);
        bt_subject_text.setTextColor(Color.BLACK);
    }

    @Override
    protected void initData() {
        // Read before either task starts, since both send activeid to the API.
        activeid = getIntent().getStringExtra("activeid");
        photo_Adapter = new PhotoAdapter(this, mHandler);
        // Pulling down reloads through refreshDate; pulling up asks for the next page through
        // getMoreDate.
        mPullRefreshGridView.setAdapter(photo_Adapter);
        mPullRefreshGridView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
                    // 下拉刷新
                    public void onHeaderRefresh() {
                        refreshDate();
                    }

                    // 上拉取更多
                    public void onFooterRefresh() {
                        getMoreDate();
                    }

                });
        // Retry link shown after a failed picture load; it reruns both the grid load and the
        // event-info load.
        reply_click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshDate();
                // 重新获取信息
                new getSpecialInfo().execute();
            }

        });
        // The popup must exist before the camera button can show it.
        setCamera();
        refreshDate();
        new getSpecialInfo().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 刷新数据
     */
    private void refreshDate() {
        // The refresh flag tells BaseGridAsyncTask whether this is a reload or a next-page load;
        // the task reads the page number from the same shared RefreshInfo.
        refreshInfo.refresh = true;
        new getSpecialAllPicList(this, mPullRefreshGridView, refreshInfo,
                photo_Adapter).execute();
    }

    /**
     * 获取更多数据
     */
    private void getMoreDate() {
        refreshInfo.refresh = false;
        new getSpecialAllPicList(this, mPullRefreshGridView, refreshInfo,
                photo_Adapter).execute();
    }

    /**
     * Loads one page of pictures for activeid in the background, then updates the grid and the
     * empty and error views once it finishes.
     */
    private class getSpecialAllPicList extends BaseGridAsyncTask<Atlas> {

        public getSpecialAllPicList(Context context,
                                    PullToRefreshGridView listView, RefreshInfo listRefresh,
                                    BaseListAdapter<?> adapter) {
            super(context, listView, listRefresh, adapter);
        }

        @Override
        public List<Atlas> onDoInBackgroup() throws NetworkUnavailableException,
                HtppApiException, HttpParseException {
            try {
                // Passes the page minus one, so page 1 in RefreshInfo becomes page 0 in the
                // request. Client-protocol, JSON and IO errors are printed and turned into a null
                // result, which onAfterRefresh treats as a failure.
                return hfbbs.getApi().getSpecialAllPicList(
                        activeid, listRefresh.page - 1, true);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onAfterRefresh(List<Atlas> atlas) {
            // Saved before the null check so the tab listener also sees a failed load.
            atlas_list = atlas;
            // Null means the load failed: the grid is emptied and hidden, and the retry text takes
            // its place.
            if (atlas == null) {
                Toast.makeText(SpecialDetailActivity.this, "数据加载失败",
                        Toast.LENGTH_SHORT).show();
                photo_Adapter.clear();
                reply_click.setVisibility(View.VISIBLE);
                mPullRefreshGridView.setVisibility(View.GONE);
                reply_click.setText(R.string.atlas_reply_click);
                no_atlas.setVisibility(View.GONE);
            } else {
                // Both pull-down and pull-up loads end here, and each one replaces the adapter's
                // contents with the returned list instead of appending to it.
                photo_Adapter.clear();
                photo_Adapter.addAll(atlas);
                photo_Adapter.notifyDataSetChanged();
                reply_click.setVisibility(View.GONE);
                // 没有数据
                if (atlas.size() == 0) {
                    no_atlas.setVisibility(View.VISIBLE);
                    mPullRefreshGridView.setVisibility(View.GONE);
                } else {
                    no_atlas.setVisibility(View.GONE);
                    mPullRefreshGridView.setVisibility(View.VISIBLE);
                }

            }
            // Runs the base class's completion handling after this class has updated its own
            // views.
            super.onAfterRefresh(atlas);
        }

    }

    /**
     * Builds the photo-source popup once; its three buttons start the camera, open the gallery or
     * close the popup.
     */
    private void setCamera() {
        cameraLayout = View.inflate(this, R.layout.camera_popview_layout, null);

        camera_pup = new PopupWindow(cameraLayout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable, together with outside-touchable and focusable, lets a touch
        // outside the popup dismiss it.
        camera_pup.setBackgroundDrawable(new BitmapDrawable());
        camera_pup.setAnimationStyle(R.style.AnimationFade);
        camera_pup.setOutsideTouchable(true);
        camera_pup.setFocusable(true);

        btn_take_photo = (Button) cameraLayout
                .findViewById(R.id.btn_take_photo);
        btn_choose_photo = (Button) cameraLayout
                .findViewById(R.id.btn_choose_photo);
        btn_cancle = (Button) cameraLayout.findViewById(R.id.btn_cancle);

        btn_take_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The folder and an empty file are created first so the camera app has a target to
                // write into through EXTRA_OUTPUT; if creation fails, the no-SD-card toast appears
                // instead.
                File Pfolder = new File("/sdcard/whbbs/");
                if (!Pfolder.exists()) {
                    Pfolder.mkdirs();
                }
                try {
                    if (!tempfile.exists()) {
                        tempfile.createNewFile();
                    }

                    if (tempfile != null && tempfile.exists()) {
                        Intent takePictureIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(tempfile));
                        // The result returns to onActivityResult as PHOTOHRAPH, which sends
                        // tempfile on to cropping.
                        startActivityForResult(takePictureIntent, PHOTOHRAPH);
                    } else {
                        Toast.makeText(SpecialDetailActivity.this,
                                R.string.no_sd_info, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(SpecialDetailActivity.this,
                            R.string.no_sd_info, Toast.LENGTH_SHORT).show();
                }
            }
        });

        btn_choose_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 从相册选择照片
                Intent intentAlbum = new Intent(Intent.ACTION_GET_CONTENT, null);
                intentAlbum.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        IMAGE_UNSPECIFIED);
                startActivityForResult(intentAlbum, PHOTOZOOM);
            }
        });

        btn_cancle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (camera_pup != null) {
                    camera_pup.dismiss();
                }
            }
        });

        cameraLayout.setOnKeyListener(new android.view.View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (camera_pup != null) {
                        camera_pup.dismiss();
                    }
                }
                // Returns false, so the back key is not consumed after the popup closes.
                return false;
            }
        });

    }

    /**
     * Fired by the refresh-atlas broadcast; reloads the grid from the first page.
     */
    public BroadcastReceiver refershReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            refreshDate();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled step (result code 0, the value of RESULT_CANCELED) stops the chain.
        if (resultCode == PHOTONONE)
            return;
        switch (requestCode) {
            // The camera wrote straight into tempfile, so cropping reads and writes the same file.
            // This runs before the null-data check because a camera call with EXTRA_OUTPUT may
            // return no data intent.
            case PHOTOHRAPH:
                // 裁剪拍照的图像文件
                startPhotoZoom(Uri.fromFile(tempfile), Uri.fromFile(tempfile));
                break;
            }
            if (data == null)
                return;
            switch (requestCode) {
                // Gallery pick: the picked image is cropped into tempfile.
                case PHOTOZOOM:
                    // 缩放
                    startPhotoZoom(data.getData(), Uri.fromFile(tempfile));
                    break;
                // Crop finished: tempfile now holds the square image, which goes to UpLoadActivity
                // with the event id and the title tag from info, set earlier by getSpecialInfo.
                case PHOTORESOULT:
                    // 处理结果
                    Intent intent = new Intent(SpecialDetailActivity.this,
                            UpLoadActivity.class);
                    intent.putExtra("from", from);
                    intent.putExtra("fromType", fromType);
                    intent.putExtra("activeid", activeid);
                    intent.putExtra("activename", info.getTitletag());
                    intent.putExtra("file", tempfile);
                    startActivity(intent);
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

    /**
     * Starts the system crop action on input, asking for a 1:1 square scaled to 800 by 800 pixels
     * and written to output; the result returns as PHOTORESOULT.
     */
    public void startPhotoZoom(Uri input, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(input, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 800);
        intent.putExtra("outputY", 800);
        intent.putExtra("scale", true);
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * Fetches the event Subject and converts its HTML description to a Spanned in the background,
     * because the image getter downloads each embedded image synchronously.
     */
    private class getSpecialInfo extends AsyncTask<Boolean, Void, Subject> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible on the UI thread.
         */
        private Spanned content; // 专题介绍，其中的网络图片在后台取得
        private Html.ImageGetter imageGetter = new Html.ImageGetter() {
            // Called by Html.fromHtml for each img tag; if the stream can't be opened or decoded,
            // the result is null and this getter supplies no drawable for that image.
            public Drawable getDrawable(String source) {
                Drawable drawable = null;
                try (InputStream in = new URL(source).openStream()) {
                    drawable = Drawable.createFromStream(in, ""); // 获取网路图片
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
                if (drawable == null) { // 取到的不是图片
                    return null;
                }
                // Bounds are set to the image's natural size; without set bounds, a Drawable draws
                // at zero size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());
                return drawable;
            }
        };

        @Override
        protected Subject doInBackground(Boolean... params) {
            try {
                Subject subject = hfbbs.getApi().getSpecialInfo(activeid);
                if (subject != null) {
                    // content stays null when the API returns null; onPostExecute then takes the
                    // failure branch and never reads it.
                    content = Html.fromHtml(subject.getContent(), imageGetter, null);
                }
                return subject;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The loading dialog covers the whole fetch and is dismissed in onPostExecute on both
            // success and failure.
            showLoadingDialog();
        }

        @Override
        protected void onPostExecute(Subject subject) {
            if (subject == null) {
                Toast.makeText(SpecialDetailActivity.this, "数据加载失败",
                        Toast.LENGTH_SHORT).show();
            } else {
                // Stored for the camera button checks and for the title tag sent to
                // UpLoadActivity.
                info = subject;
                txt_subject.setText(content);
                event_title.setText(subject.getTitle());
                // Only an event whose isend is "0" shows the camera button; for any other value,
                // this code leaves the button's visibility as it was.
                if (subject.getIsend().equals("0")) { //活动没结束
                    btn_camera.setVisibility(View.VISIBLE);
                }
            }
            dismissLoadingDialog();

        }

    }

    /**
     * Closes the photo popup when the reset-popup broadcast arrives.
     */
    public BroadcastReceiver camera_pupReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (camera_pup != null) {
                camera_pup.dismiss();
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(refershReceiver);
        unregisterReceiver(camera_pupReceiver);
        super.onDestroy();
    }
}
