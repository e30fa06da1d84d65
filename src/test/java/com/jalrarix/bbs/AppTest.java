/*
 * Base class for the Robolectric app tests. Before each test it starts and resets the stub forum
 * server, takes the application object and registers the MediaStore stub provider. After each test
 * it stops the push polling, drains the serial AsyncTask queue and puts back any proxy selector a
 * test swapped in. The helpers launch activities from intents, tap the screen and poll a condition
 * while running main-looper messages, so results posted from background threads get delivered.
 */
package com.jalrarix.bbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.jalrarix.bbs.api.HttpApi;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.shadow.MediaStoreStub;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.ForumServer;

/**
 * 测试基类：启动替身服务器并重置其数据，提供应用与等待后台任务的方法
 */
public abstract class AppTest {

	protected BBSApplication app;
	/**
	 * Holds the default selector replaced by noNetworkOnMainThread; it stays null unless that
	 * method ran, which tells stopPush whether there is anything to restore.
	 */
	private ProxySelector proxy;

	@Before
	public void startServer() {
		ForumServer.start();
		ForumServer.reset();
		app = (BBSApplication) RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
	}

	/** 停掉启动时开的推送轮询线程，做完本测试排入的后台任务，免得它们落到后面的测试里；换回默认代理选择器 */
	@After
	public void stopPush() throws Exception {
		// Stopping the polling thread before drain() keeps it from queuing more work while the
		// queue empties.
		app.removePullServiceManager();
		drain();
		if (proxy != null) {
			ProxySelector.setDefault(proxy);
		}
	}

	/** 与设备相同：主线程上联网即抛 NetworkOnMainThreadException（连接选代理时查） */
	protected void noNetworkOnMainThread() {
		// Every connection asks the default ProxySelector which proxy to use, so a check placed
		// here sees each network call; off the main thread the lookup is passed on to the saved
		// selector.
		proxy = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) {
					throw new NetworkOnMainThreadException();
				}
				return proxy.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
				proxy.connectFailed(uri, sa, e);
			}
		});
	}

	/** 等已排入串行队列的后台任务（版本检查、自动登录、列表加载等）全部做完并交付结果 */
	protected static void drain() throws Exception {
		// AsyncTask.execute runs tasks one after another on the serial executor, so this empty
		// task's onPostExecute can only run after every task queued before it has finished.
		AtomicBoolean done = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				done.set(true);
			}
		}.execute();
		// onPostExecute is posted to the main looper, so waitFor has to idle that looper for the
		// flag to flip.
		waitFor(done::get);
	}

	protected HttpApi api() {
		return app.getApi();
	}

	/** 按 Intent 启动一个界面（与系统启动它的方式相同） */
	protected static Activity launch(Intent intent) throws Exception {
		// Resolves the target class from the intent's component; an intent without a component
		// fails here with a NullPointerException.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** 像用户那样点一下界面中央（按下、抬起），再跑完主线程消息 */
	protected static void tap(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		// The tap lands at the centre of the decor view; a view that has not been laid out has
		// size 0, and the tap goes to 0,0.
		float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 跑主线程消息并等待后台任务，直到条件成立（最多 10 秒） */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// The deadline is wall-clock time because background tasks run on real threads; each pass
		// idles the main looper, checks the condition and sleeps 20 ms, so the condition is
		// checked at most about 500 times.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// The deadline is checked after the condition, so a condition that becomes true on
				// the last pass still passes.
				throw new AssertionError("timed out");
			}
			java.lang.Thread.sleep(20);
		}
	}
}
