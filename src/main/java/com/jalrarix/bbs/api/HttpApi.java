/*
 * Wraps a forum server's single dispatch endpoint for an Android client. Nearly every call builds
 * name/value pairs led by a "method" pair that names the server action. It then appends the
 * device, version, city and session pairs from the application object, sends the list through the
 * inherited GET or POST helpers, and turns the reply text into model objects with org.json or
 * reflection. Login, registration and account binding go as form POSTs to the https address, while
 * posts, profile edits, comments and uploads go as multipart bodies. Shared preferences act as a
 * response cache keyed by the encoded query, in two schemes: a plain never-expiring cache and a
 * compressed first-page cache. A few calls go straight to the Weibo and QQ public APIs, and one
 * fetches a splash image and checks its deadline.
 */
package com.jalrarix.bbs.api;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.jalrarix.app.analyse.HouseAnalyse;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Atlas;
import com.jalrarix.bbs.model.Category;
import com.jalrarix.bbs.model.Comment;
import com.jalrarix.bbs.model.Forum;
import com.jalrarix.bbs.model.Group;
import com.jalrarix.bbs.model.LoadingImage;
import com.jalrarix.bbs.model.Message;
import com.jalrarix.bbs.model.MessageUser;
import com.jalrarix.bbs.model.Posts;
import com.jalrarix.bbs.model.PreferentialShop;
import com.jalrarix.bbs.model.ResultDataInfo;
import com.jalrarix.bbs.model.ServicePhone;
import com.jalrarix.bbs.model.Subject;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.model.User;
import com.jalrarix.bbs.model.Weather;
import com.jalrarix.bbs.model.Write;
import com.jalrarix.bbs.util.ZipUtil;
import com.jalrarix.core.bean.VersionInfo;
import com.jalrarix.core.bean.common.CommonResultInfo;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.http.HttpAPIAdapter;
import com.jalrarix.core.http.exception.HtppApiException;
import com.jalrarix.core.http.exception.HttpParseException;
import com.jalrarix.core.http.exception.NetworkUnavailableException;
import com.jalrarix.core.reflect.ReflectUtil;
import com.jalrarix.core.thirdpart.auth.URLUtil;
import com.jalrarix.core.util.store.SharedPreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transport lives in HttpAPIAdapter: its get, post, postWithObject and three-argument
 * getWithObject do the network work, and its CHARENCODE field names the charset used for form and
 * multipart parts. The two-argument getWithObject near the end of this class is the only parser
 * defined here; the rest of the class only shapes parameters and reads replies.
 */
public class HttpApi extends HttpAPIAdapter{

	/**
	 * Plain http address used by every forum, user and streetmate method. Only login, register and
	 * third-party binding switch to secureUrl, and only the version check uses versionUrl.
	 */
	String baseUrl = "http://mapi.forum-app.example/sh/mobiles/bbs.php";
	/** 登录、注册与绑定已有账号带密码，经 https 以 POST 表单发出，不进请求地址 */
	String secureUrl = "https://mapi.forum-app.example/sh/mobiles/bbs.php";
	/**
	 * Separate host queried only by getAppNewVersion, which sends its own single parameter and
	 * none of the common pairs.
	 */
	String versionUrl = "http://app.forum-app.example/ver.php";
	/**
	 * Sent as api_key both in the query-string common pairs and in the multipart common parts.
	 */
	private final String API_KEY = "android";
	/**
	 * Backing store for both response caches and for the last loading-image JSON. Keys are built
	 * from URL-encoded parameter lists, so any change in the order or values of the pairs yields a
	 * different key.
	 */
	private SharedPreferencesUtil mPrefs;
	/**
	 * Source of the per-request identity values (version, device UUID, city id, current user's
	 * session key and uid) and holder of the current LoadingImage. getCurrentUser() is
	 * dereferenced without a null check, so it must return a user object before any request is
	 * made.
	 */
	private BBSApplication mApplication;

	/**
	 * Hands the application to the adapter, then keeps both references; no request is made here.
	 */
	public HttpApi(SharedPreferencesUtil mPrefs, BBSApplication application) {
		super(application);
		this.mPrefs = mPrefs;
		this.mApplication = application;
	}
	  /**
	   * Supplies "GBK" as the request-parameter encoding name to the adapter. Every StringBody and
	   * form entity here is built with CHARENCODE through Charset.forName, which throws for a name
	   * the runtime does not recognise.
	   */
	  @Override 
	  public String setCharEncode() { // 設置請求參數的字符編碼  
		  return "GBK"; 
		  }
	
	
	/**
	 * 获取最新版本号
	 * 
	 * @return
	 */
	@Override
	public VersionInfo getAppNewVersion() {
		// Sends only the app pair to the version host, without addCommonParams, so no device or
		// session data goes with it. The inherited three-argument getWithObject performs the GET
		// and fills a new VersionInfo by reflection. Every failure ends in null: API and network
		// errors are also reported through CorePreferences.ERROR, while a parse error is only
		// printed.
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("app", "jiuzi"));
		try {
			return getWithObject(versionUrl, olist, new VersionInfo());
		} catch (HtppApiException e) {
			CorePreferences.ERROR(e);
		} catch (NetworkUnavailableException e) {
			CorePreferences.ERROR(e);
			e.printStackTrace();
		} catch (HttpParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Read-through cache with no expiry. The key is "apicache_" plus the encoded query; for
	 * example, a list holding method=forum.getForum and page=1 gives
	 * "apicache_method=forum.getForum&page=1". A stored non-empty value is returned every time
	 * without contacting the server. Only an empty or missing entry triggers a GET to baseUrl, and
	 * that body is stored even when empty, so an empty reply is fetched again next time.
	 */
	public String getWithCache(List<NameValuePair> olist) throws ParseException, IOException {
		String api_data = mPrefs.getString(new StringBuilder("apicache_").append(URLEncodedUtils.format(olist, CHARENCODE)).toString(), "");
		// The caller must have added every pair, including the common ones, before this point,
		// because the list as it stands is what forms the key on both the read and the write.
		if (TextUtils.isEmpty(api_data)) {
			api_data = get(baseUrl, olist);
			mPrefs.putString(new StringBuilder("apicache_").append(URLEncodedUtils.format(olist, CHARENCODE)).toString(), api_data);
		}
		return api_data;
	}

	/**
	 * Appends, in this order, api_key, v, deviceid, city and, only when the current user's session
	 * key is non-empty, session_key. Callers invoke it after their own pairs, so method-specific
	 * pairs come first in the query and in any cache key. Calling it twice on one list would
	 * repeat every pair.
	 */
	private void addCommonParams(List<NameValuePair> olist) {
		olist.add(new BasicNameValuePair("api_key", API_KEY));
		olist.add(new BasicNameValuePair("v", mApplication.getVersion()));
		olist.add(new BasicNameValuePair("deviceid", mApplication.getDeviceUuid()));
		olist.add(new BasicNameValuePair("city", mApplication.getCityId()));
		if (!TextUtils.isEmpty(mApplication.getCurrentUser().getSession_key())) {
			olist.add(new BasicNameValuePair("session_key", mApplication.getCurrentUser().getSession_key()));
		}
	}
	
	/**
	 * Multipart counterpart of addCommonParams with the same five names in a different order.
	 * session_key is added here without the emptiness test, so the part is present even for a user
	 * with no session.
	 */
	public void addPostCommonParams(MultipartEntity entity) throws ClientProtocolException, IOException {
		entity.addPart("deviceid", new StringBody(mApplication.getDeviceUuid(), Charset.forName(CHARENCODE)));
		entity.addPart("city", new StringBody(mApplication.getCityId(), Charset.forName(CHARENCODE)));
		entity.addPart("session_key", new StringBody(mApplication.getCurrentUser().getSession_key(), Charset.forName(CHARENCODE)));
		entity.addPart("api_key",new StringBody(API_KEY, Charset.forName(CHARENCODE)));
		entity.addPart("v", new StringBody(mApplication.getVersion(), Charset.forName(CHARENCODE)));
	}

	/**
	 * Compressed per-query cache used by paged lists. With isRefresh true it always fetches from
	 * baseUrl; with false it reads the stored entry and fetches only when that decompresses to
	 * empty. On either fetch path the result is written, compressed, only when position is 0. A
	 * call with position 0 is therefore stored, while position 2 is never written, so its lookup
	 * never finds anything this method stored. The key is the encoded list itself, including
	 * session_key and deviceid, so a new session produces new keys.
	 */
	public String get(List<NameValuePair> list, boolean isRefresh, int position) throws ParseException, IOException {
		String json = null;
		if (isRefresh) {
			json = get(baseUrl, list);
			if(position == 0) {
				mPrefs.putString(URLEncodedUtils.format(list, CHARENCODE), ZipUtil.compress(json));
			}
		} else {
			// A missing entry reads as the empty default. The stored text is the compressed form
			// written above, so it has to be decompressed before the emptiness test.
			json = mPrefs.getString(URLEncodedUtils.format(list, CHARENCODE), "");
			json = ZipUtil.decompress(json);
			if (TextUtils.isEmpty(json)) {
				json = get(baseUrl, list);
				if(position == 0) {
					mPrefs.putString(URLEncodedUtils.format(list, CHARENCODE), ZipUtil.compress(json));
				}
			}
		}
		// Logs whichever text is returned, whether it came from the cache or from the network.
		CorePreferences.DEBUG(json);
		return json;
	}

	/**
	 * 登录
	 * @param username
	 * @param password
	 * @return
	 */
	public User login(final String username, final String password) {
		// Credentials travel in the POST body to secureUrl as a url-encoded form in CHARENCODE,
		// with the common pairs appended to the same form. The reply is parsed straight into a
		// User. ParseException, JSONException and IOException all fall through to the fallback
		// below; other runtime exceptions propagate.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "登录", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.clientLogin"));
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("userpass", password));
		try {
			addCommonParams(list);
			String json = post(secureUrl, new UrlEncodedFormEntity(list, CHARENCODE));
			CorePreferences.DEBUG("user.clientLogin : " + json);
			return new User(new JSONObject(json));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Fallback user built with code 2. register's fallback uses 0, so a caller that tells
		// failures apart by this code must check it per method.
		return new User(2);

	}
	
	/**
	 * 退出登錄
	 * 
	 */
	public String clientLogout(String uid) {

		// Sends the uid and the session pairs as a GET query and returns the raw reply. A network
		// or parse failure gives null rather than an exception, so callers must handle null. This
		// method records no analytics event.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.clientLogout"));
		list.add(new BasicNameValuePair("uid", uid));
		try {
			addCommonParams(list);
			String json = get(baseUrl, list);
			CorePreferences.DEBUG("user.clientLogout : " + json);
			return json;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * 获取用户信息
	 * @param uid
	 * @return
	 */
	public User getUserByUId(String uid) {
		// Same shape as login but over a GET to baseUrl. Any JSON, parse or IO failure yields new
		// User(2) instead of null, so these paths never return null.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取用户信息", "");
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "user.getUserInfoById"));
		olist.add(new BasicNameValuePair("uid", uid));
		try {
			addCommonParams(olist);
			String json = get(baseUrl, olist);
			CorePreferences.DEBUG("user.getUserInfoById : " + json);
			return new User(new JSONObject(json));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new User(2);
	}

	
	/**
	 * 获取Loading图片
	 * @return
	 */
	public synchronized LoadingImage getValidLoadingImage() {
		// Starts from the application's current image. When both the fresh reply and the stored
		// copy are empty, that image passes on unchanged to validation. The method is synchronized
		// on this instance, so two calls cannot interleave their compare-and-store of the stored
		// copy.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "Loading图片", "");
		LoadingImage loImage = mApplication.getLoadingImage();
		String resultNew = "";
		String resultPre = "";
		
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getLoadingImage"));
		
		try {
			addCommonParams(list);
			resultNew = get(baseUrl, list);
			CorePreferences.DEBUG("new.getLoadingImage : " + resultNew);
			
			// Fixed key for the last loading-image JSON. It shares the "apicache_" prefix with
			// getWithCache but is never built from a query, so the two never collide unless a
			// query encodes to that exact text.
			resultPre = mPrefs.getString(
					new StringBuilder("apicache_").append(
							"CUSTOM_LOADING_IMG").toString(), "");
			
			// Four cases on the fresh and stored texts. Fresh empty with a stored copy gives null.
			// Fresh only is stored and parsed. Both present and equal parses the stored copy
			// without writing. Both present and different overwrites the store and parses the
			// fresh text. Both empty matches no branch and keeps the starting value.
			if(TextUtils.isEmpty(resultNew) && !TextUtils.isEmpty(resultPre)) {
				loImage = null;
			} else if(!TextUtils.isEmpty(resultNew) && TextUtils.isEmpty(resultPre)) {
				mPrefs.putString(
						new StringBuilder("apicache_").append(
								"CUSTOM_LOADING_IMG").toString(), resultNew);
				loImage = new LoadingImage(new JSONObject(resultNew));
			} else if(!TextUtils.isEmpty(resultNew) && !TextUtils.isEmpty(resultPre)) {
				if(resultNew.equals(resultPre)) {
					loImage = new LoadingImage(new JSONObject(resultPre));
				} else {
					mPrefs.putString(
							new StringBuilder("apicache_").append(
									"CUSTOM_LOADING_IMG").toString(), resultNew);
					loImage = new LoadingImage(new JSONObject(resultNew));
				}
			} 
			
			// An image needs both a URL and a deadline; a missing one discards it before the
			// deadline check below.
			if(loImage!=null){
				if(TextUtils.isEmpty(loImage.getImgUrl())||TextUtils.isEmpty(loImage.getDeadline())){
					loImage = null;
				}
			}
		} catch (Exception e) {
			// Any exception while fetching or parsing, including a network failure or malformed
			// JSON, drops the image to null. That null is still written into the application by
			// the final lines.
			e.printStackTrace();
			loImage = null;
		}
		
		
		try {
			
			if(loImage!=null){
				if(TextUtils.isEmpty(loImage.getImgUrl())||TextUtils.isEmpty(loImage.getDeadline())){
					loImage = null;
				}
			}
			if(loImage != null) {
				long deadLong;
				Date currTime = new Date();
				long currLong =currTime.getTime(); 
				
				// The pattern "yyyyMMdd" parses in the default time zone to local midnight at the
				// start of the deadline day. Adding DAY_IN_MILLIS (86,400,000 ms) moves the
				// cut-off to the next midnight, so the deadline day itself still counts. At noon
				// on the deadline day, currLong is twelve hours below deadLong.
				SimpleDateFormat deadSdf = new SimpleDateFormat("yyyyMMdd");
				deadLong = deadSdf.parse(loImage.getDeadline()).getTime() + DateUtils.DAY_IN_MILLIS;
				
				// Before the cut-off the image is stored in the application and returned here. An
				// unparseable deadline jumps to the catch and reaches the final two lines with
				// loImage unchanged.
				if(currLong < deadLong) {
					mApplication.setLoadingImage(loImage);
					return loImage;
				} 
			} 
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		} 
		// Reached after the cut-off, after a deadline parse failure, or with null. The
		// application's image is overwritten with whatever loImage holds, including null.
		mApplication.setLoadingImage(loImage);
		return loImage;

	}
	
	/**
	 * 获取用户未读信息数
	 * @return
	 */
	public Integer getUnreadMsgCountByUId() {
		// The reply must be a bare decimal integer, so "3" becomes 3. Anything else, such as a
		// JSON wrapper or an empty body, throws NumberFormatException, which is caught here. That
		// case returns null, as does a network error.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取用户未读信息数", "");
		String json = null;
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "user.haveUnreadMsg"));
		try {
			addCommonParams(olist);
			json = get(baseUrl, olist);
			CorePreferences.DEBUG("new.haveUnreadMsg : " + json);
			return Integer.valueOf(json);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	

	
	/**
	 * 获取聚焦大图列表
	 * @param i_page
	 * @return
	 * @throws IOException
	 * @throws ClientProtocolException
	 * @throws JSONException
	 */
	public List<Thread> getSlide(int i_page)
			throws ClientProtocolException, IOException, JSONException {
		// Pattern shared by the list methods below: record an analytics event, add the method and
		// page pairs, append the common pairs, GET, require a JSON array reply and wrap each
		// element. JSONException and IO errors propagate to the caller, and an empty array gives
		// an empty list. Thread here is the imported model class, which shadows java.lang.Thread
		// throughout this file.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "聚焦页大图", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getSlide"));
		list.add(new BasicNameValuePair("page", new StringBuilder(String.valueOf(i_page)).toString()));
		addCommonParams(list);
		JSONArray ja = new JSONArray(get(baseUrl, list));
		for (int i=0;i<ja.length();i++) {
			tlist.add(new Thread(ja.getJSONObject(i)));
		}
		return tlist;
	}
	
	/**
	 * 根据传入的type获取论坛分类主题列表信息
	 * @param type
	 * @param i_page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getThreadByType(String type, int i_page)
			throws ClientProtocolException, JSONException, IOException {

		// Fixed page size of 20. The current user's uid is sent alongside the session pairs. The
		// result is uncached, so each call hits the network.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取各分类主题列表", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getThreadByType"));
		list.add(new BasicNameValuePair("type", type));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		list.add(new BasicNameValuePair("uid", mApplication.getCurrentUser().getUid()));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("forum.getThreadByType : " + json);
		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Thread(ja.getJSONObject(i)));
		}
		return tlist;

	}
	
	/**
	 * 版塊
	 * @param type
	 * @param i_page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Forum> getForumByType(String type, int i_page)
			throws ClientProtocolException, JSONException, IOException {

		// Same request shape as getThreadByType but without a uid pair, and each element becomes a
		// Forum.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "版块", "");
		List<Forum> tlist = new ArrayList<Forum>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getForumByType"));
		list.add(new BasicNameValuePair("type", type));
		list.add(new BasicNameValuePair("perpage", String
				.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("forum.getForumByType : " + json);
		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Forum(ja.getJSONObject(i)));
		}
		return tlist;

	}

	/**
	 * 获取论坛子版块列表
	 * @param i_page
	 * @param fup
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Forum> getForum(int i_page, String fup)
			throws ClientProtocolException, JSONException, IOException {

		// fup selects the parent forum whose children are listed. No perpage pair is sent, so the
		// page size is left to the server.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取子版块", "");
		List<Forum> tlist = new ArrayList<Forum>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getForum"));
		list.add(new BasicNameValuePair("fup", fup));

		list.add(new BasicNameValuePair("page", new StringBuilder(String.valueOf(i_page)).toString()));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("forum.getForum : " + json);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Forum(ja.getJSONObject(i)));
		}
		return tlist;

	}

	/**
	 * 搜版塊
	 * @param k_forum
	 * @param i_page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Forum> getForum(String k_forum, int i_page)
			throws ClientProtocolException, JSONException, IOException {

		// Keyword search over all forums, with fup fixed to "0" and the keyword under k. It goes
		// through the cache-aware get with isRefresh true, so it always reaches the network and
		// writes the cache only when i_page is 0.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "搜版块", "");
		List<Forum> tlist = new ArrayList<Forum>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getForum"));
		list.add(new BasicNameValuePair("fup", "0"));
		list.add(new BasicNameValuePair("k", k_forum));

		list.add(new BasicNameValuePair("page", new StringBuilder(String.valueOf(i_page)).toString()));
		addCommonParams(list);
		String json = get(list, true, i_page);
		CorePreferences.DEBUG("forum.getForum : " + json);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Forum(ja.getJSONObject(i)));
		}
		return tlist;

	}

	public List<Group<Forum>> getAllForum(boolean isRefresh)
			throws ClientProtocolException, JSONException, IOException {
		
		// No page pair is sent. Position 0 means every network fetch is written to the compressed
		// cache, and with isRefresh false a stored copy is served without a request. Each forum is
		// wrapped in its own Group.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "全部版块", "");
		List<Group<Forum>> tlist = new ArrayList<Group<Forum>>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getForum"));
		addCommonParams(list);
		String json = get(list, isRefresh, 0);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Group<Forum>(new Forum(ja.getJSONObject(i))));
		}
		return tlist;

	}

	/**
	 * 获取帖子内容、楼层信息
	 * @param tid
	 * @param uid
	 * @param i_page
	 * @return
	 * @throws ParseException
	 * @throws JSONException
	 * @throws IOException
	 */
	public Posts getPostList(String tid, String uid, int fid, int i_page, boolean fromNet)
			throws ParseException, JSONException, IOException {
		
		// startuid carries the uid argument, while uid carries the current user's id. fromNet
		// chooses between fetching and the cache. Because i_page is passed as the position, only
		// page 0 of a thread is ever stored. The reply is a single JSON object, not an array.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取帖子正文", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getPostListByTid"));
		list.add(new BasicNameValuePair("tid", tid));
		list.add(new BasicNameValuePair("fid", String.valueOf(fid)));
		list.add(new BasicNameValuePair("startuid", uid));
		list.add(new BasicNameValuePair("uid", mApplication.getCurrentUser().getUid())); // 用戶id
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(list, fromNet, i_page);
		CorePreferences.DEBUG("forum.getPostListByTid : " + json);

		return new Posts(new JSONObject(json));

	}

	/**
	 * 获取版块下主题列表
	 * @param fid
	 * @param i_page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	private List<Thread> getThread(String fid, int i_page, String t_type, boolean isRefresh)
			throws ClientProtocolException, JSONException, IOException {

		// A null t_type omits the type pair entirely; that is the only difference between
		// getThread and getTopThread. Both public wrappers pass isRefresh true, so they always
		// fetch and store only page 0.
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getThread"));
		list.add(new BasicNameValuePair("fid", fid));
		list.add(new BasicNameValuePair("uid", mApplication.getCurrentUser().getUid()));
		if (t_type != null) {
			list.add(new BasicNameValuePair("type", t_type));
		}
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(list, isRefresh, i_page);
		CorePreferences.DEBUG("forum.getThread : " + json);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Thread(ja.getJSONObject(i)));
		}
		return tlist;
	}

	/**
	 * Plain thread list of a forum: no type pair, always from the network.
	 */
	public List<Thread> getThread(String fid, int i_page) throws ClientProtocolException, JSONException, IOException {
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "版块下的主题列表", "");
		return getThread(fid, i_page, null, true);
	}

	/**
	 * 获取带top状态的主题
	 * @param fid
	 * @param i_page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getTopThread(String fid, int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// Same request with type=top added.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "版块下的置顶贴", "");
		return getThread(fid, i_page, "top", true);
	}

	/**
	 * 搜帖
	 * @param k_thread
	 * @param i_page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getThreadByK(String k_thread, int i_page)
			throws ClientProtocolException, JSONException, IOException {

		// Uses the same server method as the forum thread list but with a keyword under k and no
		// fid or uid. The result is uncached.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "搜帖子", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getThread"));
		list.add(new BasicNameValuePair("k", k_thread));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("forum.getThread : " + json);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Thread(ja.getJSONObject(i)));
		}
		return tlist;
	}


	/**
	 * 根据分类回去搜贴列表
	 * @param type 类别
	 * @param k_thread 搜索内容
	 * @param i_page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getThreadByK(String type, String k_thread, int i_page)
			throws ClientProtocolException, JSONException, IOException {

		// Same search with a type pair placed after k.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "搜帖子", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getThread"));
		list.add(new BasicNameValuePair("k", k_thread));
		list.add(new BasicNameValuePair("type", type));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("forum.getThread : " + json);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Thread(ja.getJSONObject(i)));
		}
		return tlist;
	}
	
	/**
	 * 注册
	 * @param username 用户名
	 * @param userpass 密码
	 * @param mail 邮箱
	 * @param imei 终端ID
	 * @return
	 */
	public User register(String username, String userpass, String mail,
			String imei) {
		// The deviceid pair here carries the imei argument, and addCommonParams then adds a second
		// deviceid from the application, so the form holds two pairs with that name. Credentials
		// go by POST to secureUrl, and failures return new User(0).
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "注册", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.clientRegister"));
		list.add(new BasicNameValuePair("username", username));
		list.add(new BasicNameValuePair("userpass", userpass));
		list.add(new BasicNameValuePair("email", mail));
		list.add(new BasicNameValuePair("deviceid", imei));
		try {
			addCommonParams(list);
			String json = post(secureUrl, new UrlEncodedFormEntity(list, CHARENCODE));
			CorePreferences.DEBUG("user.clientRegister : " + json);
			return new User(new JSONObject(json));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new User(0);
	}

	/**
	 * 获取用户收藏的版块
	 * @param uid
	 * @param i_page
	 * @return
	 * @throws JSONException
	 * @throws ParseException
	 * @throws IOException
	 */
	public List<Forum> getUserFavForum(String uid, int i_page)
			throws JSONException, ParseException, IOException {
		// Lists forums for the uid argument rather than the current user, 20 per page, uncached.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "用户收藏版", "");
		List<Forum> tlist = new ArrayList<Forum>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserFavForum"));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list
				.add(new BasicNameValuePair("page", new StringBuilder(String.valueOf(i_page)).toString()));
		list.add(new BasicNameValuePair("uid", uid));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("user.getUserFavForum : " + json);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Forum(ja.getJSONObject(i)));
		}
		return tlist;
	}

	/**
	 * 获取用户发帖、回帖
	 * @param uid 用户ID
	 * @param i_page 第几页数据
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Thread> getThreadByUid(String uid, int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// Threads and replies of the given uid, 20 per page, uncached.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取用户发帖、回帖", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserThread"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("user.getUserThread : " + json);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Thread(ja.getJSONObject(i)));
		}
		return tlist;
	}

	/**
	 * 获取用户收藏帖子
	 * @param uid
	 * @param i_page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 * 
	 */
	public List<Thread> getFavThreadByUid(String uid, int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// Same shape as getThreadByUid with the favourites method. The reply is not logged.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取用户收藏帖", "");
		List<Thread> tlist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserFavThread"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		
		String json = get(baseUrl, list);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Thread(ja.getJSONObject(i)));
		}
		return tlist;
	}
	/**
	 * 发帖
	 * @param uid 用户ID
	 * @param typeid 主题列表ID
	 * @param fid 版块ID
	 * @param tid 主题ID
	 * @param pid 回贴ID
	 * @param subject 标题
	 * @param message 内容
	 * @return
	 * @throws IllegalCharsetNameException
	 * @throws UnsupportedCharsetException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws HtppApiException 
	 */
	public CommonResultInfo addPost(Write write,String uid, String typeid,
			String fid, String tid,	String pid, String subject, String message)
			throws IllegalCharsetNameException, UnsupportedCharsetException,
			ClientProtocolException, IOException, HtppApiException {
		// The picture string is read and logged before anything else, so a null write argument
		// throws here.
		CorePreferences.DEBUG("write.getWrite_picString()"+write.getWrite_picString());
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "发帖、回复", "");

		// Optional ids and the subject become parts only when non-empty, so a reply (tid and pid
		// set) and a new thread (fid and subject set) share this method. The message and image
		// parts are always added.
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("method",new StringBody("forum.addPost", Charset.forName(CHARENCODE)));
		entity.addPart("uid",new StringBody(uid, Charset.forName(CHARENCODE)));
		if (!TextUtils.isEmpty(typeid)) {
			entity.addPart("typeid", new StringBody(typeid, Charset.forName(CHARENCODE)));
		}
		if (!TextUtils.isEmpty(fid)) {
			entity.addPart("fid", new StringBody(fid, Charset.forName(CHARENCODE)));
		}
		if (!TextUtils.isEmpty(tid)) {
			entity.addPart("tid", new StringBody(tid, Charset.forName(CHARENCODE)));
		}
		if (!TextUtils.isEmpty(pid)) {
			entity.addPart("pid", new StringBody(pid, Charset.forName(CHARENCODE)));
		}
		if (!TextUtils.isEmpty(subject)) {
			entity.addPart("subject", new StringBody(subject, Charset.forName(CHARENCODE)));
		}
		entity.addPart("message", new StringBody(message, Charset.forName(CHARENCODE)));
		entity.addPart("image", new StringBody(write.getWrite_picString(), Charset.forName(CHARENCODE)));
		// Common parts go last, after all method-specific parts.
		addPostCommonParams(entity);
		String json = post(baseUrl, entity);
		CorePreferences.DEBUG("new.addPost_new : " + json);
		// The reply is parsed by the local two-argument getWithObject, which wraps any parse or
		// reflection failure in HtppApiException.
		return getWithObject(json, new CommonResultInfo());
	}

	/**
	 * 发信息
	 * @param uid 用户ID
	 * @param fuid 荣誉用户ID
	 * @param message 信息内容
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String addMessage(String uid, String fuid, String message)
			throws ClientProtocolException, JSONException, IOException {
		// The message text is sent as a query parameter on a GET, and the raw reply is returned
		// unparsed.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "发送短消息", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.sendUserMsg"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("fuid", fuid));
		list.add(new BasicNameValuePair("message", message));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("user.sendUserMsg : " + json);
		return json;
	}

	/**
	 * 获取私信会话内容
	 * @param uid 用户ID
	 * @param fuid 荣誉用户ID
	 * @param i_page 第几页数据
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Message> getMessageList(String uid, String fuid, int i_page, boolean isRefresh)
			throws ClientProtocolException, JSONException, IOException {

		// The uid and fuid pairs are part of the cache key, so each conversation gets its own
		// entry. Only page 0 is stored, and isRefresh false can serve it without a request.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取私信会话内容", "");
		List<Message> tlist = new ArrayList<Message>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserMsgList"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("fuid", fuid));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));

		addCommonParams(list);
		String json = get(list, isRefresh, i_page);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Message(ja.getJSONObject(i)));
		}
		return tlist;
	}

	/**
	 * 获取系统信息会话内容
	 * @param pmid
	 * @param i_page 第几页数据
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Message> getSystemMsgInfo(String pmid, int i_page,
			boolean isRefresh) throws ClientProtocolException, JSONException,
			IOException {
		// System-message thread selected by pmid, cached on page 0 like the conversation list.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取系统信息会话内容", "");
		List<Message> tlist = new ArrayList<Message>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getSystemMsgInfo"));
		list.add(new BasicNameValuePair("pmid", pmid));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(list, isRefresh, i_page);
		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Message(ja.getJSONObject(i)));
		}
		return tlist;
	}

	/**
	 * 获取信息列表
	 * @param uid
	 * @param i_page
	 * @param isRefresh
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<MessageUser> getUserListByMsg(String uid, int i_page,
			boolean isRefresh) throws ClientProtocolException, JSONException,
			IOException {
		// Conversation partners for the uid, cached on page 0. Each element becomes a MessageUser.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取信息列表", "");
		List<MessageUser> tlist = new ArrayList<MessageUser>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getUserListByMsg"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(list, isRefresh, i_page);
		CorePreferences.DEBUG("user.getUserListByMsg : " + json);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new MessageUser(ja.getJSONObject(i)));
		}
		return tlist;
	}
	
	/**
	 * 获取我的信息
	 * @param uid 用户ID
	 * @param i_page 第几页数据
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<MessageUser> getMyMsgList(String uid, int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// Uncached counterpart of the message list with a different server method. It records the
		// same analytics label as getUserListByMsg.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取信息列表", "");
		List<MessageUser> tlist = new ArrayList<MessageUser>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getMyMsgList"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getMyMsgList : " + json);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new MessageUser(ja.getJSONObject(i)));
		}
		return tlist;
	}
	
	/**
	 * 获取系统信息列表
	 * @param uid
	 * @param i_page
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<MessageUser> getUserListBySysMsg(String uid, int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// System-message list for the uid, 20 per page, uncached.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取系统信息列表", "");
		List<MessageUser> tlist = new ArrayList<MessageUser>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getSysMsgList"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getSysMsgList : " + json);
		
		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new MessageUser(ja.getJSONObject(i)));
		}
		return tlist;
	}


	/**
	 * 收藏、取消收藏帖子
	 * 
	 * @param uid 用户ID
	 * @param tid 主题列表ID
	 * @param action true 加入收藏；其他移出收藏
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	public String updateUserFavThread(String uid, String tid, String action)
			throws ParseException, IOException {
		// action is passed through verbatim. The raw reply is returned for the caller to
		// interpret.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "更新帖子收藏状态", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.updateUserFavThread"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("tid", tid));
		list.add(new BasicNameValuePair("action", action));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("user.updateUserFavThread : " + json);
		return json;

	}

	/**
	 * 意见反馈
	 * 
	 * @param uid 用户ID
	 * @param message 意见
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	public String addFeedBack(String uid, String message)
			throws ParseException, IOException {
		// The feedback text travels as a query parameter of a GET request.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "意见反馈", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.addFeedBack"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("message", message));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("user.addFeedBack : " + json);
		return json;

	}

	/**
	 * 获取主题回帖数与收藏状态
	 * 
	 * @param tid
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 * @throws JSONException
	 */
	public Thread getThreadStatusById(String tid) throws ParseException,
			IOException, JSONException {
		// The reply is a single JSON object parsed into a Thread.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取主题回帖数与收藏状态", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getThreadStatusById"));
		list.add(new BasicNameValuePair("tid", tid));
		addCommonParams(list);
		String s = get(baseUrl, list);
		CorePreferences.DEBUG("user.getThreadStatusById : " + s);
		return new Thread(new JSONObject(s));

	}

	/**
	 * 版塊收藏、取消收藏
	 * 
	 * @param uid 用户ID
	 * @param fid 版块ID
	 * @param action true 加入收藏；其他移出收藏
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public String updateUserFavForum(String uid, String fid, String action)
			throws ParseException, IOException {

		// No analytics event is recorded for this call. action is forwarded as given, and the raw
		// reply is returned.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.updateUserFavForum"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("fid", fid));
		list.add(new BasicNameValuePair("action", action));
		addCommonParams(list);
		String s = get(baseUrl, list);
		CorePreferences.DEBUG("user.updateUserFavForum : " + s);
		return s;
	}
	
	/**
	 * 更新用户资料
	 * 
	 * @param uid 用户ID
	 * @param bio 签名
	 * @return
	 * @throws IOException
	 */
	public String updateUserInfo(String uid, String bio, File pic) 
					throws IllegalCharsetNameException, UnsupportedCharsetException, ClientProtocolException, IOException {
		// bio is always a part. The avatar file is attached only when pic is non-null and exists
		// on disk, so a text-only update omits the avatar part. The raw reply is returned.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "更新用户资料", "");
		
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("method",new StringBody("user.updateUserInfo", Charset.forName(CHARENCODE)));
		entity.addPart("uid",new StringBody(uid, Charset.forName(CHARENCODE)));
		entity.addPart("bio",new StringBody(bio, Charset.forName(CHARENCODE)));
		if(pic!=null&&pic.exists()){
			entity.addPart("avatar",new FileBody(pic));
		}
		addPostCommonParams(entity);
		String s = post(baseUrl, entity);

		CorePreferences.DEBUG("user.updateUserInfo : " + s);
		return s;
	}

	/**
	 * 删除用户会话
	 * 
	 * @param uid 用户ID
	 * @param fuid 荣誉用户ID
	 * @return
	 * @throws IOException
	 * @throws ParseException
	 */
	public String deleteUserMsg(String uid, String fuid)
			throws ParseException, IOException {
		// Removes the conversation between uid and fuid, returning the raw reply.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "删除用户消息列表", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.deleteUserMsg"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("fuid", fuid));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("user.deleteUserMsg : " + json);
		return json;

	}
	
	/**
	 * 删除单条信息
	 * 
	 * @param uid
	 * @param pmid
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 */
	public String deleteMsgById(String uid, String pmid)
			throws ParseException, IOException {
		// Removes one message by pmid, returning the raw reply.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "删除单条消息", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.deleteMsgById"));
		list.add(new BasicNameValuePair("uid", uid));
		list.add(new BasicNameValuePair("pmid", pmid));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("user.deleteMsgById : " + json);
		return json;
	}

	/**
	 * 根据tid获取帖子内图片地址
	 * @param tid
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<String> getPicListByTid(String tid) throws ParseException,
			IOException, JSONException {
		// thumb=1 is always sent. Each array element must carry an "attachment" string; a missing
		// key makes getString throw JSONException, which aborts the whole list.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "取帖子图片地址", "");
		List<String> urllist = new ArrayList<String>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getPicListByTid"));
		list.add(new BasicNameValuePair("tid", tid));
		list.add(new BasicNameValuePair("thumb", "1"));
		addCommonParams(list);
		String s = get(baseUrl, list);
		CorePreferences.DEBUG("forum.getPicListByTid : " + s);
		JSONArray ja = new JSONArray(s);
		for (int i=0;i<ja.length();i++) {
			urllist.add(ja.getJSONObject(i).getString("attachment"));
		}
		return urllist;
	}

	/**
	 *获取API信息
	 * 
	 * @return
	 * @throws ParseException
	 * @throws IOException 
	 */
	
	public String getApiInfo() throws ParseException, IOException{
		// Only the method and common pairs are sent; the raw text is returned.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取API信息", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getApiInfo"));
		addCommonParams(list);
		String s = get(baseUrl, list);
		CorePreferences.DEBUG("user.getApiInfo : " + s);
		return s;
	}
	

	
	
	/**
	 * canpost
	 * 
	 * @return
	 * @throws ParseException
	 * @throws IOException 
	 */
	
	public String getForumCanPost(String fid) throws ParseException, IOException{

		// No analytics event. Sends fid and returns the raw reply unparsed.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getforumcanpost"));
		list.add(new BasicNameValuePair("fid", fid));
		addCommonParams(list);
		String s = get(baseUrl, list);
		CorePreferences.DEBUG("forum.getforumcanpost : " + s);
		return s;
	}

	/**
	 * 在线用户
	 * 
	 * @return
	 */
	
	public String getonline(String fid) {
		// Adds the current user's uid. Parse and IO errors are swallowed and give null.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getonline"));
		list.add(new BasicNameValuePair("fid", fid));
		list.add(new BasicNameValuePair("uid", mApplication.getCurrentUser().getUid()));
		try {
			addCommonParams(list);
			String json = get(baseUrl, list);
			CorePreferences.DEBUG("forum.getonline : " + json);
			return json;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * get_post_total
	 * 
	 * @return
	 * @throws ParseException
	 * @throws IOException 
	 */
	
	public String getPostTotal(String threadid) throws ParseException, IOException{
		// The thread id is sent under the name threadid, not tid as elsewhere.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.get_post_total"));
		list.add(new BasicNameValuePair("threadid", threadid));
		addCommonParams(list);
		String s = get(baseUrl, list);
		CorePreferences.DEBUG("forum.get_post_total : " + s);
		return s;
	}
	
	/**
	 * 服务热线分类
	 * 
	 * @return
	 * @throws JSONException 
	 * @throws ClientProtocolException 
	 * @throws UnsupportedEncodingException 
	 */
	
	public List<Category> getServicePhoneCategories() throws ClientProtocolException, JSONException, IOException{
		// No paging pairs are sent; the whole category array comes back in one reply.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取服务电话分类", "");

		List<Category> plist = new ArrayList<Category>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getServicePhoneCategories"));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getServicePhoneCategories : " + json);
		JSONArray ja = new JSONArray(json);
		for (int i=0;i<ja.length();i++) {
			plist.add(new Category(ja.getJSONObject(i)));
		}
		return plist;
	}
	
	/**
	 * 服务热线列表
	 * @return
	 * @throws JSONException 
	 * @throws ClientProtocolException 
	 * @throws UnsupportedEncodingException 
	 */
	
	public List<ServicePhone> getServicePhoneList(String categroy_id, String k_keyword, int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// Category and keyword go under c_id and keyword, 20 per page.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取服务电话列表", "");

		List<ServicePhone> plist = new ArrayList<ServicePhone>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getServicePhoneList"));
		list.add(new BasicNameValuePair("c_id", categroy_id));
		list.add(new BasicNameValuePair("keyword", k_keyword));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getServicePhoneList : " + json);
		JSONArray ja = new JSONArray(json);
		for (int i=0;i<ja.length();i++) {
			plist.add(new ServicePhone(ja.getJSONObject(i)));
		}
		return plist;
	}
	
	/**
	 * 获取跳蚤市场分类
	 * 
	 * @return
	 * @throws JSONException 
	 * @throws ClientProtocolException 
	 * @throws UnsupportedEncodingException 
	 */
	
	public List<Category> getFleadMarketCategories(int i_page) throws ClientProtocolException, JSONException, IOException{
		// The server method here has the "new." prefix; the page pair is the only paging value
		// sent.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取跳蚤市场分类", "");

		List<Category> plist = new ArrayList<Category>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "new.getFleaMarketCategories"));
		list.add(new BasicNameValuePair("page", new StringBuilder(String.valueOf(i_page)).toString()));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getWeatherInfo : " + json);
		JSONArray ja = new JSONArray(json);
		for (int i=0;i<ja.length();i++) {
			plist.add(new Category(ja.getJSONObject(i)));
		}
		return plist;
	}
	
	/**
	 * 获取跳蚤市场列表
	 * @return
	 * @throws JSONException 
	 * @throws ClientProtocolException 
	 * @throws UnsupportedEncodingException 
	 */
	
	public List<Thread> getFleadMarketList(String categroy_id, String k_keyword, int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// Reuses the forum thread-list method with fid fixed to "1488" and the filter under c_id
		// and keyword. This differs from the k pair that the thread search uses.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取跳蚤市场列表", "");

		List<Thread> flist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getThread"));
		list.add(new BasicNameValuePair("c_id", categroy_id));
		list.add(new BasicNameValuePair("fid", "1488"));
		list.add(new BasicNameValuePair("keyword", k_keyword));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getFleadMarketList : " + json);
		JSONArray ja = new JSONArray(json);
		for (int i=0;i<ja.length();i++) {
			flist.add(new Thread(ja.getJSONObject(i)));
		}
		return flist;
	}
	
	
	/**
	 * 获取婚庆宝列表
	 * @return
	 * @throws JSONException 
	 * @throws ClientProtocolException 
	 * @throws UnsupportedEncodingException 
	 */
	
	public List<Thread> getWeddingList(String categroy_id, String k_keyword, int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// Same request as the flea-market list with fid fixed to "1353".
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取婚庆宝列表", "");

		List<Thread> flist = new ArrayList<Thread>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.getThread"));
		list.add(new BasicNameValuePair("c_id", categroy_id));
		list.add(new BasicNameValuePair("fid", "1353"));
		list.add(new BasicNameValuePair("keyword", k_keyword));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getFleadMarketList : " + json);
		JSONArray ja = new JSONArray(json);
		for (int i=0;i<ja.length();i++) {
			flist.add(new Thread(ja.getJSONObject(i)));
		}
		return flist;
	}
	
	/**
	 * 获取优惠商户分类
	 * 
	 * @return
	 * @throws JSONException 
	 * @throws ClientProtocolException 
	 * @throws UnsupportedEncodingException 
	 */
	
	public List<Category> getPreferentialCategories(int i_page) throws ClientProtocolException, JSONException, IOException{
		// Category list for shops, paged by the page pair only.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取优惠商户分类", "");

		List<Category> plist = new ArrayList<Category>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "new.getPreferentialCategories"));
		list.add(new BasicNameValuePair("page", new StringBuilder(String.valueOf(i_page)).toString()));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getPreferentialCategories : " + json);
		JSONArray ja = new JSONArray(json);
		for (int i=0;i<ja.length();i++) {
			plist.add(new Category(ja.getJSONObject(i)));
		}
		return plist;
	}
	
	/**
	 * 获取优惠商户列表
	 * @return
	 * @throws JSONException 
	 * @throws ClientProtocolException 
	 * @throws UnsupportedEncodingException 
	 */
	
	public List<PreferentialShop> getPreferentialList(String categroy_id, String k_keyword, int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// Shop list filtered by c_id and keyword, 20 per page, each element a PreferentialShop.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取优惠商户列表", "");

		List<PreferentialShop> plist = new ArrayList<PreferentialShop>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "new.getPreferentialList"));
		list.add(new BasicNameValuePair("c_id", categroy_id));
		list.add(new BasicNameValuePair("keyword", k_keyword));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getPreferentialList : " + json);
		JSONArray ja = new JSONArray(json);
		for (int i=0;i<ja.length();i++) {
			plist.add(new PreferentialShop(ja.getJSONObject(i)));
		}
		return plist;
	}
	
	/**
	 * 获取优惠商户详情
	 * @param s_id
	 * @return
	 * @throws JSONException 
	 * @throws ClientProtocolException 
	 * @throws UnsupportedEncodingException 
	 */
	
	public PreferentialShop getPreferentialDetail(String s_id)
			throws ClientProtocolException, JSONException, IOException {
		// The shop id is sent under id, and the reply is a single JSON object.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取优惠商户详情", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "new.getPreferentialDetail"));
		list.add(new BasicNameValuePair("id", s_id));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getPreferentialDetail : " + json);
		return new PreferentialShop(new JSONObject(json));
	}
	
	/**
	 * 收藏、取消收藏优惠商户
	 * @param op_type
	 * @param sid
	 * @return
	 */
	
	public ResultDataInfo<String> favPreferential(int op_type, String sid){
		// op_type is sent as its decimal string. Any failure returns null after logging the raw
		// reply, which is null when the GET itself failed.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "收藏或取消收藏优惠商户", "");

		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "new.favPreferential"));
		list.add(new BasicNameValuePair("op_type", String.valueOf(op_type)));
		list.add(new BasicNameValuePair("s_id", sid));
		String s = null;
		ResultDataInfo<String> result = null;
		try {
			addCommonParams(list);
			s = get(baseUrl, list);
			result = new ResultDataInfo<String>(new JSONObject(s));
		} catch (Exception e) {
			e.printStackTrace();
			CorePreferences.DEBUG("new.favPreferential : " + s);
			return null;
		}
		
		return result;
	}
	
	
	/**
	 * 优惠商户收藏列表
	 * @param i_page
	 * @return
	 * @throws JSONException 
	 * @throws ClientProtocolException 
	 * @throws UnsupportedEncodingException 
	 */
	
	public List<PreferentialShop> getMyPreferentialList( int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// Favourite shops of the session's user, since no uid pair is sent. 20 per page.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取我的优惠商户列表", "");
		
		List<PreferentialShop> plist = new ArrayList<PreferentialShop>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.getMyPreferentialList"));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		CorePreferences.DEBUG("new.getMyPreferentialList : " + json);
		JSONArray ja = new JSONArray(json);
		
		for (int i=0;i<ja.length();i++) {
			plist.add(new PreferentialShop(ja.getJSONObject(i)));
		}
		return plist;
	}
	
	/**
	 * 天气预报
	 * @return
	 */
	public Weather getWeatherInfo(){
		// city_id is the weather code mapped from the application's city id, while addCommonParams
		// also adds the plain city pair. Any failure, network or JSON, gives null.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "天气预报", "");
		
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "new.getWeatherInfo"));
		list.add(new BasicNameValuePair("city_id", mApplication.getWeatherCityCode(mApplication.getCityId())));
		Weather w = null;
		try {
			addCommonParams(list);
			String json = get(baseUrl, list);
			CorePreferences.DEBUG("new.getWeatherInfo : " + json);
			w = new Weather(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return w;
	}
	
	/**
	 * 第三方账号是否已绑定
	 * @param t_type 第三方账号类型 新浪微博：sina，腾讯qq：qq
	 * @param t_id 第三方账号ID（针对sina的话是用户登录新浪返回的uid） 
	 * 
	 */
	public ResultDataInfo<User> thirdPlatformBound(String t_type,String t_id){
		// The reply is parsed into ResultDataInfo<User>. Any exception yields null, so null means
		// the check failed, not that the account is unbound.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "第三方账号是否已绑定", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.thirdPlatformBound"));
		list.add(new BasicNameValuePair("t_type", t_type));
		list.add(new BasicNameValuePair("t_id", t_id));
		ResultDataInfo<User> rd = null;
		try {
			addCommonParams(list);
			String s = get(baseUrl, list);
			CorePreferences.DEBUG("new.thirdPlatformBound : " + s);
			rd = new ResultDataInfo<User>(new JSONObject(s));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return rd;
		
	}
	
	/**
	 * 获取新浪账号信息
	 * @param uid
	 * @param accessToken
	 * 
	 */
	public String getThirdPartSinaUserInfo(int type,String appKey,String accessToken,String uid ){
		// Calls the Weibo user-info endpoint directly, with appKey as source. No common pairs are
		// added, since the request leaves the forum server. Returns the raw JSON text, or null on
		// any failure.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取新浪账号信息", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("source", appKey));
		list.add(new BasicNameValuePair("access_token", accessToken));
		list.add(new BasicNameValuePair("uid", uid));
		String s = null;
		
		try {
			s = get("https://api.weibo.com/2/users/show.json",list);
			CorePreferences.DEBUG("new.getThirdPartSinaUser : " + s);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return s;
	}
	
	/**
	 * 获取QQ账号信息
	 * @param appkey
	 * @param accessToken
	 * 
	 */
	public String getThirdPartQQUser(String appkey,String accessToken){
		// Two requests to QQ. The first turns the access token into an openid, and the second
		// fetches basic user info with it. Any failure in either step leaves res null.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取QQ账号信息", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("access_token", accessToken));
		String res = null;
		try {
			String s = get("https://graph.qq.com/oauth2.0/me",list);
			CorePreferences.DEBUG("new.getThirdPartQQUser_openid : " + s);
			
			JSONObject json;
			try {
				json = new JSONObject(s);
			} catch (Exception e) {
				e.printStackTrace();
				// 响应为 callback( {...} ); 形式时去掉外层包装
				s = s.replace("callback( ", "").replace("callback(", "").replace(" );", "").replace(");", "");
				// A reply such as callback( {"openid":"x"} ); loses "callback( " and then " );",
				// leaving {"openid":"x"}. s keeps this unwrapped text for the result.
				json = new JSONObject(s);
			}
			
			// The same list, still holding access_token, is extended, so the second request
			// carries access_token, oauth_consumer_key, openid and format=json.
			list.add(new BasicNameValuePair("oauth_consumer_key", appkey));
			list.add(new BasicNameValuePair("openid", json.getString("openid")));
			list.add(new BasicNameValuePair("format", "json"));
			
			String userInfo = get("https://graph.qq.com/user/get_simple_userinfo",list);
			CorePreferences.DEBUG("new.getThirdPartQQUser_openid : " + userInfo);
			// Joins the openid text and the user-info text with "∝" between them; a caller must
			// split on that character to get the two halves.
			res = new StringBuilder(s).append("∝").append(userInfo).toString();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return res;
	}
	
	/**
	 * 获取QQ账号认证信息
	 * @param code
	 * @param appkey
	 * @param sct
	 * @param reduri
	 * 
	 */
	public String getThirdPartQQAuth(String code,String appkey,String sct,String reduri){
		// Exchanges an authorization code at the QQ token endpoint using grant_type
		// authorization_code. The reply is decoded with URLUtil.decodeUrl, and its access_token
		// value is returned. A missing key or any request error gives null.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取QQ认证", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("code", code));
		String token = null;
		try {
			
			list.add(new BasicNameValuePair("grant_type", "authorization_code"));
			list.add(new BasicNameValuePair("client_id", appkey));
			list.add(new BasicNameValuePair("client_secret", sct));
			list.add(new BasicNameValuePair("redirect_uri", reduri));
			String s = get("https://graph.qq.com/oauth2.0/token",list);
			CorePreferences.DEBUG("new.getThirdPartQQAuth : " + s);
			
			token = URLUtil.decodeUrl(s).getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();

		} 
		
		return token;
	}
	
	
	/**
	 * 第三方账号绑定
	 * @param t_type 第三方账号类型 新浪微博：sina，腾讯qq：qq
	 * @param t_id 第三方账号ID（针对sina的话直接传递：uid ） 
	 * @param avatar 用户头像
	 * @param bind_type  是否已经有帐号  0：已有帐号,1:没有帐号新浪uid
	 * @param username :用户名
	 * @param password ：密码,当bind_type 为0时，password不能为空
	 * 
	 */
	public ResultDataInfo<User> thirdPlatformBindCF(String t_type,String t_id,
			String avatar,String bind_type,String username,String password){
		// The password pair is added only when non-empty, so an empty password omits it entirely.
		// The form is posted to secureUrl, and any failure returns null.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "第三方账号绑定", "");
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "user.thirdPlatformBindCF"));
		list.add(new BasicNameValuePair("t_type", t_type));
		list.add(new BasicNameValuePair("t_id", t_id));
		list.add(new BasicNameValuePair("avatar", avatar));
		list.add(new BasicNameValuePair("bind_type", bind_type));
		list.add(new BasicNameValuePair("username", username));
		if (!TextUtils.isEmpty(password))
			list.add(new BasicNameValuePair("password", password));
		ResultDataInfo<User> rd = null;
		try {
			addCommonParams(list);
			String s = post(secureUrl, new UrlEncodedFormEntity(list, CHARENCODE));
			CorePreferences.DEBUG("new.thirdPlatformBindCF : " + s);
			rd = new ResultDataInfo<User>(new JSONObject(s));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return rd;
	}
	
	//将json解析为对象的通用方法
	public <T> T getWithObject(String jsonStr, T t) throws HtppApiException {
		// t only supplies its class; ReflectUtil.copy builds a new instance from the core
		// JSONObject, not the org.json one. The cast is unchecked. Any exception, from malformed
		// JSON to a reflection failure, is rethrown as HtppApiException with the cause kept.
		try {
			return (T) ReflectUtil.copy(t.getClass(), new com.jalrarix.core.json.JSONObject(jsonStr));
		} catch (Exception e) {
			throw new HtppApiException("getWithObject occurs exception", e);
		}
	}
	
	
	/**
	 * 将设备基本信息发送到服务器
	 */
	public String sendAndroidDeviceInfo (){
		// Sends only the method name plus the common pairs (version, deviceid, city, session).
		// Returns the raw reply, or null on any exception.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "forum.sendAndroidDeviceInfo"));
		String json = null;
		try {
			addCommonParams(list);
			json = get(baseUrl, list);
			CorePreferences.DEBUG("forum.sendAndroidDeviceInfo : " + json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	
	/**
	 * 获取专题详情
	 */
	public Subject getSpecialInfo(String activeid) throws ClientProtocolException, JSONException, IOException{
		// An explicit city=wh pair goes first, and addCommonParams then appends the application's
		// city, so the query carries two city pairs. The reply is a single object parsed into
		// Subject.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取专题详情", "");
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.getSpecialInfo"));
		olist.add(new BasicNameValuePair("city", "wh"));
		olist.add(new BasicNameValuePair("activeid", activeid));
		addCommonParams(olist);
		String json = get(baseUrl, olist);
		CorePreferences.DEBUG("new.getPreferentialDetail : " + json);
		return new Subject(new JSONObject(json));
	}
	
	/**
	 * 获得图集详情
	 */
	public Subject getPicInfo(String contentid) throws ClientProtocolException, JSONException, IOException{
		// Single object parsed into Subject. Only the common city pair is sent here.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取图片详情", "");
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.getPicInfo"));
		olist.add(new BasicNameValuePair("contentid", contentid));
		addCommonParams(olist);
		String json = get(baseUrl, olist);
		CorePreferences.DEBUG("streetmate.getSpecialInfo : " + json);
		return new Subject(new JSONObject(json));
	}
	
	/**
	 * 获得图集全部标签
	 */
	public List<Atlas> getTags() throws ClientProtocolException, JSONException,
			IOException {
		// Fixed city=wh plus the common pairs, with no paging. Each element becomes an Atlas.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取标签", "");
		List<Atlas> tlist = new ArrayList<Atlas>();
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.getTags"));
		olist.add(new BasicNameValuePair("city", "wh"));
		addCommonParams(olist);
		String json = get(baseUrl, olist);
		CorePreferences.DEBUG("forum.getThread : " + json);

		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Atlas(ja.getJSONObject(i)));

		}
		return tlist;

	}
	
	/**
	 * 获取活动标签列表，api返回json数组格式
	 * @return
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public List<Atlas> getSpecialTitleTagList() throws ClientProtocolException, JSONException, IOException {

		// No city override and no paging. The reply must be a JSON array.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取活动标签", "");
		List<Atlas> tlist = new ArrayList<Atlas>();

		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.getSpecialTitleTagList"));
		addCommonParams(olist);
		String json = get(baseUrl, olist);
		
		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Atlas(ja.getJSONObject(i)));
		}
		return tlist;

	}
	

	/**
	 * 获取所有活动列表
	 * 
	 * @param i_page
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	public List<Subject> getAllSpecialList(int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// 20 per page, uncached, with each element a Subject.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取获取专题列表", "");
		List<Subject> tlist = new ArrayList<Subject>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method", "streetmate.getAllSpecialList"));
		list.add(new BasicNameValuePair("perpage", String.valueOf(20)));
		list.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(list);
		String json = get(baseUrl, list);
		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Subject(ja.getJSONObject(i)));
		}
		return tlist;

	}
	

	/**
	 * 获得当前登录用户的图集
	 */
	public List<Atlas> getMySpecialList(int  i_page,boolean isRefresh)
			throws ClientProtocolException, JSONException, IOException {
		// 30 per page through the cache-aware get, so only page 0 is stored, and isRefresh false
		// can serve it from the cache.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取我的图集", "");
		List<Atlas> tlist = new ArrayList<Atlas>();
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.getMySpecialList"));
		olist.add(new BasicNameValuePair("city", "wh"));
		olist.add(new BasicNameValuePair("perpage", String.valueOf(30)));
		olist.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(olist);
		String json = get(olist, isRefresh, i_page);
		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Atlas(ja.getJSONObject(i)));
		}
		return tlist;
	}

	/**
	 * 获取专题所有作品
	 */
	public List<Atlas> getSpecialAllPicList(String activeid,int  i_page,boolean isRefresh) throws ClientProtocolException, JSONException, IOException{
		// Goes straight to the network with a GET to baseUrl, 30 per page, with city=wh and the
		// activeid.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取专题所有作品", "");
		List<Atlas> tlist = new ArrayList<Atlas>();
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.getSpecialAllPicList"));
		olist.add(new BasicNameValuePair("city", "wh"));
		olist.add(new BasicNameValuePair("activeid", activeid));
		olist.add(new BasicNameValuePair("perpage", String.valueOf(30)));
		olist.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(olist);
		String json = get(baseUrl, olist);
		CorePreferences.DEBUG("streetmate.getSpecialAllPicList"+json);
		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Atlas(ja.getJSONObject(i)));
		}
		return tlist;
	}
	
	/**
	 * 获得图集内所有作品列表
	 */
	public List<Atlas> getAtlasList(String tagsid,int i_page)
			throws ClientProtocolException, JSONException, IOException {
		// The tag id argument is sent under the name tagid, 30 per page.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取图片集", "");
		List<Atlas> tlist = new ArrayList<Atlas>();
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.getAllPicsList"));
		olist.add(new BasicNameValuePair("city", "wh"));
		olist.add(new BasicNameValuePair("tagid", tagsid));
		olist.add(new BasicNameValuePair("perpage", String.valueOf(30)));
		olist.add(new BasicNameValuePair("page", String.valueOf(i_page)));
		addCommonParams(olist);
		String json = get(baseUrl, olist);
		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Atlas(ja.getJSONObject(i)));
		}
		return tlist;
	}

	/**
	 * 获取专题评论列表
	 */
	public List<Comment> getSpecialCommentList(String app,String contentid,int i_page) throws ClientProtocolException, JSONException, IOException {
		// app must be non-null, since equals is called on it. "AtlasDetail" asks for 2 comments
		// per page, and any other value asks for 20.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取评论列表", "");
		List<Comment> tlist = new ArrayList<Comment>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("method",
				"streetmate.GetSpecialComment"));
		list.add(new BasicNameValuePair("contentid", contentid));
		list.add(new BasicNameValuePair("page",
				new StringBuilder(String.valueOf(i_page)).toString()));
		if (app.equals("AtlasDetail")) {
			// 取第一页，则取前两条评论想图集详情页评论两条列表显示
			list.add(new BasicNameValuePair("perpage", "2"));
		} else {
			list.add(new BasicNameValuePair("perpage", "20"));
		}
		
		addCommonParams(list);
		String json = get(baseUrl, list);
		JSONArray ja = new JSONArray(json);
		for (int i=0; i<ja.length(); i++) {
			tlist.add(new Comment(ja.getJSONObject(i)));
		}
		return tlist;
	}
	
	/*
	 * 上传图集及标签页
	 */
	public CommonResultInfo upLoadPic(String message,String tagsid,String activeid,File file) throws HtppApiException, NetworkUnavailableException, ClientProtocolException, IOException, HttpParseException{
		// message, tagsid and activeid become parts only when non-empty, and the file part, named
		// pic[], only when the file exists. An UnsupportedEncodingException from building a part
		// is rethrown as HtppApiException. The inherited postWithObject posts the body and parses
		// the reply.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "上传图片", "");
		MultipartEntity entity ;
		try { 
			entity = new MultipartEntity();
			entity.addPart("method", new StringBody("streetmate.UploadsImages",Charset.forName(CHARENCODE)));			 
			if(!TextUtils.isEmpty(message)){
				entity.addPart("message", new StringBody(message,Charset.forName(CHARENCODE)));
			}
			if(!TextUtils.isEmpty(tagsid)){
				entity.addPart("tagsid", new StringBody(tagsid,Charset.forName(CHARENCODE)));
			}
			if(!TextUtils.isEmpty(activeid)){
				entity.addPart("activeid", new StringBody(activeid,Charset.forName(CHARENCODE)));
				
			}
			if(file!=null&&file.exists()){
				entity.addPart("pic[]",new FileBody(file));
			}
			addPostCommonParams(entity);
		}catch (UnsupportedEncodingException e) {
			throw new HtppApiException(e);
		}
		return postWithObject(baseUrl, entity, new CommonResultInfo());
	}
	/*
	 * 上传多张图
	 */
	public CommonResultInfo UploadMoreImages(File file) throws HtppApiException, NetworkUnavailableException, ClientProtocolException, IOException, HttpParseException{
		// Always adds the file under pic[], with no existence check, then posts through
		// postWithObject like upLoadPic.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "多图上传", "");
		MultipartEntity entity ;
		try { 
			entity = new MultipartEntity();
			entity.addPart("method", new StringBody("forum.UploadMoreImages",Charset.forName(CHARENCODE)));			 
			entity.addPart("pic[]",new FileBody(file));
			addPostCommonParams(entity);
		} catch (UnsupportedEncodingException e) {
			throw new HtppApiException(e);
		}
		return postWithObject(baseUrl, entity, new CommonResultInfo());
	}
	
	/**
	 * 评论 
	 */
	public CommonResultInfo SpecialComment(String contentid,String content,String authoruserid,String authorusername)throws IllegalCharsetNameException, UnsupportedCharsetException, ClientProtocolException, IOException, HtppApiException {
		// The four fields are each added only when non-empty. The reply is parsed locally, so a
		// parse failure surfaces as HtppApiException.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "评论", "");  
	       MultipartEntity entity = new MultipartEntity();
	       entity.addPart("method",new StringBody("streetmate.SpecialComment", Charset.forName(CHARENCODE)));
	 	   if(!TextUtils.isEmpty(contentid)){
			   entity.addPart("contentid", new StringBody(contentid, Charset.forName(CHARENCODE)));
	 	   }
	 	   if(!TextUtils.isEmpty(content)){
	 		   entity.addPart("content", new StringBody(content,Charset.forName(CHARENCODE)));
	 	   }
	 	   if(!TextUtils.isEmpty(authoruserid)){ 
	 		  entity.addPart("authoruserid", new StringBody(authoruserid,Charset.forName(CHARENCODE)));
	 	   }
	 	   if(!TextUtils.isEmpty(authorusername)){
	 		   entity.addPart("authorusername", new StringBody(authorusername,Charset.forName(CHARENCODE)));
	 	   }  
	 	   addPostCommonParams(entity);
	 	   String json = post(baseUrl,entity); 



	       return getWithObject(json, new CommonResultInfo());


   }
	
	/**
	 *  赞 
	 */
	public CommonResultInfo getSpecialPraise(String contentid,String userid)throws IllegalCharsetNameException, UnsupportedCharsetException, ClientProtocolException, IOException, HtppApiException {
		// Only contentid and the common pairs are sent. The reply is parsed by the local
		// getWithObject.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "赞", "");  
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.SpecialPraise"));
		olist.add(new BasicNameValuePair("contentid", contentid));
		addCommonParams(olist);
		String json = get(baseUrl, olist);
		CorePreferences.DEBUG("streetmate.SpecialPraise: " + json);
		return getWithObject(json, new CommonResultInfo());
	}
	/**
	 *  取消赞 
	 */
	public CommonResultInfo DeleteSpecialPraise(String contentid,String userid)throws IllegalCharsetNameException, UnsupportedCharsetException, ClientProtocolException, IOException, HtppApiException {
		// Mirror of the praise request with the delete method name.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "取消赞", "");  
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.DeleteSpecialPraise"));
		olist.add(new BasicNameValuePair("contentid", contentid));
		addCommonParams(olist);
		String json = get(baseUrl, olist);
		CorePreferences.DEBUG("streetmate.DeleteSpecialPraise: " + json);
		return getWithObject(json, new CommonResultInfo());
	}
	
	/**
	 * 删除自己上传的照片
	 */
	public CommonResultInfo getDeleteMyPic(String contentid)
			throws IllegalCharsetNameException, UnsupportedCharsetException,
			ClientProtocolException, IOException, HtppApiException {
		// Sends contentid with the common pairs and parses the reply into CommonResultInfo.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "删除照片", "");
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.DeleteMyPic"));
		olist.add(new BasicNameValuePair("contentid", contentid));
		addCommonParams(olist);
		String json = get(baseUrl, olist);
		return getWithObject(json, new CommonResultInfo());
	}

	/**
	 * 发帖吧头条的获取
	 */
	public Thread getIndexTopTitle() throws ClientProtocolException, JSONException, IOException {

		// Single JSON object parsed into a Thread.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "获取首页头条", "");
		List<NameValuePair> olist = new ArrayList<NameValuePair>();

		olist.add(new BasicNameValuePair("method", "forum.IndexTopTitle"));
		addCommonParams(olist);
		String json = get(baseUrl, olist);
		CorePreferences.DEBUG("streetmate.IndexTopTitle : " + json);
		return new Thread(new JSONObject(json));
		
	}
	
	/**
	 * 获取手机验证码
	 * 
	 * @param mobile
	 * @return
	 * @throws HtppApiException 
	 * @throws NetworkUnavailableException 
	 * @throws HttpParseException 
	 */
	public CommonResultInfo getValidateCode(String mobile, String oldmobile,
			String isChange) throws HtppApiException, NetworkUnavailableException, HttpParseException {

		// The inherited three-argument getWithObject performs the GET and the parsing, so its
		// checked exceptions reach the caller unchanged.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "BoundMobile", "streetmate");
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.BoundMobile"));
		olist.add(new BasicNameValuePair("mobile", mobile));
		olist.add(new BasicNameValuePair("oldmobile", oldmobile));
		olist.add(new BasicNameValuePair("ischange", isChange));
		addCommonParams(olist);
		return getWithObject(baseUrl, olist, new CommonResultInfo());
	}
	
	/**
	 * 校验验证码并绑定手机
	 * 
	 * @param mobile
	 * @param verifycode
	 * @return
	 * @throws HtppApiException 
	 * @throws NetworkUnavailableException 
	 * @throws HttpParseException 
	 */
	public CommonResultInfo validateCode2BindMobile(String mobile,
			String verifycode) throws HtppApiException, NetworkUnavailableException, HttpParseException {

		// The code is sent under mobile_yzm with the mobile number, and parsed like
		// getValidateCode.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "CheckMobileYzm", "streetmate");
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.CheckMobileYzm"));
		olist.add(new BasicNameValuePair("mobile", mobile));
		olist.add(new BasicNameValuePair("mobile_yzm", verifycode));
		addCommonParams(olist);
		return getWithObject(baseUrl, olist, new CommonResultInfo());
	}

	/**
	 * 更换绑定手机
	 * 
	 * @param oldMobile
	 * @param newmobile
	 * @param mobile_yzm
	 * @return
	 * @throws HtppApiException 
	 * @throws NetworkUnavailableException 
	 * @throws HttpParseException 
	 */
	public CommonResultInfo ChangeBindMobile(String oldMobile, String newmobile,
			String mobile_yzm) throws HtppApiException, NetworkUnavailableException, HttpParseException {
		// Carries both numbers plus the code under mobile_yzm, in one GET.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "ChangeBoundMobile", "streetmate");
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate.ChangeBoundMobile"));
		olist.add(new BasicNameValuePair("oldmobile", oldMobile));
		olist.add(new BasicNameValuePair("newmobile", newmobile));
		olist.add(new BasicNameValuePair("mobile_yzm", mobile_yzm));
		addCommonParams(olist);
		return getWithObject(baseUrl, olist, new CommonResultInfo());
	}
	
	
	/**
	 * 解绑定
	 * 
	 * @param mobile
	 * @return
	 * @throws HtppApiException 
	 * @throws NetworkUnavailableException 
	 * @throws HttpParseException 
	 */
	public CommonResultInfo unbindMobile(String mobile) throws HtppApiException, NetworkUnavailableException, HttpParseException {

		// Sends only the mobile number with the common pairs.
		HouseAnalyse.onCallAPI(mApplication.getApplicationContext(), "UnBoundMobile", "streetmate_test");
		List<NameValuePair> olist = new ArrayList<NameValuePair>();
		olist.add(new BasicNameValuePair("method", "streetmate_test.UnBoundMobile"));
		olist.add(new BasicNameValuePair("mobile", mobile));
		addCommonParams(olist);
		return getWithObject(baseUrl, olist, new CommonResultInfo());
	}
}
