/*
 * Runs the settings screen. Each time the screen resumes it measures cache sizes, shows or hides
 * the logout row by the stored login flag, and sets the flight-log sync switch from its
 * preference. onClick sends each row to another activity, a fragment, an external intent or
 * logout. The cache work is split across threads: the image cache is measured on the calling
 * thread, then CacheSizeTask measures the app folders on a new thread. Its callback stores the
 * results and posts showCacheSize back to the UI thread. The stored values are later passed to
 * ClearCacheActivity. setIntercepting and setBackListener together let other code take over the
 * back key through onKeyDown.
 */
package com.fentarel.android.module.startpage.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fentarel.android.module.startpage.more.AboutAppFragment;
import com.fentarel.android.module.startpage.more.CustomerServiceFragment;
import com.fentarel.android.module.startpage.util.CalculateCallback;
import com.fentarel.android.module.startpage.util.FileSizeUtil;
import com.fentarel.android.module.startpage.util.LocaleHelper;
import com.fentarel.android.ob.MyApplication;
import com.fentarel.android.ob.R;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.camera.camera.view.SwitchIOS;
import com.fentarel.android.ob.common.StoragePaths;
import com.fentarel.android.ob.util.CacheManager;
import com.fentarel.android.ob.util.PreferenceUtils;

import java.io.File;

public class SettingActivity extends UserCenterBaseActivity {

	private TextView logoutView;
	private TextView cacheSizeView;
	private SwitchIOS syncSwitch;
	/**
	 * Holds the result of CacheSizeTask in the order total, upgrade, flight log, video. It stays
	 * null until the first calculation finishes, and any entry may be null.
	 */
	private String[] cacheSizes;
	/**
	 * Raw size of the app data folder as returned by getFolderSize. CacheSizeTask is a static
	 * nested class, so it can write this field only because the field is static. The value also
	 * outlives any single activity instance.
	 */
	private static long appDataSize;
	private long imageCacheSize;
	/**
	 * Formatted sum of the image cache and the app data size. It stays null until
	 * onCacheSizesCalculated has run once.
	 */
	private String cacheSizeText;
	/**
	 * onKeyDown diverts the back key only when this is true and backListener is non-null.
	 */
	private boolean intercepting = false;
	private BackListener backListener;

	@Override
	protected void initParams() {
		setContentView(R.layout.activity_settings);
	}

	@Override
	protected void initViews() {
		TextView title = (TextView) findView(R.id.tv_activity_title);
		logoutView = (TextView) findView(R.id.tv_setting_logout);
		cacheSizeView = (TextView) findView(R.id.tv_cache_size);
		syncSwitch = (SwitchIOS) findView(R.id.sw_sync_flight_log);
		title.setText(R.string.text_settings);
		TextView textView = (TextView) findView(R.id.tv_current_language);
		textView.setText(LocaleHelper.getLanguageName(context));

	}

	/**
	 * calculate the cache size when resume activity
	 */
	@Override
	protected void onResume() {
		super.onResume();
		calculateCacheSize();
		// The flag is read again on every resume, so a login or logout made in another screen
		// shows up here on return.
		boolean isLogin = PreferenceUtils.getBoolean("is login", false);
		if (isLogin) {
			logoutView.setVisibility(View.VISIBLE);
		} else {
			logoutView.setVisibility(View.GONE);
		}

		// Defaults to true, so the switch starts on when the preference was never written.
		boolean isChecked = PreferenceUtils.getBoolean("sync flight log switch", true);
		if (isChecked) {
			syncSwitch.setState(true);
		} else {
			syncSwitch.setState(false);
		}
	}

	/**
	 * Each call starts a fresh worker thread, so quick repeated resumes can run several tasks at
	 * once. Whichever finishes last sets the displayed text.
	 */
	private void calculateCacheSize() {
		try {
			// If measuring fails, imageCacheSize keeps its previous value, which is 0 on the first
			// run.
			File glideCacheDir = new File(context.getCacheDir()+"/image_manager_disk_cache");
			imageCacheSize = CacheManager.getInstance().getFolderSize(glideCacheDir);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The method reference is bound to this activity. The result therefore comes back on the
		// worker thread, not the UI thread.
		new Thread(new CacheSizeTask(this::onCacheSizesCalculated)).start();
	}

	/**
	 * Computes the app data, upgrade, flight log and video cache sizes off the UI thread.
	 */
	static class CacheSizeTask implements Runnable {

		CalculateCallback callback;

		private CacheSizeTask(CalculateCallback callback_) {
			callback = callback_;
		}

		@Override
		public void run() {
			String appDataDir = StoragePaths.externalStorageDir + File.separator + "FentarelPilot";
			String firmwareCacheDir = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator
					+ "Upgrade";
			String logCacheDir = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator
					+ "FlightLog";
			String videoCacheDir = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator
					+ "CollegeVideo";

			String upgradeSize = null;
			String flightLogSize = null;
			String videoSize = null;
			String totalSize = null;
			// The first measurement that throws skips the rest. Entries after it stay null, and
			// the array is still delivered. totalSize is set last, so any failure leaves it null.
			try {
				// appDataDir is the parent of the other three folders, so the total is taken from
				// this one measurement and not from a sum of the three.
				appDataSize = FileSizeUtil.getFolderSize(new File(appDataDir));
				upgradeSize = FileSizeUtil.getFolderSizeText(new File(firmwareCacheDir));
				flightLogSize = FileSizeUtil.getFolderSizeText(new File(logCacheDir));
				videoSize = FileSizeUtil.getFolderSizeText(new File(videoCacheDir));
				totalSize = FileSizeUtil.formatSize(appDataSize);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String[] cacheSizes = {totalSize, upgradeSize, flightLogSize, videoSize};
			if (callback != null) {
				callback.onCalculateFinished(cacheSizes);
			}
		}
	}

	/**
	 * Called on the worker thread. Fields are written here, but views may only be touched on the
	 * UI thread, so the text update is posted with runOnUiThread.
	 */
	private void onCacheSizesCalculated(String[] cacheSizes_) {
		cacheSizes = cacheSizes_;
		// Example: imageCacheSize 2,000,000 plus appDataSize 3,000,000 gives
		// formatSize(5,000,000).
		cacheSizeText = FileSizeUtil.formatSize(imageCacheSize + appDataSize);
		runOnUiThread(this::showCacheSize);
	}

	private void showCacheSize() {
		cacheSizeView.setText(cacheSizeText);
	}

	@Override
	protected void bindListeners() {
		findView(R.id.rl_setting_change_pwd).setOnClickListener(this);
		findView(R.id.rl_setting_clear_cache).setOnClickListener(this);
		findView(R.id.rl_setting_customer).setOnClickListener(this);
		findView(R.id.rl_setting_online_shop).setOnClickListener(this);
		findView(R.id.rl_setting_ratings).setOnClickListener(this);
		findView(R.id.rl_setting_about).setOnClickListener(this);
		findView(R.id.tv_protocol).setOnClickListener(this);
		findView(R.id.tv_privacy_policy).setOnClickListener(this);
		logoutView.setOnClickListener(this);
		findView(R.id.ibtn_close_pc).setOnClickListener(this);
		findView(R.id.rl_setting_feed_back).setOnClickListener(this);
		findView(R.id.rl_language_setting).setOnClickListener(this);
		// Each toggle writes the preference at once, and onResume reads the same key back.
		syncSwitch.setOnStateChangedListener(new SwitchIOS.StateChangedListener() {
			@Override
			public void onSwitchedOn() {
				PreferenceUtils.putBoolean("sync flight log switch", true);
			}

			@Override
			public void onSwitchedOff() {
				PreferenceUtils.putBoolean("sync flight log switch", false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intents;
		switch (v.getId()) {
			case R.id.rl_language_setting :
				startActivity(new Intent(this, SwitchLanguageActivity.class));
				break;
			case R.id.rl_setting_change_pwd :
				// Changing the password needs a login; otherwise the sign-in screen opens, marked
				// as started from this settings page.
				boolean isLogined = PreferenceUtils.getBoolean("is login", false);
				if (isLogined) {
					startActivity(new Intent(this, ChangePwdActivity.class));
				} else {
					intents = new Intent(this, SignUpAndSignInActivity.class);
					intents.putExtra("sign in", true);
					intents.putExtra("setting page login", true);
					startActivity(intents);
				}
				break;
			case R.id.rl_setting_clear_cache :
				Intent intent = new Intent(this, ClearCacheActivity.class);
				// If the row is tapped before the worker has reported, both extras are null.
				intent.putExtra("all_cache_size", cacheSizes);
				intent.putExtra("all cache key", cacheSizeText);
				startActivity(intent);
				break;
			case R.id.rl_setting_customer :
				showFragment(new CustomerServiceFragment());
				break;
			case R.id.rl_setting_online_shop :
				Uri uri = Uri.parse("http://shop.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;
			case R.id.rl_setting_ratings :
				try {
					// Opens the store page for this package. If no app handles the market scheme,
					// startActivity throws ActivityNotFoundException, which is caught here.
					Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(marketIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.rl_setting_about :
				showFragment(new AboutAppFragment());
				break;
			case R.id.tv_protocol :
				// `intent` was declared in the clear-cache case. All cases share one switch scope,
				// so it is only reassigned here.
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("title_is_protocol", true);
				startActivity(intent);
				break;
			case R.id.tv_privacy_policy :
				intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("title_is_protocol", false);
				startActivity(intent);
				break;
			case R.id.tv_setting_logout :
				// Clears the login flag and stored profile fields, then closes the screen.
				PreferenceUtils.putBoolean("is login", false);
				PreferenceUtils.putString("head icon", null);
				PreferenceUtils.putString("nick name", null);
				PreferenceUtils.putString("user gender", "");
				PreferenceUtils.putString("user name", "");
				finish();
				break;
			case R.id.ibtn_close_pc :
				finish();
				break;
			case R.id.rl_setting_feed_back :
				boolean isLogin = PreferenceUtils.getBoolean("is login", false);
				if (isLogin) {
					startActivity(new Intent(this, FeedBackActivity.class));
				} else {
					intents = new Intent(this, SignUpAndSignInActivity.class);
					intents.putExtra("sign in", true);
					intents.putExtra("setting page login", true);
					startActivity(intents);
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Replaces whatever is in fl_fragment_layout with a slide animation. No back-stack entry is
	 * added.
	 */
	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_right_in, R.anim
				.slide_right_out).replace(R.id.fl_fragment_layout, fragment).commit();
	}

	@Override
	protected void initData() {
		MyApplication.getInstance().addActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When intercepting with a listener set, the listener runs and super is skipped. When
		// intercepting without a listener, the key falls through to normal handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && isIntercepting()) {
			if (backListener != null) {
				backListener.onBack();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Whether the back key is intercepted and passed to the back listener.
	 */
	public boolean isIntercepting() {
		return intercepting;
	}

	public void setIntercepting(boolean isIntercepting) {
		this.intercepting = isIntercepting;
	}

	public void setBackListener(BackListener listener) {
		this.backListener = listener;
	}

	public interface BackListener {
		void onBack();
	}

	@Override
	protected void setupToolbar() {
		//ignore
	}
}
