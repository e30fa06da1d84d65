/*
 * Runs the app from its launcher entry the way a device would and prints where it ends up. It
 * resolves the launcher activity from the package manager, follows each activity it starts, and
 * taps any screen that is not MainActivity until MainActivity is reached. It then prints the
 * title, the tab chain, the visible texts and a PNG screenshot. Shared preferences are loaded from
 * a properties file before the run and written back afterwards, so state carries over between
 * runs.
 */
package com.jalrarix.bbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.app.TabActivity;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * 启动命令（README）：启动替身服务器，按清单启动 SplashActivity，跟随它到 MainActivity，
 * 打印到达的界面并保存截图 target/start.png。应用的设置保存在 target/start-prefs.properties，
 * 所以第二次运行不再是首次启动。-Dstart.login=用户名:密码 先记住一个自动登录的账号。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class StartApp extends AppTest {

	/**
	 * Each value is stored as a type letter, a colon and the text, for example B:true or I:3;
	 * restore and save must agree on this format.
	 */
	private static final File PREFS = new File("target/start-prefs.properties");

	@Test
	public void start() throws Exception {
		// External storage is marked as mounted before anything starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		restore(prefs);
		String login = System.getProperty("start.login");
		if (login != null) {
			// The limit of 2 splits only at the first colon, so a password may itself contain
			// colons.
			String[] up = login.split(":", 2);
			app.setRemPassword(true);
			app.setAutoLogin(true);
			app.setUserPass(up[0], up[1]);
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first activity that answers the launcher intent for this package; if none
		// matches, get(0) throws.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setComponent(new ComponentName(app, info.activityInfo.name));
		Activity screen = follow(launch);
		// Screens are matched by simple class name; each pass taps the current screen and follows
		// the activity that the tap started.
		while (!screen.getClass().getSimpleName().equals("MainActivity")) {
			System.out.println("reached " + screen.getClass().getSimpleName() + ", tapping the screen");
			tap(screen);
			screen = follow(shadowOf(screen).getNextStartedActivity());
		}
		settle(3000);
		print(screen);
		save(prefs);
	}

	/** 启动一个界面并让它跑完启动时的任务；若它转到了别的界面，跟过去 */
	private Activity follow(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		System.out.println("started " + cls.getSimpleName());
		// 2.5 s of real time lets startup tasks that run on background threads post their results
		// before the finish check.
		settle(2500);
		// peek leaves the intent queued so that the recursive call, or a later caller, can still
		// take it with getNextStartedActivity.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (activity.isFinishing() && next != null) {
			return follow(shadowOf(activity).getNextStartedActivity());
		}
		return activity;
	}

	/**
	 * Alternates 100 ms of looper time with 50 ms of real sleep until the wall-clock span passes,
	 * so both posted delays and background threads make progress.
	 */
	private void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			java.lang.Thread.sleep(50);
		}
	}

	private void print(Activity screen) throws Exception {
		System.out.println("==== screen: " + screen.getClass().getName());
		System.out.println("title: " + ((TextView) screen.findViewById(com.jalrarix.whbbs.activity.R.id.title)).getText());
		Activity page = screen;
		// Nested TabActivity hosts are followed through their LocalActivityManager down to the
		// innermost page actually shown.
		while (page instanceof TabActivity) {
			System.out.println("tab " + ((TabActivity) page).getTabHost().getCurrentTabTag() + " of " + page.getClass().getSimpleName());
			page = ((TabActivity) page).getLocalActivityManager().getCurrentActivity();
		}
		System.out.println("current page: " + page.getClass().getName());
		List<String> texts = new ArrayList<String>();
		texts(screen.getWindow().getDecorView(), texts);
		for (String t : texts) {
			System.out.println("  " + t);
		}
		View decor = screen.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a width or height of 0, so a decor view that was never laid
		// out still gets a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/start.png");
	}

	private static void texts(View view, List<String> out) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Texts are gathered depth-first in child order, so the printed list follows the view
		// tree; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static void restore(SharedPreferences prefs) throws Exception {
		// No file means a first run: the preferences are left as the app creates them.
		if (!PREFS.exists()) {
			return;
		}
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(PREFS);
		p.load(new java.io.InputStreamReader(in, "UTF-8"));
		in.close();
		SharedPreferences.Editor e = prefs.edit();
		for (String key : p.stringPropertyNames()) {
			String v = p.getProperty(key);
			// For "B:true" the type is "B" and the value is "true"; any letter other than B, I, L
			// or F is read back as a string.
			String type = v.substring(0, 1), value = v.substring(2);
			if (type.equals("B")) e.putBoolean(key, Boolean.parseBoolean(value));
			else if (type.equals("I")) e.putInt(key, Integer.parseInt(value));
			else if (type.equals("L")) e.putLong(key, Long.parseLong(value));
			else if (type.equals("F")) e.putFloat(key, Float.parseFloat(value));
			else e.putString(key, value);
		}
		// commit writes synchronously, so the values are in place before the launcher activity
		// starts.
		e.commit();
	}

	private static void save(SharedPreferences prefs) throws Exception {
		Properties p = new Properties();
		for (Map.Entry<String, ?> en : prefs.getAll().entrySet()) {
			Object v = en.getValue();
			// Records the runtime type so restore can call the matching put method; a value of any
			// other type is written as S with its toString text.
			String type = v instanceof Boolean ? "B" : v instanceof Integer ? "I" : v instanceof Long ? "L" : v instanceof Float ? "F" : "S";
			p.setProperty(en.getKey(), type + ":" + v);
		}
		FileOutputStream out = new FileOutputStream(PREFS);
		p.store(new java.io.OutputStreamWriter(out, "UTF-8"), "whbbs start prefs");
		out.close();
	}
}
