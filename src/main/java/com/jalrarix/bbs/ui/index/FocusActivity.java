/*
 * Shows the focus tab: a header slideshow of up to five featured threads with indicator dots, a
 * single top-title link, and a pull-to-refresh list of index threads with a load-more footer.
 * Creation and each pull-down start three independent tasks (GetSlide, GetThread,
 * getIndexTopTitle), and each applies its own result on the UI thread. GetThread and GetMoreThread
 * share the page counter and the hasFooter flag. Slides advance either by a horizontal fling,
 * routed through a GestureDetector, or by SHOW_NEXT messages to mHandler, which is handed to the
 * AutoPlayThread started after the first slide load. currentPage is the one index shared by the
 * flipper, the dots and slideList.
 */
package com.jalrarix.bbs.ui.index;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalrarix.bbs.adapter.ThreadAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.ui.post.PostActivity;
import com.jalrarix.bbs.util.AutoPlayThread;
import com.jalrarix.bbs.util.TimeUtil;
import com.jalrarix.bbs.view.PullToRefreshListView;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.constant.CorePreferences;
import com.jalrarix.core.view.ListFooterView;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * 显示专题
 */

public class FocusActivity extends BaseCommonActivity implements GestureDetector.OnGestureListener,
		View.OnTouchListener {
	private PullToRefreshListView focuslist;
	private BBSApplication bbsApp;
	private ViewFlipper flipper;
	private TextView top_title;
	private View top_title_layout;

	private GestureDetector mGestureDetector;
	/**
	 * A horizontal fling counts only when it moves more than 40 pixels; with the zero velocity
	 * limit, any nonzero horizontal speed is enough.
	 */
	private static final int FLING_MIN_DISTANCE = 40,
			FLING_MIN_VELOCITY = 0;

	private View focus_header, focus_top;
	private ImageView focus_image;
	private TextView focus_title;

	/**
	 * Zero-based page index for the index thread list; GetThread resets it to 0 and GetMoreThread
	 * raises it before each fetch.
	 */
	private int page;
	/**
	 * Page size: a page of at least 20 threads is taken to mean more may follow, so the load-more
	 * footer is shown.
	 */
	private int avgpage = 20;
	private ThreadAdapter listAdapter;

	/**
	 * Tracks whether footerview is attached, so it is added or removed only once.
	 */
	private boolean hasFooter;
	private ListFooterView footerview;

	/**
	 * Guards the auto-play start so only one AutoPlayThread is created, even after repeated slide
	 * reloads.
	 */
	private boolean hasRun;
	private AutoPlayThread autoPlayThread;
	/**
	 * Set by onFling, so each SHOW_NEXT keeps moving in the direction of the last fling.
	 */
	private boolean showNext = true; // 当前是否是向右翻阅视图
	/**
	 * Full slide result from the last load. A tap looks up the slide at currentPage here, which
	 * matches the flipper because the flipper holds the first entries in the same order.
	 */
	private List<com.jalrarix.bbs.model.Thread> slideList = new ArrayList<com.jalrarix.bbs.model.Thread>();
	private com.jalrarix.bbs.model.Thread t;

	private boolean isRun = true;

	/**
	 * Index of the slide on screen, kept within 0..childCount-1 and used both as the dot index and
	 * as the slideList index.
	 */
	private int currentPage = 0;
	private RelativeLayout focus_ratio_layout;
	private final int SHOW_NEXT = 9;
	/**
	 * Indicator dot ids, one per possible slide, which caps the slideshow at five; index 0 is
	 * home_ratio_img_05.
	 */
	int[] ratioId = new int[] { R.id.home_ratio_img_05,
			R.id.home_ratio_img_04, R.id.home_ratio_img_03,
			R.id.home_ratio_img_02, R.id.home_ratio_img_01 };

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.tab_focus_fact);
		bbsApp = (BBSApplication) mApplication;
		focus_header = getLayoutInflater().inflate(R.layout.focus_header, null);
		focus_top = getLayoutInflater().inflate(R.layout.focus_top_title, null);
		flipper = (ViewFlipper) focus_header.findViewById(R.id.focus_viewflipper);
		top_title = (TextView) focus_top.findViewById(R.id.top_title);
		top_title_layout = focus_top.findViewById(R.id.top_title_layout);
		focus_ratio_layout = (RelativeLayout) focus_header
				.findViewById(R.id.focus_ratio_layout);

		// 创建检测手势的对象，并注册回调的类
		mGestureDetector = new GestureDetector(this);
		// 让该 View可以响应事件
		flipper.setOnTouchListener(this);
		flipper.setLongClickable(true);

		focuslist = (PullToRefreshListView) findViewById(R.id.focus_list);
		footerview = new ListFooterView(this);

		// Header order matters: the click handler treats rows before position 3 as header rows and
		// maps position p to adapter item p - 3.
		focuslist.addHeaderView(focus_header);

		focuslist.addHeaderView(focus_top);

		listAdapter = new ThreadAdapter(this, "Focus");
		focuslist.setAdapter(listAdapter);

		focuslist
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull-down reloads all three sections in parallel; each task updates
						// only its own part when it finishes.
						new GetSlide().execute(true);
						new GetThread().execute(true);
						new getIndexTopTitle().execute(true);
					}
				});

		focuslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
					int position, long id) {
				// Position count+3 is the row right after the last item, the footer, so tapping it
				// loads the next page, but only if the list is not empty. Example: with 20 items,
				// position 23 is the footer.
				if (position == listAdapter.getCount() + 3) {
					if (listAdapter.getCount() != 0)
						new GetMoreThread().execute();
				} else {
					// Position 1 opens the thread held in t, if it is set.
					if (position == 1) {
						if (t != null) {
							// Opening a thread needs the current user's power to be at least the
							// thread's; otherwise a toast reports that the reading permission is
							// too low.
							if (bbsApp.getCurrentUser().getPower() >= t.getPower()) {
								Intent intent = new Intent(FocusActivity.this,
										PostActivity.class);
								intent.putExtra("thread", t);
								startActivity(intent);
							} else {
								Toast.makeText(FocusActivity.this, "您的阅读权限不够",
										Toast.LENGTH_SHORT).show();
							}
						}
					} else if (position > 2) {
						// Example: a tap on position 5 checks and opens adapter item 2.
						if (bbsApp.getCurrentUser().getPower() >= ((com.jalrarix.bbs.model.Thread) listAdapter
								.getItem(position - 3)).getPower()) {
							Intent intent = new Intent(FocusActivity.this,
									PostActivity.class);
							intent.putExtra("thread",
									(Serializable) listAdapter
											.getItem(position - 3));
							startActivity(intent);
						} else {
							Toast.makeText(FocusActivity.this, "您的阅读权限不够",
									Toast.LENGTH_SHORT).show();
						}

					}
				}
			}
		});

		focuslist.prepareForRefresh();
		// The initial load runs the same three tasks as a pull-down.
		new GetSlide().execute(true);
		new GetThread().execute(true);
		new getIndexTopTitle().execute(true);
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (autoPlayThread != null)
			autoPlayThread.interrupt();// 停止自动轮播
	}

	/**
	 * Builds one slide view for a thread. The image and its tap handling exist only when the
	 * attachment is neither "0" nor empty; otherwise only the subject shows.
	 */
	public View addFocusView(final com.jalrarix.bbs.model.Thread t) {

		View focusimage = LayoutInflater.from(FocusActivity.this).inflate(
				R.layout.item_focus_header, null);

		ImageView focus_image = (ImageView) focusimage.findViewById(R.id.focus_image);
		TextView focus_title = (TextView) focusimage.findViewById(R.id.focus_title);

		if ("0".equals(t.getAttachment()) || TextUtils.isEmpty(t.getAttachment()))
			focus_image.setVisibility(View.GONE);
		else {
			focus_image.setVisibility(View.VISIBLE);

			// When getPostDntShowImg() is true, null is passed in place of the attachment, along
			// with img_focus_default.
			setImage(
					focus_image,
					bbsApp.getPostDntShowImg() ? null : t.getAttachment(),
					R.drawable.img_focus_default, 1);

			focus_image.setScaleType(ImageView.ScaleType.FIT_XY);

			// Touches on the image go to the shared gesture detector, so flings and taps on a
			// slide behave as they do on the flipper.
			focus_image.setOnTouchListener(onTouchListener);
			// The title opens the post only in this branch; the title of a slide without an image
			// does not react to clicks.
			focus_title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FocusActivity.this,
							PostActivity.class);
					intent.putExtra("thread", t);
					startActivity(intent);
				}

			});

		}

		focus_title.setText(t.getSubject());

		return focusimage;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Clears isRun and returns false without calling super, reporting the key as not
			// handled here.
			isRun = false;
		}
		return false;
	}

	/**
	 * 轮播图片的触摸交给手势检测处理
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mGestureDetector.onTouchEvent(event);
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always returns true so the flipper keeps receiving the rest of each touch sequence after
		// ACTION_DOWN, which onFling needs.
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		CorePreferences
				.DEBUG("slideList" + slideList);
		// Acts only when slides are loaded. A slide with isad "1" opens its link in a browser, one
		// with a null isad opens as a post, and any other non-null isad does nothing.
		if (slideList.size() != 0 && slideList.get(currentPage) != null) {
			if (slideList.get(currentPage).getIsad() != null) {
				if (slideList.get(currentPage).getIsad().equals("1")) {
					openBrowser(slideList.get(currentPage).getLink());
				}
			} else {
				Intent intent = new Intent(this, PostActivity.class);
				intent.putExtra("thread", slideList.get(currentPage));
				startActivity(intent);

				flipper.getChildAt(currentPage);
			}
		}
		return false;
	}

	/**
	 * Opens the link with ACTION_VIEW, so whichever app handles that URI shows it.
	 */
	private void openBrowser(String link) {
		Uri uri = Uri.parse(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	// e1第1个ACTION_DOWN MotionEvent
	// e2最后一个ACTION_MOVE MotionEvent
	// velocityX X轴上的移动速度，像素/秒
	// velocityY Y轴上的移动速度，像素/秒
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Example: a start x of 300 and an end x of 250 give 50 > 40, a left fling, so the next
		// slide shows and auto-play continues forward. A rightward move of the same size shows the
		// previous slide and turns auto-play backward.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling left
			Log.e("fling", "left");
			showNextView();
			showNext = true;
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Fling right
			Log.e("fling", "right");
			showPreviousView();
			showNext = false;
		}
		return true;
	}

	private void showNextView() {
		if (flipper.getChildCount() == 0) // 没有轮播图
			return;
		flipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_left_out));
		flipper.showNext();
		// Wraps at the end. Example: with 3 slides and currentPage 2, it becomes 3, which equals
		// the child count, so dot 2 is cleared and currentPage and the selected dot go back to 0.
		currentPage++;
		if (currentPage == flipper.getChildCount()) {
			displayRatio_normal(currentPage - 1);
			currentPage = 0;
			displayRatio_selelct(currentPage);
		} else {
			displayRatio_selelct(currentPage);
			displayRatio_normal(currentPage - 1);
		}

	}

	private void showPreviousView() {
		if (flipper.getChildCount() == 0)
			return;
		displayRatio_selelct(currentPage);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_right_out));
		flipper.showPrevious();
		currentPage--;
		// Wraps at the start: from 0 it becomes -1, so dot 0 is cleared and currentPage jumps to
		// childCount - 1, for example 2 with three slides.
		if (currentPage == -1) {
			displayRatio_normal(currentPage + 1);
			currentPage = flipper.getChildCount() - 1;
			displayRatio_selelct(currentPage);
		} else {
			displayRatio_selelct(currentPage);
			displayRatio_normal(currentPage + 1);
		}

	}

	/**
	 * id must be below ratioId.length; GetSlide's five-slide cap keeps currentPage in that range.
	 */
	private void displayRatio_selelct(int id) {
		ImageView select = (ImageView) focus_header
				.findViewById(ratioId[id]);
		select.setSelected(true);
	}

	private void displayRatio_normal(int id) {
		ImageView normal = (ImageView) focus_header
				.findViewById(ratioId[id]);
		normal.setSelected(false);
	}

	/**
	 * Runs on the UI thread and is handed to AutoPlayThread; each SHOW_NEXT moves one slide in the
	 * direction of the last fling, forward by default.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_NEXT:
				if (showNext) {
					showNextView();
				} else {
					showPreviousView();
				}
				break;
			}
		}
	};

	private class GetMoreThread extends
			AsyncTask<Void, Void, List<com.jalrarix.bbs.model.Thread>> {

		@Override
		protected void onPreExecute() {
			// The page is raised before the request so doInBackground reads the new value; on
			// failure it is lowered again so the same page is retried next time.
			page++;
			footerview.setPBVisible();
		}

		@Override
		protected List<com.jalrarix.bbs.model.Thread> doInBackground(Void... arg0) {

			try {
				return bbsApp.getApi().getThreadByType("index", page);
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
		protected void onPostExecute(List<com.jalrarix.bbs.model.Thread> result) {
			footerview.setPBGone();

			if (result == null) {
				page--;// 没取到这一页，下次再取它
				Toast.makeText(FocusActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
			} else {
				// Example: a full page of 20 adds the footer if it is missing, while a page of 7
				// removes it, marking the end of the list.
				if (result.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && result.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}

				// Appends to the existing items, unlike GetThread, which replaces them.
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}

	}

	private class GetSlide extends
			AsyncTask<Boolean, Void, List<com.jalrarix.bbs.model.Thread>> {
		@Override
		protected void onPreExecute() {
			// Resets the shown slide index so it points at the first slide of the rebuilt flipper.
			currentPage = 0;
		}

		@Override
		protected List<com.jalrarix.bbs.model.Thread> doInBackground(
				Boolean... arg0) {
			try {
				return bbsApp.getApi().getSlide(0);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<com.jalrarix.bbs.model.Thread> result) {

			// On failure the old slides, dots and slideList stay as they were.
			if (result != null) {
				flipper.removeAllViews();
				for (com.jalrarix.bbs.model.Thread t : result) {
					if (flipper.getChildCount() == ratioId.length) // 轮播图不多于指示点
						break;
					flipper.addView(addFocusView(t));
				}
				// All five dots are reset with the first one selected, whatever the number of
				// slides.
				for (int i = 0; i < ratioId.length; i++) {
					if (i == 0) {
						displayRatio_selelct(i);
					} else {
						displayRatio_normal(i);
					}
				}

				slideList.clear();
				slideList.addAll(result);
				// The auto-play thread starts only after the first successful load and is
				// interrupted in onDestroy.
				if (!hasRun) {
					AutoPlayThread.isRun = true;
					autoPlayThread = new AutoPlayThread(mHandler);
					autoPlayThread.start();
					hasRun = true;
				}

			}

		}
	}

	private class GetThread extends
			AsyncTask<Boolean, Void, List<com.jalrarix.bbs.model.Thread>> {

		@Override
		protected void onPreExecute() {
			// A refresh always starts over at page 0, and later GetMoreThread calls count up from
			// there.
			page = 0;
		}

		@Override
		protected List<com.jalrarix.bbs.model.Thread> doInBackground(
				Boolean... arg0) {

			try {
				return bbsApp.getApi().getThreadByType("index", page);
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
		protected void onPostExecute(List<com.jalrarix.bbs.model.Thread> result) {
			// On failure the footer is dropped so no load-more row remains, while the current
			// items stay.
			if (result == null) {
				if (hasFooter) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}

				Toast.makeText(FocusActivity.this, R.string.load_error,
				Toast.LENGTH_SHORT).show();
			} else {

				if (result.size() >= avgpage && !hasFooter) {
					focuslist.addFooterView(footerview);
					hasFooter = true;
				} else if (hasFooter && result.size() < avgpage) {
					focuslist.removeFooterView(footerview);
					hasFooter = false;
				}
				// Replaces the whole list with the first page.
				listAdapter.clear();
				listAdapter.addAll(result);
				listAdapter.notifyDataSetChanged();
			}
			// In both outcomes the list is made visible and the pull-down indicator is closed with
			// the current time.
			focuslist.setVisibility(View.VISIBLE);

			focuslist.onRefreshComplete(TimeUtil.toDateAndTime(new Date()
					.getTime()));

			super.onPostExecute(result);
		}

	}

	private class getIndexTopTitle extends
			AsyncTask<Boolean, Void, com.jalrarix.bbs.model.Thread> {
		@Override
		protected com.jalrarix.bbs.model.Thread doInBackground(Boolean... arg0) {
			try {
				return bbsApp.getApi().getIndexTopTitle();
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
		protected void onPostExecute(final com.jalrarix.bbs.model.Thread result) {
			// On failure the top title shows a retry hint and stops reacting to clicks; on success
			// a click opens that thread.
			if (result == null) {
				Toast.makeText(FocusActivity.this, R.string.load_error,
						Toast.LENGTH_SHORT).show();
				top_title.setText("数据加载失败,下拉后重试");
				top_title_layout.setClickable(false);
			} else {
				top_title.setText(result.getSubject());
				top_title_layout.setClickable(true);
				top_title_layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FocusActivity.this,
								PostActivity.class);
						intent.putExtra("thread", result);
						startActivity(intent);
					}

				});

			}
		}
	}

}
