/*
 * Shows the user's flight logs in a list and on a map, inside a drawer panel that slides between a
 * collapsed and an expanded position. The panel supports an edit mode for selecting logs to delete
 * or export as KMZ, and it imports a KMZ file passed as intent data. Each load goes through
 * loadLogs, which runs LoadLogsTask to query FlyingLogDao off the main thread; showLogs then
 * builds a fresh FlightLogAdapter and passes the logs to the map fragment. Edit mode, the export
 * and delete actions and the selection counter all act on whichever adapter is current. The export
 * and import tasks share one progressDialog field.
 */
package com.fentarel.android.ob.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fentarel.android.ob.R;
import com.fentarel.android.ob.adapter.FlightLogAdapter;
import com.fentarel.android.ob.base.UserCenterBaseActivity;
import com.fentarel.android.ob.database.flightlog.FlyingLogDao;
import com.fentarel.android.ob.entity.FlyingLogInfo;
import com.fentarel.android.ob.util.AddressResolver;
import com.fentarel.android.ob.util.DisplayUtils;
import com.fentarel.android.ob.util.FlightRecordFiles;
import com.fentarel.android.ob.util.ImageLoader;
import com.fentarel.android.module.startpage.util.ToastUtils;
import com.fentarel.android.ob.util.UriUtils;
import com.fentarel.android.ob.view.CircleImageView;
import com.fentarel.android.ob.view.DeleteLogsDialog;
import com.fentarel.android.ob.view.DrawerHandlerView;
import com.fentarel.android.ob.view.ImportLogDialog;
import com.fentarel.android.ob.view.LogProgressDialog;
import com.fentarel.android.ob.view.SelectDroneTypeView;
import com.fentarel.android.sdk.DebugConfig;
import com.fentarel.android.sdk.SdkLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fentarel.android.map.UI.flightlog.MapFlightLogListFragment;
import fentarel.android.map.flightlog.IMapFlightLogList;

/**
 * Implements OnTouchListener only so that contentSub can swallow touches (onTouch always returns
 * true). Every click listener set to `this` is handled in onClick.
 */
public class FlightLogListActivity extends UserCenterBaseActivity implements View.OnTouchListener{

	// ui
	private RelativeLayout titleContainer;
	private LinearLayout userContainer;
	private FrameLayout stickyContainer;
	private RecyclerView listView;
	private LinearLayout noRecordLayout;
	private TextView noRecordText;
	private TextView crossCityText;
	private LinearLayout contentSub;
	private CircleImageView avatarView;
	private TextView userNameText;
	private TextView normalTitleText;
	private ImageButton closeButton;
	private ImageButton editButton;
	private TextView cancelSelectButton;
	private SelectDroneTypeView droneTypeView;
	private LinearLayout editTitleLayout;
	private TextView selectedNumText;
	private LinearLayout editToolbar;
	private ImageButton deleteButton;
	private ImageButton exportButton;
	private ImageButton importButton;
	private DrawerHandlerView drawerView;

	/**
	 * translationY of the panel when it is fully open; it equals the title container height and is
	 * computed after the first layout pass.
	 */
	private int expandedTranslation;
	/**
	 * translationY of the panel when it is collapsed; it stays -1 until the first global layout
	 * computes it.
	 */
	private int collapsedTranslation = -1;
	/**
	 * Height given to stickyContainer: the screen height minus the expanded offset and the status
	 * bar.
	 */
	private int panelHeight;

	private FlightLogAdapter flightLogAdapter;
	/**
	 * Map fragment, held through its interface; showLogs passes it every non-empty result list.
	 */
	private IMapFlightLogList mapLogList;

	// data
	private Handler handler;
	/**
	 * Read and cleared inside LoadLogsTask.doInBackground, so only the first load that returns
	 * logs triggers reverse geocoding.
	 */
	private boolean firstLoad = true;
	private String nickName;
	/**login user name*/
	private String userName;
	private String userAvatar;
	/**
	 * Shared by export and import; each show method replaces it, and each dismiss method nulls it
	 * only if it is showing.
	 */
	private LogProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The helpers below use the view fields, so those fields must already be bound when
		// super.onCreate returns.
		super.onCreate(savedInstanceState);

		DebugConfig.setDebugEnabled(true);
		initHandler();
		setupDrawer();
		// Besides reading the extras, this starts the first LoadLogsTask, so the list begins
		// loading before the avatar and any import are handled.
		readIntentExtras();
		loadAvatar();
		// Runs before handleIntentData, so the directory exists by the time an import task can
		// start.
		ensureCacheDir();
		// Imports only when the activity was opened with a data URI that resolves to an existing
		// file.
		handleIntentData();
		setupEmptyState();
	}

	@Override
	protected void initParams() {
		// Hook called by the base activity; it inflates the layout that initViews then searches.
		setContentView(R.layout.activity_flight_log_list);
	}

	@Override
	protected void initViews() {
		drawerView = (DrawerHandlerView) findView(R.id.dh_drawer);
		closeButton = (ImageButton) findView(R.id.btn_close);
		avatarView = (CircleImageView) findView(R.id.iv_user_avatar);
		editButton = (ImageButton) findView(R.id.bt_edit_log);
		titleContainer = (RelativeLayout) findView(R.id.rl_title_container);
		userContainer = (LinearLayout) findView(R.id.ll_user_container);
		noRecordLayout = (LinearLayout) findView(R.id.ll_no_record);
		listView = (RecyclerView) findView(R.id.rv_flight_list);
		// Nested scrolling and touch-mode focus are turned off, and a fixed size is declared,
		// because the list lives inside the sliding panel.
		listView.setNestedScrollingEnabled(false);
		listView.setFocusableInTouchMode(false);
		listView.setHasFixedSize(true);
		stickyContainer = (FrameLayout) findView(R.id.fl_sticky_view_container);
		droneTypeView = (SelectDroneTypeView) findView(R.id.sv_select_drone_type);
		userNameText = (TextView) findView(R.id.tv_user_name);
		crossCityText = (TextView) findView(R.id.tv_cross_city_nums);
		// Looked up by fragment id and cast to the concrete fragment, but stored only through
		// IMapFlightLogList.
		mapLogList = (MapFlightLogListFragment)
				getSupportFragmentManager().findFragmentById(R.id.MapFlightLogListFragment);
		noRecordText = (TextView) findView(R.id.tv_no_record);
		cancelSelectButton = (TextView) findView(R.id.tv_cancel_select_log);
		normalTitleText = (TextView) findView(R.id.tv_normal_mode_title);
		editTitleLayout = (LinearLayout) findView(R.id.ll_edit_mode_title);
		selectedNumText = (TextView) findView(R.id.tv_selected_num);
		editToolbar = (LinearLayout) findView(R.id.ll_edit_log_toolbar);
		deleteButton = (ImageButton) findView(R.id.ib_delete_log);
		exportButton = (ImageButton) findView(R.id.ib_export_log);
		importButton = (ImageButton) findView(R.id.ib_import_log);
		contentSub = (LinearLayout) findView(R.id.ll_content_sub);

		// setupDrawer later overwrites this icon. DrawerClickListener reads the icon as the drawer
		// state, so the two must stay consistent.
		drawerView.setImageResource(R.mipmap.ic_fling_to_bottom_handle);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void bindListeners() {
		// All of these clicks are routed to this activity's onClick, which dispatches on the view
		// id.
		closeButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		drawerView.setOnFlingChangeListener(new FlingChangeListener());
		drawerView.setOnClickListener(new DrawerClickListener());
		userContainer.setOnClickListener(this);
		droneTypeView.setOnDroneTypeChangeListener(new DroneTypeChangeListener());
		cancelSelectButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		exportButton.setOnClickListener(this);
		importButton.setOnClickListener(this);
		// contentSub consumes every touch via onTouch, so touches do not pass through it.
		contentSub.setOnTouchListener(this);
	}

	@Override
	protected void setupToolbar() {}

	private void initHandler() {
		// Bound to the main looper, so delayed runnables, such as the reload after a delete, run
		// on the UI thread.
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Sets up the list layout manager and the collapsed-state icon. Panel offsets depend on
	 * measured heights, so they are computed in a one-shot global layout listener.
	 */
	private void setupDrawer() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		listView.setLayoutManager(layoutManager);
		drawerView.setImageResource(R.mipmap.ic_fling_to_top_handle);
		// Heights are zero before layout, so the offsets are computed only once the tree has been
		// measured.
		drawerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				LinearLayout.LayoutParams params =
						(LinearLayout.LayoutParams) userContainer.getLayoutParams();
				int margin = params.bottomMargin;

				int statusBarHeight = DisplayUtils.getStatusBarHeight(getApplicationContext());
				int height = getScreenHeight();
				int userContainerHeight = userContainer.getHeight();
				int gap = DisplayUtils.dp2px(getApplicationContext(), 20);
				// Worked example: screen 2000 px, status bar 60, header 200, margin 20, 20 dp = 60
				// px at density 3. That gives 2000 − (60 + 200 + 20 + 60) = 1660 px.
				collapsedTranslation = height - (statusBarHeight +
						userContainerHeight + margin + gap);
				// Expanding stops the panel just under the title bar.
				expandedTranslation = titleContainer.getHeight();
				// Worked example: a 150 px title gives 2000 − 150 − 60 = 1790 px of panel height.
				panelHeight = height - expandedTranslation - statusBarHeight;

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) stickyContainer.getLayoutParams();
				lp.height = panelHeight;
				stickyContainer.setLayoutParams(lp);
				// The panel is moved to the collapsed offset before it is made visible, so it
				// never shows at its untranslated position.
				stickyContainer.setTranslationY(collapsedTranslation);
				stickyContainer.setVisibility(View.VISIBLE);

				// Removing the listener keeps this a one-time measurement; otherwise each relayout
				// would snap the panel back to collapsed.
				drawerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	private void readIntentExtras() {
		// Any of these extras may be absent and therefore null; later code passes them on without
		// checking.
		userName = getIntent().getStringExtra("com.fentarel.android.extra.USER_NAME");
		nickName = getIntent().getStringExtra("com.fentarel.android.extra.NICK_NAME");
		userAvatar = getIntent().getStringExtra("com.fentarel.android.extra.USER_AVATAR");
		// Starts the initial load with an empty drone type, the same argument used by the
		// onRestart and post-import reloads.
		loadLogs(userName, "");
	}

	private void loadAvatar() {
		// The layout's default text stays when no nickname was supplied.
		if (!TextUtils.isEmpty(nickName)) {
			userNameText.setText(nickName);
		}
		// The avatar is loaded after layout so the view has its size; the listener removes itself
		// so the image loads once.
		avatarView.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						ImageLoader.getInstance().display(avatarView, userAvatar);
						avatarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
	}

	/**
	 * create the flight record dir if it does not exist
	 */
	private void ensureCacheDir() {
		// The result of mkdirs is not checked.
		File dir = new File(FlightRecordFiles.importDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	private void setupEmptyState() {}

	/**
	 * Slides the panel with a 250 ms ease-in-out translationY animation to either the expanded or
	 * the collapsed offset. Each animator gets a DrawerAnimatorListener, which disables the handle
	 * for the duration.
	 */
	private void animateDrawer(boolean toTop) {

		if (toTop) {
			ObjectAnimator animator = ObjectAnimator.ofFloat(stickyContainer, "translationY"
					, stickyContainer.getTranslationY(), expandedTranslation);
			animator.addListener(new DrawerAnimatorListener());
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.setDuration(250);
			animator.start();

			// The height is reset to panelHeight on every expand.
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) stickyContainer.getLayoutParams();
			lp.height = panelHeight;
			stickyContainer.setLayoutParams(lp);

			if (listView.getVisibility() == View.VISIBLE) {
				// keep the list at its last position when it cannot scroll further
				if (!listView.canScrollVertically(1)) {
					listView.scrollToPosition(flightLogAdapter.getItemCount() - 1);
				}
			}

			// The icon flips to mark the drawer as open; DrawerClickListener relies on this.
			drawerView.setImageResource(R.mipmap.ic_fling_to_bottom_handle);

			// Collapsing always hides the edit toolbar, so reopening while still in selection mode
			// shows it again.
			if (flightLogAdapter != null) {
				if (flightLogAdapter.isSelectionMode()) {
					if (editToolbar.getVisibility() != View.VISIBLE) {
						editToolbar.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			// The header gets the shadow background only when the panel sits exactly at offset 0.
			if (stickyContainer.getTranslationY() == 0) {
				userContainer.setBackgroundResource(R.drawable.ic_flight_log_shadow_overall);
			}
			if (listView.getVisibility() == View.VISIBLE) {
				// A running fling is stopped so the list does not keep scrolling while the panel
				// slides down.
				if (listView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
					listView.stopScroll();
				}
			}

			drawerView.setImageResource(R.mipmap.ic_fling_to_top_handle);
			// always set this to gone when minimize drawer
			editToolbar.setVisibility(View.GONE);

			ObjectAnimator animator = ObjectAnimator.ofFloat(stickyContainer, "translationY"
					, stickyContainer.getTranslationY(), collapsedTranslation);
			animator.addListener(new DrawerAnimatorListener());
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.setDuration(250);
			animator.start();
		}
	}

	@Override
	public void onClick(View v) {
		// Lets the base activity handle the click first; the switch below then acts on this
		// screen's own ids.
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_close:
				finish();
				break;
			case R.id.bt_edit_log:
				// Entering edit mode also opens the drawer so the checkboxes and the toolbar are
				// visible.
				animateDrawer(true);
				setEditMode(true);
				break;
			case R.id.ll_user_container:
				// A tap on the user header is forwarded to the drawer handle's own click handling.
				drawerView.onClick(v);
				break;
			case R.id.tv_cancel_select_log:
				// Cancel closes the drawer and leaves selection mode together.
				animateDrawer(false);
				setEditMode(false);
				break;
			case R.id.ib_delete_log:
				showDeleteDialog();
				break;
			case R.id.ib_export_log:
				exportLogs();
				break;
			case R.id.ib_import_log:
				showImportDialog();
				break;
			default:
				break;
		}
	}

	/**
	 * Does nothing until a load has created an adapter. Otherwise it swaps the title, toolbar and
	 * buttons between normal and selection layouts.
	 */
	private void setEditMode(boolean isEdit) {
		if (flightLogAdapter == null) return;

		if (isEdit) {
			flightLogAdapter.setSelectionMode(true);
			editButton.setVisibility(View.GONE);
			cancelSelectButton.setVisibility(View.VISIBLE);
			// The drone-type selector is locked while selecting, so a reload cannot replace the
			// adapter mid-selection.
			droneTypeView.setEnabled(false);
			editTitleLayout.setVisibility(View.VISIBLE);
			normalTitleText.setVisibility(View.GONE);
			editToolbar.setVisibility(View.VISIBLE);
			int count = flightLogAdapter.getCheckedCount();
			updateExportDeleteEnabled(count);
			// Counter text reads checked/total, for example 3 checked out of 12 gives "3/12".
			selectedNumText.setText(String.format(Locale.getDefault(), "%d/%d",
					count, flightLogAdapter.getLastPosition()));
			importButton.setVisibility(View.GONE);
		} else {
			flightLogAdapter.setSelectionMode(false);
			editButton.setVisibility(View.VISIBLE);
			cancelSelectButton.setVisibility(View.GONE);
			droneTypeView.setEnabled(true);
			editTitleLayout.setVisibility(View.GONE);
			normalTitleText.setVisibility(View.VISIBLE);
			editToolbar.setVisibility(View.GONE);
			importButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Delete and export are enabled only for a positive count; zero or below disables both.
	 */
	private void updateExportDeleteEnabled(int count) {
		if (count <= 0) {
			deleteButton.setEnabled(false);
			exportButton.setEnabled(false);
		} else {
			deleteButton.setEnabled(true);
			exportButton.setEnabled(true);
		}
	}

	private void showDeleteDialog() {
		if (flightLogAdapter == null) return;

		final DeleteLogsDialog dialog = new DeleteLogsDialog(this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDeleteConfirmListener(new DeleteLogsDialog.OnDeleteConfirmListener() {
			@Override
			public void onConfirm() {
				// The delete runs asynchronously and is not awaited. The list is reloaded on the
				// main handler 1500 ms later, not when the delete completes.
				FlyingLogDao.getInstance()
						.deleteLogsAsync(flightLogAdapter.getCheckedLogs());
				// reload the logs after a short delay
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadLogs(userName, "");
					}
				}, 1500);

				dialog.dismiss();
			}
		});
		// Title, content and confirm text are applied after show().
		dialog.show();
		dialog.setTitle(R.string.flight_log_delete_all_log_title);
		dialog.setContent(R.string.flight_log_delete_all_log_content);
		dialog.setConfirmText(R.string.flight_log_delete);
	}

	private void exportLogs() {

		// A new task is created on every tap, since an AsyncTask instance can execute only once.
		new ExportKmzTask().execute();
	}

	private void showExportProgress() {
		// Overwrites any earlier dialog reference without dismissing it.
		progressDialog = new LogProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.show();
		progressDialog.setMessage(R.string.flight_log_dialog_export_log_title);
	}

	private void showImportDialog() {
		ImportLogDialog dialog = new ImportLogDialog(this);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void dismissExportProgress() {
		// Dismisses only a dialog that is still showing; the field is cleared only in that case.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showImportProgress() {
		// Uses the same field as export, so an import started while an export dialog is up
		// replaces that reference.
		progressDialog = new LogProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.show();
		progressDialog.setMessage(R.string.flight_log_dialog_import_log_title);
	}

	private void dismissImportProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * resolve location and city of logs that have no location yet
	 * @param logs
	 */
	private void updateLogLocations(List<FlyingLogInfo> logs) {
		// Called from LoadLogsTask.doInBackground, so the geocoding calls run off the main thread.
		// Only logs with an empty location are looked up, and each one is saved back with an
		// asynchronous update.
		for (FlyingLogInfo info : logs) {
			if (TextUtils.isEmpty(info.getLogLocation())) {
				double homeLat = info.getLogHomeLat();
				double homeLon = info.getLogHomeLon();
				List<String > results = AddressResolver.reverseGeocode(getApplicationContext(),
						homeLat, homeLon);
				if (results != null && results.size() > 0) {
					// The first result is treated as the location text and the second as the city.
					String location = results.get(0);
					String city = results.get(1);
					info.setLogLocation(location);
					info.setLogCity(city);
					FlyingLogDao.getInstance().updateLogAsync(info);
				}
			}
		}
	}

	/**
	 * Disables the drawer handle while a slide runs and re-enables it when the slide ends, so
	 * flings and taps cannot start overlapping animations.
	 */
	private class DrawerAnimatorListener implements Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animator) {
			drawerView.setEnabled(false);
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			drawerView.setEnabled(true);
		}

		@Override
		public void onAnimationCancel(Animator animator) {}

		@Override
		public void onAnimationRepeat(Animator animator) {}
	}

	/**
	 * Maps fling directions on the handle straight to expand or collapse.
	 */
	private class FlingChangeListener implements DrawerHandlerView.OnFlingChangeListener {

		@Override
		public void onFlingToTop() {
			animateDrawer(true);
		}

		@Override
		public void onFlingToBottom() {
			animateDrawer(false);
		}
	}

	/**
	 * Uses the handle's icon as the drawer state: the to-bottom icon means the drawer is open, so
	 * a tap collapses it; any other icon expands it.
	 */
	private class DrawerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			int icon = ((DrawerHandlerView) view).getImageResource();
			if (icon == R.mipmap.ic_fling_to_bottom_handle) {
				animateDrawer(false);
			} else {
				animateDrawer(true);
			}
		}
	}

	private class DroneTypeChangeListener implements SelectDroneTypeView.OnDroneTypeChangeListener {

		@Override
		public void onDroneTypeChanged(String ssid) {
			SdkLog.info("j.doe",
					"select drone type is: " + ssid);
			// Reloads with the chosen SSID as the drone-type filter, which rebuilds the adapter
			// and the map.
			loadLogs(userName, ssid);
		}
	}

	/**
	 * Refreshes the counter and the enabled state of the buttons whenever the selection changes.
	 * It reads the checked count back from the adapter and takes the total from itemCount.
	 */
	private class SelectionChangedListener implements FlightLogAdapter.OnSelectionChangedListener {

		@Override
		public void onSelectionChanged(int checkedCount, int itemCount) {
			int count = flightLogAdapter.getCheckedCount();
			selectedNumText.setText(String.format(Locale.getDefault(),
					"%d/%d", count, itemCount));
			updateExportDeleteEnabled(count);
		}
	}

	/**
	 * Fields set in doInBackground are read in onPostExecute; AsyncTask makes those writes visible
	 * to the UI thread.
	 */
	private class LoadLogsTask extends AsyncTask<String, Void, List<FlyingLogInfo>> {

		private String userName;
		private String droneType;

		private List<String> droneTypes;
		private int crossCityCount;
		private int selectedCount;
		private double totalMileage;
		private long totalDuration;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The selector stays disabled until results arrive; showLogs re-enables it only when
			// logs were found.
			droneTypeView.setEnabled(false);
			noRecordText.setText(R.string.app_please_wait);
		}

		@Override
		protected List<FlyingLogInfo> doInBackground(String... params) {
			userName = params[0];
			droneType = params[1];
			// Used only for the log line below.
			int userCount = FlyingLogDao.getInstance().countUserTables();

			SdkLog.info("j.doe", "FlightLogListActivity:: login userName : " + userName
					+ ", userCount: " + userCount);

			// The DAO user is set before any query, so every query below runs for this user.
			FlyingLogDao.getInstance().setUserName(userName);

			// get and set drone types
			droneTypes = new ArrayList<>();
			// The list starts with an empty entry, followed by the SSIDs in the order the DAO
			// returns them.
			droneTypes.add("");
			List<String> ssids = FlyingLogDao.getInstance().getDroneSSIDs();
			droneTypes.addAll(ssids);

			// get cities
			crossCityCount = FlyingLogDao.getInstance().getCities().size();

			List<FlyingLogInfo> flights =
					FlyingLogDao.getInstance()
							.queryLogs(50, droneType);
			if (flights != null && flights.size() > 0) {
				// resolve locations only on the first load
				if (firstLoad) {
					firstLoad = false;
					updateLogLocations(flights);
				}

				// The totals are computed only when logs exist; otherwise they keep their default
				// zero values.
				selectedCount = FlyingLogDao.getInstance().countLogs(droneType);
				totalMileage = FlyingLogDao.getInstance().sumMileage(droneType);
				totalDuration = FlyingLogDao.getInstance().sumDuration(droneType);
			}
			return flights;
		}

		@Override
		protected void onPostExecute(List<FlyingLogInfo> flights) {
			super.onPostExecute(flights);
			showLogs(flights);
		}

		protected void showLogs(List<FlyingLogInfo> flights) {

			if (flights != null && flights.size() > 0) {
				noRecordLayout.setVisibility(View.GONE);
				droneTypeView.setVisibility(View.VISIBLE);
				droneTypeView.setEnabled(true);

				droneTypeView.setDroneTypeList(droneTypes);
				listView.setVisibility(View.VISIBLE);
				// Each load builds a new adapter, so any earlier selection is lost.
				flightLogAdapter = new FlightLogAdapter(FlightLogListActivity.this, flights);
				flightLogAdapter.setListener(new SelectionChangedListener());
				flightLogAdapter.setTotalFlightCount(selectedCount);
				flightLogAdapter.setTotalMileage(totalMileage);
				flightLogAdapter.setTotalDuration(totalDuration);
				flightLogAdapter.setDroneType(droneType);
				flightLogAdapter.setNickName(nickName);
				flightLogAdapter.setUserAvatar(userAvatar);
				listView.setAdapter(flightLogAdapter);

				crossCityText.setVisibility(View.VISIBLE);
				// Picks the plural string for more than one city and the singular string
				// otherwise, including 0 and 1.
				if (crossCityCount > 1) {
					crossCityText.setText(
							String.format(Locale.getDefault(),
									getString(R.string.flight_log_cross_cities_tips),
									crossCityCount));
				} else {
					crossCityText.setText(
							String.format(Locale.getDefault(),
									getString(R.string.flight_log_cross_city_tips),
									crossCityCount));
				}

				// update flights to map
				mapLogList.showFlightLog(flights);
				// A successful load always returns the screen to normal mode.
				setEditMode(false);
			} else {
				// On the first empty load there is no adapter yet, so this returns early; later it
				// resets the previous adapter's mode.
				setEditMode(false);
				noRecordLayout.setVisibility(View.VISIBLE);
				noRecordText.setText(R.string.flight_log_no_flight_logs);
				droneTypeView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				// nothing to edit without flight logs
				editButton.setVisibility(View.GONE);
				crossCityText.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void handleIntentData() {
		// Null for a normal launch, in which case nothing is imported.
		Uri data = getIntent().getData();
		if (data != null) {
			File dest = UriUtils.getFileFromUri(this, data);
			if (dest != null && dest.exists()) {
				String destPath = dest.getAbsolutePath();

				new ImportKmzTask().execute(destPath);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads with no drone-type filter every time the activity comes back from being stopped.
		loadLogs(userName, "");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Runs the intent-data import path again when the activity receives a new intent.
		handleIntentData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reapplied on every start, not only at creation.
		applyStatusBarStyle();
	}

	public int getScreenHeight() {
		Display display = ((WindowManager) getApplicationContext().
				getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		// getRealSize includes system decorations such as the navigation bar, which matches the
		// immersive flags set in applyStatusBarStyle.
		display.getRealSize(size);
		return size.y;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming every event keeps touches on contentSub from reaching the views behind it.
		return true;
	}

	/**
	 * load flight logs of the user for the given drone type
	 */
	private void loadLogs(String userName,String ssid) {
		// Each call starts a new task.
		new LoadLogsTask().execute(userName, ssid);
	}

	/**
	 * status bar style api >= 21
	 */
	private void applyStatusBarStyle() {
		// On API 23 and above the status bar also gets dark icons; on API 21–22 only the immersive
		// and hide-navigation flags and the transparent color apply; below 21 nothing changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any progress dialog that is still showing so it does not outlive the activity
		// window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Exports the checked logs on a worker thread. A non-empty result string is shown as a toast;
	 * an empty or null result shows the export-failed message.
	 */
	private class ExportKmzTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showExportProgress();
		}

		@Override
		protected String doInBackground(Void... params) {
			return exportInBackground(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onExportFinished(result);
		}

		protected String exportInBackground(Void...params) {
			// Reads the adapter's checked logs from the background thread.
			List<FlyingLogInfo> list  = flightLogAdapter.getCheckedLogs();
			return FlightRecordFiles.exportKmz(
					getApplicationContext(), list);
		}

		protected void onExportFinished (String result) {
			dismissExportProgress();
			if (!TextUtils.isEmpty(result)) {
				// show toast
				ToastUtils.getInstance().showToast(getApplicationContext(), result);
			} else {
				showToast(R.string.flight_log_tips_export_kmz_failed);
			}
		}
	}
	
	/**
	 * Imports one KMZ file path on a worker thread and turns the returned status code into a
	 * toast. Only the success code also reloads the list.
	 */
	private class ImportKmzTask extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showImportProgress();
		}

		@Override
		protected Integer doInBackground(String... params) {
			return importInBackground(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onImportFinished(result);
		}

		protected Integer importInBackground(String...params) {
			// With no path given, null is passed to importKmz.
			if (params == null || params.length == 0) {
				return FlightRecordFiles.importKmz(null);
			}
			return FlightRecordFiles.importKmz(params[0]);
		}

		protected void onImportFinished (Integer result) {
			dismissImportProgress();
			// Each known code maps to its own message; any other value falls through to the
			// generic import-failed toast.
			switch (result) {
				case 10000:
					showToast(R.string.flight_log_tips_import_kmz_success);
					loadLogs(userName, "");
					break;
				case 10001:
					showToast(R.string.flight_log_tips_import_kmz_failed_file_not_found);
					break;
				case 10002:
					showToast(R.string.flight_log_tips_import_kmz_failed_unzip_error);
					break;
				case 10003:
					showToast(R.string.flight_log_tips_import_kmz_failed_xml_parser_error);
					break;
				case 10004:
					showToast(R.string.flight_log_tips_import_kmz_failed_xml_io_error);
					break;
				case 10005:
					showToast(R.string.flight_log_tips_import_kmz_failed_duplicate_data);
					break;
				default:
					showToast(R.string.flight_log_tips_import_kmz_failed);
					break;
			}
		}
	}
}
