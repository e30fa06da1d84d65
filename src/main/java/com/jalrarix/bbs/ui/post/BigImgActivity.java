/*
 * Displays the pictures of a forum thread full screen, in a pager of zoomable image views with a
 * thumbnail gallery overlay. The thread comes in as a serialized intent extra. The getUrls task
 * fetches its picture URLs into the gallery adapter, which both the gallery and the pager read, so
 * both show the same list. One touch listener on the pager routes each event to a tap and scroll
 * detector, a pinch detector and the pager, with mOnScale and mOnPagerScoll deciding which see it.
 * A single tap toggles the overlay.
 */
package com.jalrarix.bbs.ui.post;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.bbs.adapter.ImageAdapter;
import com.jalrarix.bbs.application.BBSApplication;
import com.jalrarix.bbs.model.Thread;
import com.jalrarix.bbs.view.GestureDetector;
import com.jalrarix.bbs.view.PagerAdapter;
import com.jalrarix.bbs.view.ViewPager;
import com.jalrarix.core.activity.BaseCommonActivity;
import com.jalrarix.core.image.AsyncImageLoader;
import com.jalrarix.core.touch.ImageViewTouch;
import com.jalrarix.core.touch.ScaleGestureDetector;
import com.jalrarix.whbbs.activity.R;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

import org.apache.http.ParseException;
import org.json.JSONException;

public class BigImgActivity extends BaseCommonActivity {
	private static final int PAGER_MARGIN_DP = 40;
	private ViewGroup mHeader;
	private Gallery gallery;
	private ImageAdapter imageAdapter;
	private ViewPager mViewPager;
	private ImagePagerAdapter mPagerAdapter;
	private TextView mPageShow;
	private int mPosition;
	private static final int SHOW_HIDE_CONTROL_ANIMATION_TIME = 500;
	private ScaleGestureDetector mScaleGestureDetector;
	private GestureDetector mGestureDetector;
	/**
	 * True from pinch start until 300 ms after it ends; while set, the touch listener keeps events
	 * from the gesture detector and the pager.
	 */
	private boolean mOnScale = false;
	private BBSApplication hfbbs;
	private Thread thread;
	/**
	 * True between onStop and onStart; it blocks all touch dispatch and the scroll and double-tap
	 * handlers.
	 */
	private boolean mPaused;

	@Override
	protected void preparedCreate(Bundle savedInstanceState) {
		setContentView(R.layout.viewpager);
		hfbbs = (BBSApplication) getApplication();
		thread = (Thread) getIntent().getSerializableExtra("thread");
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mHeader = (ViewGroup) findViewById(R.id.ll_header);
		mPageShow = (TextView) findViewById(R.id.tv_page);
		gallery = (Gallery) findViewById(R.id.gallery);
		imageAdapter = new ImageAdapter(this);
		gallery.setAdapter(imageAdapter);
		// Tapping a thumbnail jumps the pager to the same index, since both read imageAdapter.
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mViewPager.setCurrentItem(position);
				updateShowInfo();
			};
		});
		final float density = getResources().getDisplayMetrics().density;
		// This rounds dp to pixels: at density 1.5, 40 * 1.5 + 0.5 = 60.5, truncated to 60 px.
		final int pagerMarginPixels = (int) (PAGER_MARGIN_DP * density + 0.5f);
		mViewPager.setPageMargin(pagerMarginPixels);
		mViewPager.setPageMarginDrawable(new ColorDrawable(0xFF000000));
		mPagerAdapter = new ImagePagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		setupOnTouchListeners(mViewPager);
		hideControls();
		new getUrls().execute();
	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initData() {

	}

	private void updateShowInfo() {
		// With mPosition 0 and five images the label reads "1/5"; with no images it is left
		// unchanged.
		if (imageAdapter.getCount() > 0)
			mPageShow.setText(String.format("%d/%d", mPosition + 1,
					imageAdapter.getCount()));
	}

	@Override
	public void onStart() {
		super.onStart();
		mPaused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		mPaused = true;
	}

	/* 双击放大图片支持 */
	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	private void setupOnTouchListeners(View rootView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1)
			mScaleGestureDetector = new ScaleGestureDetector(this,
					new MyOnScaleGestureListener());
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		View.OnTouchListener rootListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taps, scrolls and double taps are ignored while pinching or while the pager is
				// being dragged.
				if (!mOnScale && !mOnPagerScoll) {
					mGestureDetector.onTouchEvent(event);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1
						&& !mOnPagerScoll) {
					mScaleGestureDetector.onTouchEvent(event);
				}
				ImageViewTouch imageView = getCurrentImageView();
				if (!mOnScale) {
					Matrix m1 = imageView.getImageViewMatrix();
					// 迪卡尔矩形
					RectF rect = new RectF(0, 0, imageView.mBitmapDisplayed
							.getBitmap().getWidth(), imageView.mBitmapDisplayed
							.getBitmap().getHeight());
					m1.mapRect(rect);
					// The bitmap's bounds are mapped through the view matrix. If the zoomed image
					// sticks out past both the left and right edges, the event stays with the
					// image for panning and the pager does not page.
					if ((rect.right > imageView.getWidth() + 0.1
							&& rect.left < -0.1)) {

					} else {
						try {
							// Otherwise the pager gets the event; an
							// ArrayIndexOutOfBoundsException from it is dropped and the touch
							// still counts as handled.
							mViewPager.onTouchEvent(event);
						} catch (java.lang.ArrayIndexOutOfBoundsException ex) {

						}
					}
				}
				return true;
			}
		};
		rootView.setOnTouchListener(rootListener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mPaused)
			return true;
		return super.dispatchTouchEvent(ev);
	}

	/* 简单手势监听器 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// During a pinch, drags are consumed without panning; while stopped they are left
			// unhandled.
			if (mOnScale)
				return true;
			if (mPaused)
				return false;
			ImageViewTouch imageView = getCurrentImageView();
			imageView.panBy(-distanceX, -distanceY);
			imageView.center(true, true);
			imageView.center(true, true);
			return true;
		}

		@Override
		public boolean onUp(MotionEvent e1) {
			return super.onUp(e1);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mControlsShow) {
				hideControls();
			} else {
				showControls();
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mPaused)
				return false;
			ImageViewTouch imageView = getCurrentImageView();
			// When the base zoom is below 1, a scale above 2 returns to 1 and anything else zooms
			// to 3 at the tap point; e.g. scale 2.5 goes back to 1.
			if (imageView.mBaseZoom < 1f) {
				if (imageView.getScale() > 2f) {
					imageView.zoomTo(1f);
				} else {
					imageView.zoomToPoint(3f, e.getX(), e.getY());
				}
			} else {
				// Otherwise it toggles around the middle of the zoom range: with mMinZoom 1 and
				// mMaxZoom 4 the midpoint is 2.5, so scale 3 zooms out to 1 and scale 2 zooms in
				// to 4 at the tap point.
				if (imageView.getScale() > (imageView.mMinZoom + imageView.mMaxZoom) / 2f) {
					imageView.zoomTo(imageView.mMinZoom);
				} else {
					imageView.zoomToPoint(imageView.mMaxZoom, e.getX(),
							e.getY());
				}
			}
			return true;
		}
	}

	private ImageViewTouch getCurrentImageView() {
		ImageViewTouch imageView = null;
		try{
			// If the lookup throws, for example because no view is recorded for the current page,
			// a new empty ImageViewTouch is returned instead.
			imageView = mPagerAdapter.views
					.get(mViewPager.getCurrentItem()).get();
		}catch(Exception e){
			imageView  = new ImageViewTouch(BigImgActivity.this);
		}
		return imageView;
	}

	@Override
	protected void onDestroy() {
		ImageViewTouch imageView = getCurrentImageView();
		imageView.mBitmapDisplayed.recycle();
		imageView.clear();
		super.onDestroy();
	}

	private class MyOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		float currentScale;
		float currentMiddleX;
		float currentMiddleY;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			ImageViewTouch imageView = getCurrentImageView();
			// A pinch that ended past a limit is animated back and pinned there. Ending at 5 with
			// mMaxZoom 4 passes 5 / 4 = 1.25 and 1 to the animation, then sets scale 4 at the same
			// focal point.
			if (currentScale > imageView.mMaxZoom) {
				imageView.zoomToNoCenterWithAni(currentScale / imageView.mMaxZoom,
						1f, currentMiddleX, currentMiddleY);
				currentScale = imageView.mMaxZoom;
				imageView.zoomToNoCenterValue(currentScale, currentMiddleX,
						currentMiddleY);
			} else if (currentScale < imageView.mMinZoom) {
				imageView.zoomToNoCenterWithAni(currentScale, imageView.mMinZoom,
						currentMiddleX, currentMiddleY);
				currentScale = imageView.mMinZoom;
				imageView.zoomToNoCenterValue(currentScale, currentMiddleX,
						currentMiddleY);
			} else {
				imageView.zoomToNoCenter(currentScale, currentMiddleX, currentMiddleY);
			}
			imageView.center(true, true);
			// Clearing mOnScale 300 ms later keeps the trailing touch events of the pinch away
			// from the gesture detector and the pager.
			imageView.postDelayed(new Runnable() {

				@Override
				public void run() {
					mOnScale = false;
				}
			}, 300);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mOnScale = true;
			return true;
		}

		@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
		@Override
		public boolean onScale(ScaleGestureDetector detector, float mx, float my) {
			ImageViewTouch imageView = getCurrentImageView();
			// The detector's factor multiplies the current scale, e.g. 2 * 1.1 = 2.2; it is
			// applied live only while the detector reports a gesture in progress.
			float scale = imageView.getScale() * detector.getScaleFactor();
			currentScale = scale;
			currentMiddleX = mx;
			currentMiddleY = my;
			if (detector.isInProgress()) {
				imageView.zoomToNoCenter(scale, mx, my);

			}
			return true;
		}
	}

	private boolean mControlsShow = false;
	/**
	 * True while the pager is dragged or scrolled; it keeps both gesture detectors from seeing
	 * events.
	 */
	private boolean mOnPagerScoll = false;

	private void showControls() {
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setFillAfter(true);
		anim.setDuration(SHOW_HIDE_CONTROL_ANIMATION_TIME);
		gallery.startAnimation(anim);
		mHeader.startAnimation(anim);
		mControlsShow = true;
		gallery.setVisibility(View.VISIBLE);
		mHeader.setVisibility(View.VISIBLE);
	}

	private void hideControls() {
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setFillAfter(true);
		anim.setDuration(SHOW_HIDE_CONTROL_ANIMATION_TIME);
		gallery.startAnimation(anim);
		mHeader.startAnimation(anim);
		mControlsShow = false;
		gallery.setVisibility(View.GONE);
		mHeader.setVisibility(View.GONE);
	}

	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int position) {

		}

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Every scroll callback marks the pager as scrolling; only onPageScrollStateChanged
			// clears the flag.
			mOnPagerScoll = true;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// 1: dragging, 2: settling
			if (state == 1) {
				// Only dragging (state 1) sets the flag; settling and idle both clear it.
				mOnPagerScoll = true;
			} else if (state == 2) {
				mOnPagerScoll = false;
			} else {
				mOnPagerScoll = false;
			}
		}

		@Override
		public void onPageSelected(int position, int prePosition) {
			ImageViewTouch preImageView = null;
			try{
				preImageView=mPagerAdapter.views.get(prePosition).get();
			}catch(Exception e){}
			// The previous page's bitmap is set again through setImageBitmapResetBase; if that
			// page's view is gone or its lookup threw, this step is skipped.
			if (preImageView != null) {
				preImageView.setImageBitmapResetBase(
						preImageView.mBitmapDisplayed.getBitmap(), true);
			}
			mPosition = position;
			gallery.setSelection(position, true);
			updateShowInfo();
		}
	};

	private class ImagePagerAdapter extends PagerAdapter {
		/**
		 * Holds live page views by position through soft references. instantiateItem adds entries
		 * and destroyItem removes them; getCurrentImageView and onPageSelected read them.
		 */
		public HashMap<Integer, SoftReference<ImageViewTouch>> views = new HashMap<Integer, SoftReference<ImageViewTouch>>();

		@Override
		public int getCount() {
			return imageAdapter.getCount();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageViewTouch imageView = new ImageViewTouch(BigImgActivity.this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT));
			imageView.setBackgroundColor(Color.BLACK);
			imageView.setFocusableInTouchMode(true);// 开启焦点
			String url = (String) imageAdapter.getItem(position);
			// A thumbnail URL is cut back to the full image: "a/p.jpg.thumb.jpg" becomes
			// "a/p.jpg"; other URLs load unchanged.
			if(url.endsWith(".thumb.jpg")){
				setTouchImage(imageView, url.substring(0,
						url.indexOf(".thumb.jpg")), R.drawable.img_img_default,
						AsyncImageLoader.IMAGE_SCALE_TYPE_HIGH);
			}else{
				setTouchImage(imageView, url, R.drawable.img_img_default,
						AsyncImageLoader.IMAGE_SCALE_TYPE_HIGH);
			}
			((ViewPager) container).addView(imageView);
			views.put(position, new SoftReference<ImageViewTouch>(imageView));
			return imageView;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			ImageViewTouch imageView = (ImageViewTouch) object;
			// The bitmap is recycled and the view cleared before removal. The map entry is
			// dropped, so later lookups at this position take getCurrentImageView's fallback.
			imageView.mBitmapDisplayed.recycle();
			imageView.clear();
			((ViewPager) container).removeView(imageView);
			views.remove(position);
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == ((ImageViewTouch) object);
		}

		@Override
		public Parcelable saveState() {

			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}
	}

	private class getUrls extends AsyncTask<Void, Void, List<String>> {
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				return hfbbs.getApi().getPicListByTid(thread
						.getTid());
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			dismissLoadingDialog();
			if (result == null) {
				Toast.makeText(BigImgActivity.this, R.string.neterror,
						Toast.LENGTH_SHORT).show();
			} else {
				if (result.size() == 0) {
					Toast.makeText(BigImgActivity.this, "该帖子下没有图片",
							Toast.LENGTH_SHORT).show();
					BigImgActivity.this.finish();
				} else {
					// Filling the shared adapter gives the pager its count; the label is then
					// updated and the pager moved to the first picture.
					imageAdapter.addAll(result);
					imageAdapter.notifyDataSetChanged();
					updateShowInfo();
					mViewPager.setCurrentItem(0);
				}
			}
		}
	}

}
