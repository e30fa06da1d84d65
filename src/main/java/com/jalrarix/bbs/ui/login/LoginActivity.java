/*
 * Lets the user sign in with a forum username and password, or hand off to QQ or Sina Weibo
 * authorization, and keeps the remember-password and auto-login choices in BBSApplication. Text
 * watchers call loginBtnOperate, which restyles the login button and attaches its click handler.
 * That handler saves the chosen credentials and starts the Login task. onResume refills the form
 * from the stored values, and the task's result code decides whether to broadcast the login, show
 * an error or close the screen. A tabId extra of 2 adds broadcasts that switch the host to tab 2.
 */
package com.jalrarix.bbs.ui.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.User;
import com.jalrarix.bbs.ui.login.thirdpart.BBSThirdPartAuthActivity;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.thirdpart.auth.Thirdpart;
import com.jalrarix.whbbs.activity.R;

public class LoginActivity extends BaseCommonActivity{
    /**
     * Passed to Thirdpart as the authorize address just before the QQ authorization screen is
     * started.
     */
    private static String QQ_COMM_URL_OAUTH2_ACCESS_AUTHORIZE_CUSTOME_URL= "http://bbs.forum.example/api/sdk/qq/qq_login_client.php";

	private Button top_back_btn,top_do_btn;
	/* 用户名输入框 */
	private EditText username_text;
	/* 密码输入框 */
	private EditText password_text;
	/* 清空密码按钮 */
	private ImageView ic_password_delete;
	/* 记住密码 */
	private CheckBox remember_password;
	/* 自动登录 */
	private CheckBox auto_login;
	/* 登录 */
	private Button login_btn;

	/* QQ登录 */
	private Button qq_login_btn;
	private Button sina_login_btn;

	private BBSApplication bbsApp;
	private TextView top_nav_title;
	/**
	 * Read from the "changeaccount" extra; when true, the screen stays open after a successful
	 * login.
	 */
	private boolean changeaccount;
	/**
	 * Read from the "tabId" extra, defaulting to 0; only the value 2 triggers the tab-switch
	 * broadcasts, both on back and after login.
	 */
	private int tabId;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.user_login);
		bbsApp = (BBSApplication) mApplication;
		changeaccount = getIntent().getBooleanExtra("changeaccount", false);
		tabId = getIntent().getIntExtra("tabId", 0);	
		top_back_btn = (Button) this.findViewById(R.id.top_back_btn);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 通知切换到论坛标签页
				if(tabId == 2){
					Intent refresh = new Intent("com.jalrarix.core.action.CHANGE_TAB");
					refresh.putExtra("tab_index", 2);
					sendBroadcast(refresh);
					finish();
				}
				finish();
			}
		});
		top_do_btn = (Button) this.findViewById(R.id.top_do_btn);
		top_do_btn.setBackgroundResource(R.drawable.button_register);
		top_do_btn.setVisibility(View.VISIBLE);
		top_do_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
				// Finishing after starting registration removes the login screen, so going back
				// from registration does not return here.
				finish();
			}
		});

		top_nav_title = (TextView) findViewById(R.id.top_nav_title);
		top_nav_title.setText(R.string.login_title);
		username_text = (EditText) findViewById(R.id.username_text);
		password_text = (EditText) findViewById(R.id.password_text);
		ic_password_delete = (ImageView) findViewById(R.id.ic_password_delete);
		remember_password = (CheckBox) findViewById(R.id.remember_password);
		auto_login = (CheckBox) findViewById(R.id.auto_login);
		login_btn = (Button) findViewById(R.id.login_btn);
		password_text.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button is shown only while the password field has text.
				if (!"".equals(password_text.getText().toString())) {
					ic_password_delete.setVisibility(View.VISIBLE);
				} else {
					ic_password_delete.setVisibility(View.GONE);
				}
				loginBtnOperate();//只要有输入就进行登录事件的处理
			}
		});

		ic_password_delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!"".equals(password_text.getText().toString())) {
					password_text.setText("");
					password_text.requestFocus();
				}
			}
		});
		username_text.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the username also clears the password, which fires the password watcher
				// and hides the clear button.
				if("".equals(username_text.getText().toString())){
					password_text.setText("");
				}
				loginBtnOperate();//只要有输入就进行登录事件的处理
			}
		});
		remember_password.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking stores both fields as they stand. Unchecking stores the username with
				// an empty password and also unchecks auto-login, so auto-login never stays on
				// without a remembered password.
				bbsApp.setRemPassword(isChecked);
				if(isChecked){
					bbsApp.setUserPass(username_text.getEditableText().toString(), password_text.getEditableText().toString());
				}else{
					auto_login.setChecked(false);
					bbsApp.setUserPass(username_text.getEditableText().toString(),"");
				}
			}
		});
		auto_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning auto-login on forces remember password on, and that listener then stores
				// the current password. Turning it off leaves remember password as it is.
				if(isChecked){
					remember_password.setChecked(isChecked);
				}
				bbsApp.setAutoLogin(isChecked);
			}
		});
		//腾讯的授权登录
		qq_login_btn = (Button)findViewById(R.id.qq_login_btn);
		qq_login_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Thirdpart.getInstace(LoginActivity.this).setQQ_COMM_URL_OAUTH2_ACCESS_AUTHORIZE_url(QQ_COMM_URL_OAUTH2_ACCESS_AUTHORIZE_CUSTOME_URL);
				Intent qqlogin = new Intent(LoginActivity.this,BBSThirdPartAuthActivity.class);
				// QQ uses response type "code" with third-party type 3, while Sina below uses
				// "token" with type 4. In both cases the login screen closes once the
				// authorization screen starts.
				qqlogin.putExtra("response_type", "code");
				qqlogin.putExtra("ACTION_THIRDPART_TYPE", 3);
				startActivity(qqlogin);
				finish();
			}
		});
		//新浪微博的第三方登录方式
		sina_login_btn = (Button)findViewById(R.id.sina_login_btn);
		sina_login_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent login = new Intent(LoginActivity.this,BBSThirdPartAuthActivity.class);
				login.putExtra("response_type", "token");
				login.putExtra("ACTION_THIRDPART_TYPE", 4);
				startActivity(login);
				finish();
			}
		});
	}

	@Override
	protected void initView() {
		
	}

	@Override
	protected void initData() {
		
	}
	
	private void loginBtnOperate(){
		// The listener is attached only once both fields have text and is not removed when a field
		// is emptied again. Its click handler therefore checks both fields once more and shows a
		// hint instead of logging in.
		if("".equals(username_text.getText().toString())||"".equals(password_text.getText().toString())){
			login_btn.setBackgroundResource(R.drawable.submit_btn_normal_disable);
		}else{
			login_btn.setBackgroundResource(R.drawable.submit_button);
			login_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if("".equals(username_text.getText().toString())||"".equals(password_text.getText().toString())){
						Toast.makeText(LoginActivity.this, R.string.login_login_hint,Toast.LENGTH_SHORT).show();
					}else{
						// Credentials are saved before the request is sent. The password is kept
						// only when remember password is checked; otherwise an empty one is stored
						// beside the username.
						if(remember_password.isChecked()){
							bbsApp.setUserPass(username_text.getEditableText().toString(), password_text.getEditableText().toString());
						}else{
							bbsApp.setUserPass(username_text.getEditableText().toString(),"");
						}
						bbsApp.setAutoLogin(auto_login.isChecked());
						new Login().execute();
					}
				}
			});
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The fields are filled before the checkboxes are set. If setting a checkbox changes its
		// state, its listener then stores these restored values rather than empty ones.
		if(!TextUtils.isEmpty(bbsApp.getUsername())){
			username_text.setText(bbsApp.getUsername());
			username_text.setSelection(username_text.getEditableText().length());
		}
		if(bbsApp.getRemPassword()&&!TextUtils.isEmpty(bbsApp.getPassword())){
			password_text.setText(bbsApp.getPassword());
			if (!"".equals(password_text.getText().toString())) {
				ic_password_delete.setVisibility(View.VISIBLE);
			} 
		}
		remember_password.setChecked(bbsApp.getRemPassword());
		auto_login.setChecked(bbsApp.getAutoLogin());
		// Called last so the button style and click handler match the restored fields.
		loginBtnOperate();
	}

	private class Login extends AsyncTask<Void, Void, User> {

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected User doInBackground(Void... params) {
			// The fields are read on the background thread when the task runs, not at the moment
			// the button was pressed.
			return bbsApp.getApi().login(username_text.getEditableText().toString(), password_text.getEditableText().toString());
		}

		@Override
		protected void onPostExecute(User user) {
			dismissLoadingDialog();
			// Result 1 means success and 0 means a wrong username or password; any other value is
			// reported as a network error.
			if (1==user.getResult()) {
				CorePreferences.DEBUG("user.getMobile()"+user.getMobile());
				// With tabId 2, the tab-switch and atlas-refresh broadcasts go out before the user
				// is stored and LOGGED_IN is sent.
				if(tabId == 2){
					Intent refresh = new Intent("com.jalrarix.core.action.CHANGE_TAB");
					refresh.putExtra("tab_index", 2);
					sendBroadcast(refresh);
					Intent refresh2 = new Intent("com.jalrarix.bbs.action.refreshatlas");
					sendBroadcast(refresh2);
					finish();
				}
				bbsApp.setUser(user);
				bbsApp.setUserBindedMobile(user.getUid(),user.getMobile());
				// Other screens learn of the login through this broadcast, which is sent only
				// after the user and the bound mobile number have been saved.
				sendBroadcast(new Intent("com.jalrarix.core.action.LOGGED_IN"));//通知登录成功
				if(!changeaccount){
					finish();
				}
				
			}else if(user.getResult()==0) {
				Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(LoginActivity.this, "网络错误，请检查网络设置后重新登录", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(user);
		}
	}

}
