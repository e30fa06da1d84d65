/*
 * Acts as the app-wide state holder. It keeps the current user, a photo bitmap, a loading image
 * and an optional pull service manager in memory. Settings such as city, login flags, font size
 * and image display are routed through sharedPrefsUtil and BBSPreferences. onAppCreate builds the
 * user and three lookup tables (weather city codes, weather condition icons, emoticon codes) and
 * configures the shared ImageLoader, so the lookup getters and isReady depend on it having run.
 * The base class gets its HttpApi from instanceApi.
 */
package com.jalrarix.bbs.application;

import android.content.Context;
import android.graphics.Bitmap;

import biz.source_code.base64Coder.Base64Coder;

import com.jalrarix.androidpn.client.PullServiceManager;
import com.jalrarix.bbs.BBSPreferences;
import com.jalrarix.bbs.api.HttpApi;
import com.jalrarix.bbs.model.LoadingImage;
import com.jalrarix.bbs.model.User;
import com.jalrarix.core.application.BaseApplication;
import com.jalrarix.whbbs.activity.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;

public class BBSApplication extends BaseApplication<HttpApi> {

	/**
	 * Created empty in onAppCreate and replaced through setUser; isReady reads its result code, so
	 * it must not be null when isReady runs.
	 */
	private User user;
	private LoadingImage loadingImage;
	private HashMap<String, Integer> faces;
	/**
	 * Prefix handed to sharedPrefsUtil.cleanContain by clearPrefsCache.
	 */
	public final String KEY_APICACHE = "apicache_";
	public final String KEY_CITY_ID = "cityid";
	/**
	 * Null until setPullServiceManager is called, and reset to null by removePullServiceManager.
	 */
	private PullServiceManager pullServiceManager = null;
	private Bitmap photo;

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	public PullServiceManager getPullServiceManager() {
        return pullServiceManager;
	}

	public void setPullServiceManager(PullServiceManager pullServiceManager) {
        this.pullServiceManager = pullServiceManager;
	}

	/**
	 * Stops the service before dropping the reference; once cleared, a further call finds null and
	 * does nothing.
	 */
	public void removePullServiceManager() {
        if (pullServiceManager != null) {
        	pullServiceManager.stopService();  
        	pullServiceManager = null;
		}
	}

	public void setCityId(String id) {
		sharedPrefsUtil.putString(KEY_CITY_ID, id);
	}

	public String getCityId() {
		// Falls back to "WH" when no city was saved; that key exists in city_codes, so
		// getWeatherCityCode(getCityId()) still finds a code when nothing has been stored yet.
		return sharedPrefsUtil.getString(KEY_CITY_ID, "WH");
	}

	@Override
	protected void onAppCreate() {
		// The user is created first so isReady can be called without a null user; the maps follow
		// so getFaces, getWeatherCityCode and getWeatherImg have tables to read.
		this.user = new User();
		initWeatherCityCode();
		initWeatherImg();
		initFace();
		initImageLoader(getApplicationContext());
	}

	public static void initImageLoader(Context context) {

		// Thread priority is Thread.NORM_PRIORITY - 2, that is 5 - 2 = 3, below normal priority.
		// LIFO order makes the most recently requested image load first. Only one size per image
		// is kept in the memory cache, and disk cache file names are MD5 hashes of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.enableLogging()
				.build();
		// The singleton must be initialised before any display call; being static, this method can
		// be called with any Context.
		ImageLoader.getInstance().init(config);
	}

	@Override
	protected void onAppDestory() {

	}

	@Override
	public void onAppCancel() {
	}

	@Override
	protected HttpApi instanceApi() {
		// Factory hook for the base class; the API shares the same preferences helper and gets
		// this application as its context.
		return new HttpApi(sharedPrefsUtil,this);
	}

	@Override
	public String getCityName() {
		// Always returns null; no city name is derived from the stored city id.
		return null;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getCurrentUser() {
		return user;
	}

	/**
	 * 应用是否初始化成功，以user的结果为准
	 * 
	 * @return true or false.
	 */
	public boolean isReady() {
		// Ready only when the user's result code is exactly 1; any other value gives false.
		if (user.getResult() == 1) {
			return true;
		}
		return false;
	}

	public void initFace() {
		// Rebuilds the table on each call. Keys are emoticon codes of the form ":defNN:" mapped to
		// drawable ids. Some numbers, such as 04, 09, 22 and 31, have no entry, so looking them up
		// returns null.
		faces = new HashMap<String, Integer>();
		faces.put(":def00:", R.drawable.em00);
		faces.put(":def01:", R.drawable.em01);
		faces.put(":def02:", R.drawable.em02);
		faces.put(":def03:", R.drawable.em03);
		faces.put(":def05:", R.drawable.em05);
		faces.put(":def06:", R.drawable.em06);
		faces.put(":def07:", R.drawable.em07);
		faces.put(":def08:", R.drawable.em08);
		faces.put(":def10:", R.drawable.em10);
		faces.put(":def11:", R.drawable.em11);
		faces.put(":def12:", R.drawable.em12);
		faces.put(":def13:", R.drawable.em13);
		faces.put(":def14:", R.drawable.em14);
		faces.put(":def15:", R.drawable.em15);
		faces.put(":def16:", R.drawable.em16);
		faces.put(":def17:", R.drawable.em17);
		faces.put(":def18:", R.drawable.em18);
		faces.put(":def19:", R.drawable.em19);
		faces.put(":def20:", R.drawable.em20);
		faces.put(":def21:", R.drawable.em21);
		faces.put(":def23:", R.drawable.em23);
		faces.put(":def24:", R.drawable.em24);
		faces.put(":def25:", R.drawable.em25);
		faces.put(":def26:", R.drawable.em26);
		faces.put(":def27:", R.drawable.em27);
		faces.put(":def28:", R.drawable.em28);
		faces.put(":def29:", R.drawable.em29);
		faces.put(":def30:", R.drawable.em30);
		faces.put(":def32:", R.drawable.em32);
		faces.put(":def33:", R.drawable.em33);
		faces.put(":def34:", R.drawable.em34);
		faces.put(":def35:", R.drawable.em35);
		faces.put(":def36:", R.drawable.em36);
		faces.put(":def37:", R.drawable.em37);
		faces.put(":def38:", R.drawable.em38);
		faces.put(":def39:", R.drawable.em39);
		faces.put(":def40:", R.drawable.em40);
		faces.put(":def41:", R.drawable.em41);
		faces.put(":def42:", R.drawable.em42);
		faces.put(":def43:", R.drawable.em43);
		faces.put(":def44:", R.drawable.em44);
		faces.put(":def45:", R.drawable.em45);
		faces.put(":def46:", R.drawable.em46);
		faces.put(":def47:", R.drawable.em47);
		faces.put(":def48:", R.drawable.em48);
		faces.put(":def49:", R.drawable.em49);
		faces.put(":def50:", R.drawable.em50);
		faces.put(":def51:", R.drawable.em51);
		faces.put(":def52:", R.drawable.em52);
		faces.put(":def53:", R.drawable.em53);
		faces.put(":def54:", R.drawable.em54);
		faces.put(":def55:", R.drawable.em55);
		faces.put(":def56:", R.drawable.em56);
		faces.put(":def57:", R.drawable.em57);
		faces.put(":def58:", R.drawable.em58);
		faces.put(":def59:", R.drawable.em59);
		faces.put(":def60:", R.drawable.em60);
		faces.put(":def61:", R.drawable.em61);
		faces.put(":def62:", R.drawable.em62);
		faces.put(":def63:", R.drawable.em63);
		faces.put(":def64:", R.drawable.em64);
		faces.put(":def65:", R.drawable.em65);
		faces.put(":def66:", R.drawable.em66);
		faces.put(":def67:", R.drawable.em67);
		faces.put(":def68:", R.drawable.em68);
		faces.put(":def69:", R.drawable.em69);
		faces.put(":def70:", R.drawable.em70);
		faces.put(":def71:", R.drawable.em71);
		faces.put(":def73:", R.drawable.em73);
		faces.put(":def74:", R.drawable.em74);
		faces.put(":def80:", R.drawable.em80);
		faces.put(":def81:", R.drawable.em81);
		faces.put(":def82:", R.drawable.em82);
		faces.put(":def83:", R.drawable.em83);
		faces.put(":def84:", R.drawable.em84);
		faces.put(":def85:", R.drawable.em85);
		faces.put(":def86:", R.drawable.em86);
		faces.put(":def87:", R.drawable.em87);
	}

	/**
	 * Returns the map field itself, so changes made by callers affect every later lookup; it is
	 * null before initFace runs.
	 */
	public HashMap<String, Integer> getFaces() {
		return faces;
	}

	private HashMap<String, String> city_codes;
	private HashMap<String, Integer> weather_imgs;

	private void initWeatherCityCode() {
		// Short city keys map to weather service city codes; getCityId's default "WH" is one of
		// these keys.
		city_codes = new HashMap<String, String>();
		city_codes.put("NJ", "101190101");
		city_codes.put("WX", "101190201");
		city_codes.put("SZ", "101190401");
		city_codes.put("KS", "101190404");

		city_codes.put("CZ", "101191101");
		city_codes.put("HZ", "101210101");
		city_codes.put("HF", "101220101");
		city_codes.put("WH", "101220301");

		city_codes.put("XA", "101110101");
		city_codes.put("CQ", "101040100");
		city_codes.put("SY", "101070101");
	}

	private void initWeatherImg() {
		// Keys are weather condition labels in Chinese. Several labels, including ranges written
		// with a hyphen, share one drawable; for example "中雨" and "小雨-中雨" both give d08.
		weather_imgs = new HashMap<String, Integer>();
		weather_imgs.put("晴", R.drawable.d00);
		weather_imgs.put("多云", R.drawable.d01);
		weather_imgs.put("阴", R.drawable.d02);
		weather_imgs.put("阵雨", R.drawable.d03);
		weather_imgs.put("雷阵雨", R.drawable.d04);
		weather_imgs.put("雷阵雨伴有冰雹", R.drawable.d05);
		weather_imgs.put("雨夹雪", R.drawable.d06);
		weather_imgs.put("小雨", R.drawable.d07);
		weather_imgs.put("中雨", R.drawable.d08);
		weather_imgs.put("小雨-中雨", R.drawable.d08);
		weather_imgs.put("大雨", R.drawable.d09);
		weather_imgs.put("中雨-大雨", R.drawable.d09);
		weather_imgs.put("暴雨", R.drawable.d10);
		weather_imgs.put("大暴雨", R.drawable.d10);
		weather_imgs.put("特大暴雨", R.drawable.d10);
		weather_imgs.put("大雨-暴雨", R.drawable.d10);
		weather_imgs.put("大暴雨-特大暴雨", R.drawable.d10);
		weather_imgs.put("暴雨-大暴雨", R.drawable.d10);
		weather_imgs.put("阵雪", R.drawable.d11);
		weather_imgs.put("小雪", R.drawable.d12);
		weather_imgs.put("中雪", R.drawable.d13);
		weather_imgs.put("小雪-中雪", R.drawable.d13);
		weather_imgs.put("大雪", R.drawable.d14);
		weather_imgs.put("中雪-大雪", R.drawable.d14);
		weather_imgs.put("暴雪", R.drawable.d15);
		weather_imgs.put("大雪-暴雪", R.drawable.d15);
		weather_imgs.put("雾", R.drawable.d16);
		weather_imgs.put("冻雨", R.drawable.d17);
		weather_imgs.put("沙尘暴", R.drawable.d18);
		weather_imgs.put("浮尘", R.drawable.d18);
		weather_imgs.put("扬沙", R.drawable.d18);
		weather_imgs.put("强沙尘暴", R.drawable.d18);
		weather_imgs.put("霾", R.drawable.d19);
	}

	public String getWeatherCityCode(String str) {
		// Returns null for a key that is not in the table.
		return city_codes.get(str);
	}

	public int getWeatherImg(String str) {
		// Unboxes the looked-up id, so a label not in the table gives null and intValue throws
		// NullPointerException.
		return weather_imgs.get(str).intValue();
	}

	public boolean getRemPassword() {
		return BBSPreferences.getRemPassword(sharedPrefsUtil
				.getSharedPreferences());
	}

	public void setRemPassword(boolean isrem) {
		BBSPreferences.setRemPassword(sharedPrefsUtil.getSharedPreferences(),
				isrem);
	}

	public boolean getAutoLogin() {
		return BBSPreferences
				.getAutoLogin(sharedPrefsUtil.getSharedPreferences());
	}

	public void setAutoLogin(boolean isauto) {
		BBSPreferences.setAutoLogin(sharedPrefsUtil.getSharedPreferences(),
				isauto);
	}

	public void setUserPass(String username, String password) {
		// The password is Base64-encoded before it is written and decoded again in getPassword, so
		// the two must stay paired.
		BBSPreferences.setUserPass(sharedPrefsUtil.getSharedPreferences(),
				username, Base64Coder.encodeString(password));
	}

	public String getUsername() {
		return BBSPreferences.getUsername(sharedPrefsUtil.getSharedPreferences());
	}

	public String getPassword() {
		// Reverses the encoding applied in setUserPass.
		return Base64Coder.decodeString(BBSPreferences
				.getPassword(sharedPrefsUtil.getSharedPreferences()));
	}

	public boolean getPostDntShowImg() {
		return BBSPreferences.getPostDntShowImg(sharedPrefsUtil
				.getSharedPreferences());
	}

	public void setPostDntShowImg(boolean dntShow) {
		BBSPreferences.setPostDntShowImg(sharedPrefsUtil.getSharedPreferences(),
				dntShow);
	}

	public float getFontSize() {
		return BBSPreferences
				.getFontSize(sharedPrefsUtil.getSharedPreferences());
	}

	public void setFontSize(float size) {
		BBSPreferences.setFontSize(sharedPrefsUtil.getSharedPreferences(),
				size);
	}

	public boolean isHideImg() {
		// Reads the same post-hide-image preference that setNetHideImg writes.
		return BBSPreferences.getPostHideImg(sharedPrefsUtil
				.getSharedPreferences());
	}

	public void setNetHideImg(boolean ishide) {
		BBSPreferences.setPostHideImg(sharedPrefsUtil.getSharedPreferences(),
				ishide);
	}

	public int getPostShowNum() {
		return BBSPreferences.getPostShowNum(sharedPrefsUtil
				.getSharedPreferences());
	}

	public LoadingImage getLoadingImage() {
		return loadingImage;
	}

	public void setLoadingImage(LoadingImage loadingImage) {
		this.loadingImage = loadingImage;
	}

	public void setPostShowNum(int num) {
		BBSPreferences.setPostShowNum(sharedPrefsUtil.getSharedPreferences(),
				num);
	}

	/**
	 * Stores the bound mobile number under the given user id; getUserBindedMobile must be called
	 * with the same id to read it back.
	 */
	public void setUserBindedMobile(String uid, String mobileno) {
		BBSPreferences.setUserBindedMobile(
				sharedPrefsUtil.getSharedPreferences(), uid, mobileno);
	}

	public String getUserBindedMobile(String uid) {
		return BBSPreferences.getUserBindedMobile(
				sharedPrefsUtil.getSharedPreferences(), uid);
	}
	
	public void clearPrefsCache(){
		sharedPrefsUtil.cleanContain(KEY_APICACHE);
	}

	public boolean setDefaultValue() {
		
		// Returns whatever BBSPreferences.setDefalutValue reports for the shared preferences.
		return BBSPreferences.setDefalutValue(sharedPrefsUtil.getSharedPreferences());
	}

	public boolean clearCache() {
		
		// Clears through BBSPreferences.clear, unlike clearPrefsCache, which goes through
		// sharedPrefsUtil with the KEY_APICACHE prefix.
		return BBSPreferences.clear(sharedPrefsUtil.getSharedPreferences());
	}

}
