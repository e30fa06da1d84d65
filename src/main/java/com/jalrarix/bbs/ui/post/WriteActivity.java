/*
 * Runs a compose screen for a new forum thread or a reply, with an optional tag, emoticons and up
 * to three uploaded pictures. preparedCreate reads the forum, thread and post extras and builds
 * the form. A non-null thread selects reply mode; otherwise posting stays blocked until
 * checkForumCanPost reports the forum open. Pictures go from camera or album through a crop step
 * into tempfile, then UploadMoreImages sends the file and adds the returned URL to write's list,
 * which resetPic shows and picHandler trims. doSubmit checks the fields and AddPost sends them
 * along with that list.
 */
package com.jalrarix.bbs.ui.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.FacesAdapter;
import com.jalrarix.bbs.adapter.WritePicGalleryAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Post;
import com.jalrarix.bbs.model.Write;
import com.jalrarix.bbs.ui.login.LoginActivity;
import com.jalrarix.bbs.util.Map_ValueGetKey;
import com.jalrarix.bbs.util.TextUtil;
import com.jalrarix.bbs.view.KeyboardListenRelativeLayout;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.bean.common.CommonResultInfo;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.task.CommonAsyncTask;
import com.jalrarix.core.util.ActivityUtil;
import com.jalrarix.core.view.ConfirmDialog;
import com.jalrarix.whbbs.activity.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteActivity extends BaseCommonActivity {
    private BBSApplication hfbbs;

    private Button top_do_btn, button_photo, tag_spinner;
    private Button button_album, button_face;
    private Button top_back_btn, btn_take_photo, btn_choose_photo, btn_cancle, btn_keyboard;
    private View more_photo_layout;
    private GridView face_grid;
    private FacesAdapter gridAdapter;
    private EditText post_title, post_content;
    private ImageView post_photo_left, post_photo_middle, post_photo_right;
    private PopupWindow camera_pup;
    private View cameraLayout;
    private KeyboardListenRelativeLayout relativeLayout;
    private InputMethodManager imm;
    private LinearLayout face_layout;

    private View faceView, tag_layout, forum_layout;
    private TextView title_num, top_nav_title, post_quote, forum_text;
    private RelativeLayout post_quote_layout;

    /**
     * True while the emoticon panel counts as open; toggleFace, both focus listeners and the back
     * key read and flip it.
     */
    private boolean isface = true;
    /**
     * True means the next press of btn_keyboard shows the soft keyboard; false means it hides it.
     */
    private boolean iskeyboard = true;
    /**
     * Height of the emoticon panel in dp, scaled by the app density when faceView is laid out,
     * e.g. 200 × 1.5 = 300 px.
     */
    private int inputSoftHeight = 200;
    private File tempfile;
    /**
     * Fixed path shared by the camera output, the crop output and the upload source, so each photo
     * step overwrites the same file.
     */
    private String filename = "/sdcard/whbbs/cc.jpg";
    private String from_type; // 回复:post_reply，引用：post_quote

    private Forum forum;
    private com.jalrarix.bbs.model.Thread thread;
    private Post post;

    /**
     * Snapshot of both fields taken in doSubmit, so AddPost's background thread reads fixed
     * strings instead of the EditTexts.
     */
    private String postTitle, postContent;
    private String toast;

    private Bitmap photo_left;

    /**
     * Holds the URLs of uploaded pictures; created in initData, and the album button, picHandler
     * and the upload callback all read it.
     */
    private Write write;
    /**
     * Stays null until the user picks a tag, and is passed to addPost as it is.
     */
    private String typeid;

    Gallery gallery_pic;
    WritePicGalleryAdapter gallery_write_pic_adapter;

    /**
     * Counts onResume calls so the login gate can tell the first resume from a return from
     * LoginActivity.
     */
    private int resumeCount = 0;
    
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Request codes for startActivityForResult: PHOTOHRAPH for the camera, PHOTOZOOM for the album
     * pick and PHOTORESOULT for the crop; onActivityResult branches on them.
     */
    public static final int PHOTONONE = 0;
    public static final int PHOTOHRAPH = 1;
    public static final int PHOTOZOOM = 2;
    public static final int PHOTORESOULT = 3;

    @Override
    protected void preparedCreate(Bundle savedInstanceState) {
        setContentView(R.layout.write);

        hfbbs = (BBSApplication) getApplication();

        relativeLayout = (KeyboardListenRelativeLayout) findViewById(R.id.keyboardRelativeLayout);

        imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Created here, before setCamera and onActivityResult use it.
        tempfile = new File(filename);
        from_type = getIntent().getStringExtra("from_type");// 回复:post_reply，引用：post_quote
        forum = (Forum) getIntent().getSerializableExtra("forum");
        thread = (com.jalrarix.bbs.model.Thread) getIntent().getSerializableExtra("thread");
        post = (Post) getIntent().getSerializableExtra("post");

        top_nav_title = (TextView) findViewById(R.id.top_nav_title);
        top_nav_title.setText("新主题");

        toast = "您还没有输入内容哦";

        tag_layout = findViewById(R.id.tag_layout);
        forum_layout = findViewById(R.id.forum_layout);
        forum_text = (TextView) findViewById(R.id.forum_text);
        tag_spinner = (Button) findViewById(R.id.tag_spinner);

        // Reply mode: the tag row is hidden because tags are only offered when a new thread is
        // created.
        if (thread != null) {
            top_nav_title.setText("回复");
            toast = "您还没有输入内容哦";
            tag_layout.setVisibility(View.GONE);
        } else {

            forum_layout.setVisibility(View.VISIBLE);
            forum_text.setText(Html.fromHtml(forum.getName()));

            // The labels are built once, in the same order as forum.getTags(), so the dialog's
            // which index picks both the label and the typeid.
            if (forum.getTags() != null) {
                tag_spinner.setText("请选择分类");

                final Spanned[] tags = new Spanned[forum.getTags().size()];
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = Html.fromHtml(forum.getTags().get(i).getTypename());
                }

                tag_spinner.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        new AlertDialog.Builder(WriteActivity.this).setItems(tags, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tag_spinner.setText(Html.fromHtml(forum.getTags().get(which).getTypename()));
                                typeid = forum.getTags().get(which).getTypeid();
                            }
                        }).create().show();
                    }
                });
            } else {
                tag_layout.setVisibility(View.GONE);
            }

        }

        face_layout = (LinearLayout) findViewById(R.id.face_layout);
        post_quote_layout = (RelativeLayout) findViewById(R.id.post_quote_layout);

        top_do_btn = (Button) findViewById(R.id.top_do_btn);
        post_title = (EditText) findViewById(R.id.post_title);
        title_num = (TextView) findViewById(R.id.title_num);
        post_content = (EditText) findViewById(R.id.post_content);
        post_content.setHint(toast);
        post_quote = (TextView) findViewById(R.id.post_quote);

        button_photo = (Button) findViewById(R.id.button_photo);
        button_album = (Button) findViewById(R.id.button_album);

        // The same button sends in both modes; only its picture differs.
        if (thread != null) {
            top_do_btn.setBackgroundResource(R.drawable.button_reply);
        } else {
            top_do_btn.setBackgroundResource(R.drawable.button_send);
        }
        top_do_btn.setVisibility(View.VISIBLE);
        top_do_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });

        top_back_btn = (Button) findViewById(R.id.top_back_btn);
        top_back_btn.setVisibility(View.VISIBLE);
        top_back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        button_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                camera_pup.showAtLocation(WriteActivity.this.findViewById(R.id.bottom_write_layout), Gravity.BOTTOM, 0, 0);
            }
        });
        // Refuses a fourth picture here; button_photo has no count check of its own but is hidden
        // once the upload callback reaches three.
        button_album.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (write.getWrite_pic().size() >= 3) {
                    showToast("最多只能上传三张图片");
                } else {
                    camera_pup.showAtLocation(WriteActivity.this.findViewById(R.id.bottom_write_layout), Gravity.BOTTOM, 0, 0);
                }
            }
        });

        // Prefills the title with a prefix and the thread subject and blocks focus on it, so
        // doSubmit's title check always passes in reply mode.
        if (thread != null) {
            post_title.setText("回复：" + thread.getSubject());
            post_title.setFocusable(false);
        }

        // Shows the quoted message with its img tags filtered out; a non-null post also lets
        // doSubmit accept empty content.
        if (post != null) {
            post_quote_layout.setVisibility(View.VISIBLE);
            post_quote.setText(Html.fromHtml(TextUtil.fiterHtmlTag(post.getMessage(), "img")));
        }

        button_face = (Button) findViewById(R.id.button_face);
        button_face.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFace();
            }
        });

        btn_keyboard = (Button) findViewById(R.id.btn_keyboard);
        btn_keyboard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both fields are asked, so the keyboard comes up for whichever one holds focus.
                if (iskeyboard) {
                    imm.showSoftInput(post_title, InputMethodManager.SHOW_FORCED);
                    imm.showSoftInput(post_content, InputMethodManager.SHOW_FORCED);
                    iskeyboard = false;
                } else if (!iskeyboard) {
                    imm.hideSoftInputFromWindow(post_title.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(post_content.getWindowToken(), 0);
                    iskeyboard = true;
                }
            }
        });

        // Inflated once and reused; toggleFace, the focus listeners and the back key add it to
        // face_layout or remove it.
        faceView = super.getLayoutInflater().inflate(R.layout.face, null);
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, (int) (inputSoftHeight * hfbbs.getDensity()));
        faceView.setLayoutParams(lp);
        face_grid = (GridView) faceView.findViewById(R.id.face_grid);

        gridAdapter = new FacesAdapter(this);
        // The grid shows the values of the faces map; a click maps the chosen value back to its
        // key text through Map_ValueGetKey.
        gridAdapter.addAll(new ArrayList<>(hfbbs.getFaces().values()));
        gridAdapter.notifyDataSetChanged();
        face_grid.setAdapter(gridAdapter);
        face_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String key = (String) new Map_ValueGetKey(hfbbs.getFaces()).getKey(gridAdapter.getItem(arg2));
                // Inserts the key at the cursor, then rebuilds the whole text with images through
                // TextUtil.getTextWithImage. setText moves the cursor, so it is put back after the
                // key, e.g. cursor 5 and a 4-character key give cursor 9.
                int index = post_content.getSelectionStart();

                post_content.getText().insert(index, key);
                post_content.setText(TextUtil.getTextWithImage(WriteActivity.this, post_content.getText().toString()));

                post_content.setSelection(index + key.length());
            }
        });

        post_title.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the title closes the emoticon panel and asks for the keyboard, once per
                // open panel.
                if (isface) {
                    button_face.setBackgroundResource(R.drawable.button_face);
                    face_layout.removeView(faceView);
                    face_layout.setVisibility(View.GONE);
                    imm.showSoftInput(post_title, 0);
                    isface = false;
                }
            }
        });
        post_title.addTextChangedListener(new TextWatcher() {

            private CharSequence temp;
            private int editStart;
            private int editEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                editStart = post_title.getSelectionStart();
                editEnd = post_title.getSelectionEnd();
                // Shows how many of the 40 allowed characters are left, e.g. 32 typed gives 8.
                title_num.setText(40 - temp.length() + "");

                // Past 40 characters it warns and deletes the character before the cursor, along
                // with any selected range, then puts the text back and sets the cursor again.
                if (temp.length() > 40) {
                    Toast.makeText(WriteActivity.this,
                            "你输入的字数已经超过了限制！", Toast.LENGTH_SHORT)
                            .show();
                    s.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    post_title.setText(s);
                    post_title.setSelection(tempSelection);
                }
            }
        });

        post_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the content closes the emoticon panel the same way, and clearing
                // iskeyboard makes the next keyboard press hide the keyboard.
                if (isface) {
                    button_face.setBackgroundResource(R.drawable.button_face);
                    face_layout.removeView(faceView);
                    face_layout.setVisibility(View.GONE);
                    imm.showSoftInput(post_content, 0);
                    isface = false;
                }
                if (iskeyboard) {
                    iskeyboard = false;
                }
            }
        });
        
        // Replies can be sent at once; a new thread waits for checkForumCanPost to re-enable the
        // button or close the screen.
        if (thread != null) {
            top_do_btn.setClickable(true);
        } else {
            top_do_btn.setClickable(false);
            new checkForumCanPost().execute();
        }
    }

    /**
     * Builds the picture popup shown by both photo buttons. The background drawable together with
     * focusable and outside-touchable lets a touch outside the popup dismiss it.
     */
    private void setCamera() {
        cameraLayout = View.inflate(this, R.layout.camera_popview_layout, null);
        camera_pup = new PopupWindow(cameraLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        camera_pup.setBackgroundDrawable(new BitmapDrawable());
        camera_pup.setAnimationStyle(R.style.AnimationFade);
        camera_pup.setOutsideTouchable(true);
        camera_pup.setFocusable(true);

        btn_take_photo = (Button) cameraLayout.findViewById(R.id.btn_take_photo);
        btn_choose_photo = (Button) cameraLayout.findViewById(R.id.btn_choose_photo);
        btn_cancle = (Button) cameraLayout.findViewById(R.id.btn_cancle);

        btn_take_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Creates the folder first so createNewFile has a parent directory to write into.
                File floder = new File("/sdcard/whbbs/");
                if (!floder.exists()) {
                    floder.mkdirs();
                }

                try {
                    if (!tempfile.exists())
                        tempfile.createNewFile();
                    // The camera is told to write into tempfile through EXTRA_OUTPUT, so
                    // onActivityResult reads the file rather than the returned intent.
                    if (tempfile != null && tempfile.exists()) {
                        Intent shootIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        shootIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempfile));
                        startActivityForResult(shootIntent, PHOTOHRAPH);
                    } else {
                        Toast.makeText(WriteActivity.this, R.string.no_sd_info, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        btn_choose_photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens a picker for images; the chosen URI arrives in onActivityResult under
                // PHOTOZOOM.
                Intent intentAlbum = new Intent(Intent.ACTION_GET_CONTENT, null);
                intentAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intentAlbum, PHOTOZOOM);
            }
        });
        btn_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (camera_pup != null)
                    camera_pup.dismiss();
            }
        });
        cameraLayout.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Dismisses the popup on back but returns false, so the key event is not consumed
                // here.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (camera_pup != null)
                        camera_pup.dismiss();

                }
                return false;
            }
        });
    }

    /**
     * WritePicGalleryAdapter sends the index of the picture to remove in arg2. The handler drops
     * that entry, rebuilds the gallery and shows the photo button again once fewer than three
     * remain.
     */
    private Handler picHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int idx = msg.arg2;
            write.getWrite_pic().remove(idx);
            resetPic();
            if (write.getWrite_pic().size() < 3) {
                button_photo.setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * Makes a fresh adapter bound to picHandler on each call, so the indexes it sends match the
     * current order of the list.
     */
    private void resetPic() {
        gallery_pic = (Gallery) findViewById(R.id.gallery_pic_layout);
        gallery_write_pic_adapter = new WritePicGalleryAdapter(WriteActivity.this, picHandler);
        gallery_pic.setAdapter(gallery_write_pic_adapter);
        gallery_write_pic_adapter.clear();
        gallery_write_pic_adapter.addAll(write.getWrite_pic());
        gallery_write_pic_adapter.notifyDataSetChanged();
    }

    /**
     * Sets a negative left margin on the gallery so its items start from the left edge rather than
     * the centre.
     */
    private void alignGalleryToLeft(View parentView, Gallery gallery) {
        // Width of Gallery parent
        int galleryWidth = parentView.getWidth();
        // Width of the cell inside gallery
        int cellWidth = getResources().getDimensionPixelSize(50);
        // Spacing used in gallery
        int spacing = getResources().getDimensionPixelSize(50);
        int offset;
        // For one cell the offset centres it; otherwise, e.g. width 480, cell 100 and spacing 10
        // give 480 − 100 − 20 = 360 and a left margin of −360.
        if (galleryWidth <= cellWidth) {
            // less than 1, then center because only one item is present
            offset = (galleryWidth / 2) - (cellWidth / 2) - spacing;
        } else {
            // non-center alignment in all other cases when more than 1 item is
            // present
            offset = galleryWidth - cellWidth - (2 * spacing);
        }
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
        mlp.setMargins(-offset, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
    }

    @Override
    protected void initView() {
        more_photo_layout = findViewById(R.id.more_photo_layout);
    }

    @Override
    protected void initData() {
        getIntent().getSerializableExtra("write");
        // The picture list starts empty each time the screen is created.
        write = new Write();
        // Builds the popup before any photo button can be pressed.
        setCamera();

        // If the keyboard request is accepted the photo bar is hidden; otherwise, if hiding the
        // keyboard succeeds, the bar is shown.
        if (imm.showSoftInput(post_content, 0)) {
            more_photo_layout.setVisibility(View.GONE);
        } else {
            if (imm.hideSoftInputFromWindow(post_content.getWindowToken(), 0)) {
                more_photo_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onResume() {
        super.onResume();
        resumeCount++;
        // If the application is not ready, the first resume opens LoginActivity; any later resume,
        // such as coming back from login without success, closes this screen.
        if (!hfbbs.isReady()) {
            if (resumeCount == 1) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            } else {
                this.finish();
            }
        } else {
            // Users in group 8 who do not have ismobile set to 1 are told they cannot post, and
            // the screen closes.
            if (hfbbs.getCurrentUser().getGroupid() == 8
                    && hfbbs.getCurrentUser().getIsmobile() != 1) {
                Toast.makeText(this, "您的账户未激活或被禁止发言", Toast.LENGTH_SHORT)
                        .show();
                this.finish();
            }
        }
        // Dismisses the popup so it is not left open after returning from the camera, picker or
        // crop screen.
        if (camera_pup != null) {
            camera_pup.dismiss();
        }
    }

    private void doSubmit() {
        // Requires a title. Content may be empty when quoting a post or when at least one picture
        // is attached.
        postTitle = post_title.getText().toString();
        postContent = post_content.getText().toString();
        if (TextUtils.isEmpty(postTitle)) {
            Toast.makeText(WriteActivity.this, "您还没有输入标题哦", Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.isEmpty(postContent) || post != null || !write.getWrite_pic().isEmpty()) {
            new AddPost().execute();
        } else {
            Toast.makeText(WriteActivity.this, toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void toggleFace() {
        // Focus is requested while isface is still false, so the content focus listener, which
        // closes the panel whenever isface is true, does not remove the panel just added.
        if (isface) {
            face_layout.removeView(faceView);
            face_layout.setVisibility(View.GONE);
            isface = false;
        } else {
            post_content.requestFocus();
            face_layout.addView(faceView);
            face_layout.setVisibility(View.VISIBLE);
            isface = true;
        }
    }

    /**
     * Sends the post on a background thread and shows a loading dialog while it runs.
     */
    private class AddPost extends AsyncTask<Void, Void, CommonResultInfo> {

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected CommonResultInfo doInBackground(Void... arg0) {

            try {
                // Missing forum, thread or post ids are sent as null. Any exception is logged and
                // becomes a null result, which onPostExecute reports as a network error.
                return hfbbs.getApi().addPost(write, hfbbs.getCurrentUser().getUid(), typeid,
                        forum == null ? null : forum.getFid(),
                        thread == null ? null : thread.getTid(),
                        post == null ? null : post.getPid(), postTitle, postContent);
            } catch (Exception e) {
                CorePreferences.ERROR(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(CommonResultInfo resultInfo) {
            dismissLoadingDialog();

            if (resultInfo == null) {
                showToast(R.string.neterror);
            } else if (resultInfo.getResult() == 1) {
                // Reply and quote callers get RESULT_OK. Otherwise the returned data is parsed as
                // a thread and opened in PostActivity.
                if ("post_reply".equals(from_type) || "post_quote".equals(from_type)) {
                    showToast("发布成功");
                    setResult(Activity.RESULT_OK);
                } else {
                    showToast("发送成功");

                    try {
                        com.jalrarix.bbs.model.Thread th = new com.jalrarix.bbs.model.Thread(new JSONObject(resultInfo.getData()));
                        Intent intent = new Intent(WriteActivity.this, PostActivity.class);
                        intent.putExtra("thread", th);
                        startActivity(intent);
                    } catch (JSONException e) {
                        showToast("跳转新帖失败");
                        CorePreferences.ERROR(e);
                    }
                }
                // Closes the screen after any success, even if opening the new thread failed.
                finish();
            } else {
                // A result other than 1 keeps the screen open so the user can retry.
                Toast.makeText(WriteActivity.this, "发布失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel at any step ends the chain. The camera branch comes before the null check on
        // data because a camera writing to EXTRA_OUTPUT may return no intent.
        if (resultCode == Activity.RESULT_CANCELED)
            return;
        // 拍照
        if (requestCode == PHOTOHRAPH) {
            // Crops the photo in place: tempfile is both input and output.
            startPhotoZoom(Uri.fromFile(tempfile), Uri.fromFile(tempfile));
        }

        if (data == null)
            return;

        // 读取相册缩放图片
        if (requestCode == PHOTOZOOM) {
            // Crops the picked image into tempfile.
            startPhotoZoom(data.getData(), Uri.fromFile(tempfile));
        }
        // 处理结果
        if (requestCode == PHOTORESOULT) {
            // After cropping, uploads tempfile. On success the returned URL is added to the list,
            // the photo button is hidden at three pictures, and the gallery is redrawn.
            new UploadMoreImages(this, R.string.uploading, tempfile, new UploadPicListener() {

                @Override
                public void onSuccess(String picUrl) {
                    ActivityUtil.showToast(WriteActivity.this, R.string.upload_success);
                    write.getWrite_pic().add(picUrl);
                    if (write.getWrite_pic().size() >= 3) {
                        button_photo.setVisibility(View.GONE);
                    } else {
                        button_photo.setVisibility(View.VISIBLE);
                    }
                    resetPic();
                }

                @Override
                public void onError() {
                    ActivityUtil.showToast(WriteActivity.this, R.string.upload_error);
                }
            }).execute();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // 判断版块是否被屏蔽
    public class checkForumCanPost extends AsyncTask<Void, Void, String> {

        /**
         * Asks the server whether this forum accepts posts. A parse or I/O error returns null,
         * which closes the screen with a network error.
         */
        @Override
        protected String doInBackground(Void... arg0) {
            try {
                return hfbbs.getApi().getForumCanPost(forum.getFid());
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                top_do_btn.setClickable(false);
                Toast.makeText(WriteActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Only the string 1 enables sending; any other reply closes the screen with a
                // forbidden notice.
                if ("1".equals(result)) {
                    top_do_btn.setClickable(true);
                } else {
                    top_do_btn.setClickable(false);
                    Toast.makeText(
                            WriteActivity.this,
                            R.string.post_forum_forbid,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    /**
     * Lets onActivityResult react to the outcome of an upload; onSuccess receives the picture URL.
     */
    public interface UploadPicListener {
        public void onSuccess(String picUrl);

        public void onError();
    }

    /**
     * Uploads one file using CommonAsyncTask with the given progress text. A result of 1 calls
     * onSuccess with the result's msg as the URL; a null result or any other value calls onError.
     */
    public class UploadMoreImages extends CommonAsyncTask<CommonResultInfo> {

        private File file;
        UploadPicListener uploadPicListener;

        public UploadMoreImages(Context context, int resid, File file,
                UploadPicListener uploadPicListener) {
            super(context, resid);
            this.file = file;
            this.uploadPicListener = uploadPicListener;
        }

        @Override
        public void onAfterDoInBackgroup(CommonResultInfo result) {
            if (result != null && result.getResult() == 1) {
                uploadPicListener.onSuccess(result.getMsg());
            } else {
                uploadPicListener.onError();
            }
        }

        @Override
        public CommonResultInfo onDoInBackgroup() {
            try {
                // Casts context to Activity, so the constructor must be given an activity;
                // WriteActivity passes itself.
                return ((BBSApplication) ((Activity) context)
                        .getApplication()).getApi().UploadMoreImages(file);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (HtppApiException e) {
                e.printStackTrace();
            } catch (NetworkUnavailableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpParseException e) {
                e.printStackTrace();
            }
            // Each caught exception is printed and turns into null, which onAfterDoInBackgroup
            // reports through onError.
            return null;

        }

    }

    /**
     * Starts the crop activity on input and has it write a 500 × 500 JPEG to output. Its result
     * comes back as PHOTORESOULT, which starts the upload.
     */
    public void startPhotoZoom(Uri input, Uri output) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(input, "image/*");
        intent.putExtra("crop", "true");
        // 裁剪后保存到文件中
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("crop", "true");

        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to the fixed path and returns that file, or
     * returns null for a null bitmap.
     */
    private File bitmapToFile(Bitmap photo) {
        File file;
        if (photo == null) {
            file = null;
        } else {
            FileOutputStream out;
            try {
                out = new FileOutputStream(filename);
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            }
            file = new File(filename);
        }
        return file;
    }

    /**
     * Asks the user to confirm leaving; the positive button closes the screen and the negative one
     * only dismisses the dialog.
     */
    public void closeDialog() {
        new ConfirmDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage("您确定要取消发布吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0,
                            int arg1) {
                        arg0.dismiss();
                        WriteActivity.this.finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0,
                            int arg1) {
                        arg0.dismiss();
                    }
                }).create().show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume = false;
        // Only the first back press counts, because repeat events are ignored. An open emoticon
        // panel is closed and the key consumed; otherwise any typed content asks for confirmation
        // before closing, and an empty form closes at once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isface) {
                face_layout.removeView(faceView);
                face_layout.setVisibility(View.GONE);
                isface = false;
                consume = true;
            } else {
                if (post_content.getText().length() > 0
                        || post_photo_left != null) {
                    closeDialog();
                } else {
                    finish();
                }
            }
        }
        return consume;
    }
}
