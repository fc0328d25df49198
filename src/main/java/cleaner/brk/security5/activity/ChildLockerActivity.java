/*
 * Lists installed packages that have a launch intent, except this app, in three sections:
 * recommended privacy apps, up to four fixed system apps, and all others. The user can lock or
 * unlock each one behind a password. A background scan posts one ScannedAppEvent per app and then
 * an AppScanFinishedEvent; main-thread handlers batch these into the lists, and updateAppListUi
 * sorts locked apps first and refreshes the adapters. Lock changes go into the in-memory
 * lockerAppList at once and are written through LockerAppDao off the UI thread. Locking needs a
 * stored password and, from Lollipop on, usage-stats access, so a tapped package waits in
 * pendingPackage until onActivityResult or onPasswordViewHide finishes it; launching with
 * comeFromlockerCard runs a guide flow that toggles the lock of every package in the intent's
 * list.
 */
package cleaner.brk.security5.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.password.PasswordHelper;
import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.UsageStatsPermissionHelper;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.AppConstants;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.model.events.AppScanFinishedEvent;
import cleaner.brk.security5.model.events.ScannedAppEvent;
import cleaner.brk.security5.model.events.PermissionRequestEvent;
import cleaner.brk.security5.model.events.IllegalAccessUpdatedEvent;
import cleaner.brk.security5.model.events.LockerChangedEvent;
import cleaner.brk.security5.model.repo.IllegalAccessDao;
import cleaner.brk.security5.model.repo.LockerAppDao;
import cleaner.brk.security5.model.pojo.IllegalAccessInfo;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.view.ListViewForScrollView;
import cleaner.brk.security5.view.ViewCache;
import cleaner.brk.security5.view.dialog.SecurityEmailDialog;

import de.greenrobot.event.EventBus;

import thirdparty.locker.util.LockerPrefs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the password view listener so onPasswordViewHide can resume work after log-in or
 * password setup, and the email listener so a system app is locked once an email address is saved.
 */
public class ChildLockerActivity extends BaseActivity implements View.OnClickListener,
		PasswordHelper.ViewListener, SecurityEmailDialog.EmailSetListener {
	/**
	 * Formats last illegal-access times in list rows as year-month-day and 24-hour time to the
	 * second.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Packages from the showImportAppList extra; the guide dialog shows their icons and the card
	 * flow toggles each one's lock.
	 */
	private ArrayList<String> importAppList;
	private LockedFirstComparator lockedFirstComparator;
	private Dialog guideDialog;
	private ListViewForScrollView recommendListView, otherAppsListView, systemAppListView;
	private AppListAdapter recommendAdapter, otherAppsAdapter, systemAppsAdapter;
	/**
	 * pendingPackages buffers scanned names not yet sorted into a list; lockerAppList is the
	 * in-memory set of locked packages that rows, sorting and toggleLock all read.
	 */
	private List<String> pendingPackages, recommendList, systemAppList, otherAppList,lockerAppList;
	private EditText searchEdit;
	/**
	 * pendingCount counts buffered scan events, and a flush happens when it reaches batchSize,
	 * which the scan raises for large app counts.
	 */
	private int pendingCount, batchSize = 5;
	/**
	 * Latest illegal-access time per package, written from the async event handler and read by row
	 * binding on the UI thread.
	 */
	private ConcurrentHashMap<String, Long> lastIllegalAccessTimes;
	private List<IllegalAccessInfo> illegalAccessInfos;
	/**
	 * pendingPackage is the package whose lock waits for a password or permission; null means
	 * nothing is waiting.
	 */
	private String searchKeyword, pendingPackage;
	private int refreshCount = 0;
	/**
	 * Makes loadAppData scan only once, and keeps the search box from refreshing the lists before
	 * that scan has been started.
	 */
	private boolean dataLoaded = false;
	private Button guideConfirmButton;
	private PasswordHelper passwordView;
	//标识列表的展开/收起状态，以及从卡片页进入的加锁流程状态
	private AtomicBoolean otherAppsCollapsed = new AtomicBoolean(false), recommendCollapsed = new AtomicBoolean(false),fromLockerCard = new AtomicBoolean(false),guideUnlockPending = new AtomicBoolean(
			false);
	private AtomicBoolean systemAppsCollapsed = new AtomicBoolean(false);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchKeyword = "";
		lastIllegalAccessTimes = new ConcurrentHashMap<String, Long>();
		searchKeyword = "";
		setContentView(R.layout.activity_child_locker);
		app = ApplicationEx.getInstance();
		recommendList = new ArrayList<String>();
		otherAppList = new ArrayList<String>();
		systemAppList=new ArrayList<String>();
		pendingPackages = new ArrayList<String>();
		lockerAppList= new ArrayList<String>();
		lockedFirstComparator=new LockedFirstComparator();
		importAppList=new ArrayList<String>();
		// Stored locks are read before the views are built, so the first rows bind with the right
		// lock icons.
		lockerAppList=LockerAppDao.getLockerAppList();
		// Registering before any scan starts means the handlers below receive every
		// ScannedAppEvent.
		if(!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		initViews();
		bindClickListeners();
		// A true result means a password view is up, and loading then waits for
		// onPasswordViewHide; otherwise the lists load right away.
		if(!checkPasswordOrPermission()){
			loadAppData();
		}
		Intent intent=getIntent();
		// Replaces the empty list made above with the intent's list, which is null when the extra
		// is absent.
		importAppList =intent.getStringArrayListExtra("showImportAppList");
		// With a stored password the guide appears only when the card asked for it; without one it
		// always appears.
		if(intent.getBooleanExtra("comeFromlockerCard",false)){
			lockerAppList= LockerAppDao.getLockerAppList();
			fromLockerCard.set(true);
			if(PasswordHelper.isPasswordStored(this)){
				if(intent.getBooleanExtra("main_cardview_open_guide_dialog",false)){
					showGuideDialog();
				}
			}else{
				showGuideDialog();
			}
		}
	}
	private void showGuideDialog(){
		View guideView = getLayoutInflater().inflate(R.layout.dialog_locker_guide,null);
		FontHelper.setFontTypeForIds(guideView, new int[]{R.id.tv_locker_guide_title, R.id.tv_locker_guide_content});
		guideConfirmButton=guideView.findViewById(R.id.btn_locker_guide_confirm);
		LinearLayout appImgLayout=guideView.findViewById(R.id.layout_featrue_fill_locker_apps);
		// For 6 apps the bound is 3, giving three icons plus a more icon; for 4 apps all four
		// icons show.
		for(int i=0;i<(importAppList.size()>4?3:importAppList.size());i++){//最多展示4个，超过4个时只展示3个，剩下的用省略号表示
			RelativeLayout app_icon_layout=(RelativeLayout) getLayoutInflater()
					.inflate(R.layout.layout_guide_locker_item,null).getRootView();
			// The inflated item's first child is used as its icon view.
			ImageView app_icon= (ImageView) app_icon_layout.getChildAt(0);
			app_icon.setImageBitmap(PackageUtil.getPackageBitmapIcon(importAppList.get(i)));
			LinearLayout.LayoutParams layoutParams=new  LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
			layoutParams.rightMargin=ScreenUtils.dp2Px(24);
			app_icon_layout.setLayoutParams(layoutParams);
			appImgLayout.addView(app_icon_layout);
		}
		if(importAppList.size()>4){
			ImageView img_more =new ImageView(ApplicationEx.getInstance());
			img_more.setBackgroundResource(R.drawable.ico_more);
			LinearLayout.LayoutParams layoutParams=new  LinearLayout.LayoutParams(ScreenUtils.dp2Px(40), ScreenUtils.dp2Px(40));
			layoutParams.rightMargin=ScreenUtils.dp2Px(24);
			img_more.setLayoutParams(layoutParams);
			appImgLayout.addView(img_more);
		}
		guideDialog=new Dialog(this, R.style.dialog);
		guideDialog.setCanceledOnTouchOutside(true);
		guideDialog.setContentView(guideView);
		guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Closing the guide in any way ends the card flow; the confirm handler restores
				// the flag afterwards when it needs to.
				fromLockerCard.set(false);
			}
		});
		guideDialog.getWindow().setWindowAnimations(R.style.lokerGuideDialogWindowAnim);
		guideDialog.show();
		// The confirm click is handled by the btn_locker_guide_confirm case of onClick.
		guideConfirmButton.setOnClickListener(this);
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		//修改密码的时候优先处理
		if(passwordView!=null &&passwordView.currentMode()== PasswordHelper.Mode.CHANGE_PASSWORD){
			passwordView.hidePasswordView();
			findViewById(R.id.switch_input_panel_ripple).setVisibility(View.GONE);
		} else if(searchEdit.isFocused()){
			searchEdit.clearFocus();
		} else{
			finish();
		}
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Exceptions from any branch are logged and not rethrown.
		try{
			// For request code 4096 both branches re-check usage-stats access instead of reading
			// resultCode.
			if(4096== requestCode){
				if(fromLockerCard.get()){//当从卡片页点击"前去加锁"时，走下面逻辑
					if(UsageStatsPermissionHelper.isStatAccessPermissionAllow(this,false)){
						if(PasswordHelper.isPasswordStored(this)){//如果密码之前就设置过
							// toggleLock flips each app's state, so an app that is already locked
							// ends up unlocked; notifyDataSetChanged runs once per app.
							for(int i=0;i<importAppList.size();i++){//进行加锁
								recommendAdapter.toggleLock(importAppList.get(i));
								recommendAdapter.notifyDataSetChanged();
							}
							//将标志恢复为false
							fromLockerCard.set(false);
						}else{
							Statistics.logEvent("应用锁-授权-成功");
							//若密码之前没设置过，弹出密码设置界面，并在设置密码回调事件里进行加锁处理
							showPasswordMode(PasswordHelper.Mode.SET_PASSWORD);
						}
					}else{
						//授权失败，直接改状态
						fromLockerCard.set(false);
					}
				} else {//普通加锁情况
					// Nothing happens unless access is granted and a package was parked;
					// pendingPackage can be an empty name when checkAccessForApp parked one, which
					// the isEmpty check skips.
					if(UsageStatsPermissionHelper.isStatAccessPermissionAllow(this,false) && (null != pendingPackage)){
						if(PasswordHelper.isPasswordStored(this)){
							if(!StringUtils.isEmpty(pendingPackage)){
								// Only the recommend and other adapters are checked here; any
								// package not in recommend goes to otherAppsAdapter.
								if (recommendAdapter.items.contains(pendingPackage)) {
									recommendAdapter.toggleLock(pendingPackage);
								} else {
									otherAppsAdapter.toggleLock(pendingPackage);
								}
							}
							pendingPackage = null;
						} else{
							//若密码之前没设置过，弹出密码设置界面
							Statistics.logEvent("应用锁-授权-成功");
							showPasswordMode(PasswordHelper.Mode.SET_PASSWORD);
						}
						// Posted whether a lock was toggled or the set-password view was opened.
						EventBus.getDefault().post(new LockerChangedEvent());
					}
				}
			}else if(8192== requestCode){
				// RESULT_FIRST_USER from the menu screen opens the change-password view.
				if(RESULT_FIRST_USER == resultCode){
					showPasswordMode(PasswordHelper.Mode.CHANGE_PASSWORD);
				}
			}
		}catch (Exception e){
			Logger.error(e);
		}
	}
	/**
	 * Resets inputSwitched, matches the switch icon to the current static input type, then shows
	 * the password view in the given mode.
	 */
	private void showPasswordMode(PasswordHelper.Mode passwordMode){
		PasswordHelper.inputSwitched = false;
		if(PasswordHelper.InputType.DIGITS4 == PasswordHelper.inputType){
			findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
		} else{
			findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
		}
		passwordView.showPasswordView(passwordMode);
	}
	public void onContainerClicked(View v){
		searchEdit.clearFocus();
	}
	public void onMenuClicked(View v){
		// Request code 8192 ties the menu's result to the change-password branch of
		// onActivityResult.
		startActivityForResult(new Intent(this, ChildLockerMenuActivity.class), 8192);
	}
	private void initViews() {
		searchEdit = findViewById(R.id.et_app_filter);
		recommendListView = findViewById(R.id.recomendgamelist);
		otherAppsListView = findViewById(R.id.otherappsList);
		systemAppListView=findViewById(R.id.system_app_list);
		FontHelper.setFontTypeForIds(getWindow().getDecorView(),
				new int[]{R.id.tv_locker_title,R.id.tv_important_app,R.id.tv_app_others,R.id.tv_app_sys});
		// The last argument is the list type: 1 for recommend, 3 for other and 2 for system; only
		// type 2 asks for an email before locking. Each adapter starts with the very list object
		// that the scan fills, so added apps appear on the next notify.
		recommendAdapter = new AppListAdapter(this, recommendListView, recommendList,1);
		recommendListView.setAdapter(recommendAdapter);
		otherAppsAdapter = new AppListAdapter(this, otherAppsListView, otherAppList,3);
		otherAppsListView.setAdapter(otherAppsAdapter);
		systemAppsAdapter=new AppListAdapter(this,systemAppListView,systemAppList,2);
		systemAppListView.setAdapter(systemAppsAdapter);
		passwordView =new PasswordHelper(this, this);
		setPageTitle(R.string.page_app_locker);
		findViewById(ImageView.class, R.id.img_right_titile).setBackgroundResource(R.drawable.ic_settings);
		//监听输入框文本改变事件，文本改变时及时更新列表
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Concatenating with an empty string turns the sequence into a String;
				// lower-casing pairs with the lower-cased app names in filterBySearchKeyword.
				searchKeyword = ("" + s).toLowerCase();
				// With an empty keyword the adapters get the source lists themselves; with a
				// keyword they get new filtered lists that later scan additions don't reach until
				// the text changes again.
				recommendAdapter.items = filterBySearchKeyword(recommendList);
				otherAppsAdapter.items = filterBySearchKeyword(otherAppList);
				systemAppsAdapter.items=filterBySearchKeyword(systemAppList);
				// Before the first load the scan handlers refresh the lists instead.
				if (dataLoaded) {
					updateAppListUi();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	private void bindClickListeners() {
		bindClicks(new int[]{R.id.img_right_titile, R.id.switch_input_panel, R.id.otherapps, R.id.recommendgames,R.id.system_apps}, this);
	}

	/**
	 * 设置密码，或者开始加载程序数据。
	 */
	private boolean checkPasswordOrPermission() {
		// Returns true when a password view is put up: log-in when a password exists, taking
		// showPasswordView's own result, or set-password on KitKat and later when usage-stats
		// access is already granted. In every other case it returns false, and the caller loads
		// data at once.
		boolean permitted = true;
		if(PasswordHelper.isPasswordStored(this)){
			Log.d("pwd", "password isn't empty, have to log in...");
			permitted = passwordView.showPasswordView(PasswordHelper.Mode.LOG_IN);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& UsageStatsPermissionHelper.isStatAccessPermissionAllow(this,true)){
			passwordView.showPasswordView(PasswordHelper.Mode.SET_PASSWORD);
		} else{
			permitted = false;
		}
		return permitted;
	}

	private List<String> filterBySearchKeyword(List<String> appList) {
		// Matching is a case-insensitive substring test on the cached app name; for example, the
		// keyword "cam" keeps an app named "Camera".
		if(!StringUtils.isEmpty(searchKeyword)){
			List<String> filtered = new ArrayList<String>();
			for(String app : appList){
				if(PackageInfoManager.getInstance().getAppNameFromCache(app).toLowerCase().contains(searchKeyword)){
					filtered.add(app);
				}
			}
			return filtered;
		}
		// The input list itself is returned, not a copy.
		return appList;
	}

	/**
	 * Android 5.0以上检查stat access权限，以下检查密码保存状态。
	 *
	 * @param packageToLock 要加锁的应用包名
	 */
	private boolean checkAccessForApp(String packageToLock) {
		// Below Lollipop only a stored password is required; from Lollipop on only usage-stats
		// access is checked, and the password is not checked here.
		boolean permitted = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (!PasswordHelper.isPasswordStored(this)) {
				// In the card flow the import list takes the pending role, so pendingPackage is
				// left alone.
				if(!fromLockerCard.get()) {
					pendingPackage = packageToLock;
				}
				permitted = false;
				showPasswordMode(PasswordHelper.Mode.SET_PASSWORD);
			}
		} else {
			if (!UsageStatsPermissionHelper.isStatAccessPermissionAllow(this,true)) {
				permitted = false;
				// In the card flow no request is made here; the guide confirm handler makes the
				// request itself.
				if(!fromLockerCard.get()) {
					Statistics.onStartSession(ApplicationEx.getInstance());
					Statistics.logEvent("应用锁-授权");
					Statistics.onEndSession(ApplicationEx.getInstance());
					UsageStatsPermissionHelper.requestStatAccessPermission(this);
				}
			}
		}
		return permitted;
	}

	private void loadAppData(){
		// The settings icon shows only once a password exists, and a LockerChangedEvent is posted
		// on every call, even when data is already loaded.
		if(PasswordHelper.isPasswordStored(this)){
			findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
			EventBus.getDefault().post(new LockerChangedEvent());
		}
		// The first call clears every list and handledPackages, reloads locks and illegal-access
		// records, and starts the scan; later calls skip all of this.
		if(!dataLoaded){
			handledPackages.clear();
			recommendList.clear();
			otherAppList.clear();
			systemAppList.clear();
			lockerAppList= LockerAppDao.getLockerAppList();
			// Uses the same lock as onEventAsync, so a concurrent refresh cannot swap
			// illegalAccessInfos while this loop runs.
			synchronized(illegalAccessLock) {
				illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
				refreshIllegalAccessTimes();
			}
			scanInstalledApps();
			// Set right after the scan is scheduled, before any app has been added.
			dataLoaded = true;
		}
	}

	private void updateAppListUi() {
		Logger.logDebug("ChildLockerActivity", "updateUI start");
		// A section with no items hides its header; a non-empty one is sorted locked-first and
		// shows its count.
		if(recommendAdapter.items.size() == 0){
			findViewById(R.id.recommendgames).setVisibility(View.GONE);
		} else{
			findViewById(R.id.recommendgames).setVisibility(View.VISIBLE);
			// When no search keyword is set, items is the source list itself, so sorting it also
			// reorders recommendList.
			Collections.sort(recommendAdapter.items,lockedFirstComparator);
			findViewById(TextView.class, R.id.tv_recommendgamescount).setText(FileSizeFormatter.formatLocaleInteger(recommendAdapter.items.size()));
		}
		recommendAdapter.notifyDataSetChanged();
		if(otherAppsAdapter.items.size() == 0){
			findViewById(R.id.otherapps).setVisibility(View.GONE);
		} else{
			findViewById(R.id.otherapps).setVisibility(View.VISIBLE);
			Collections.sort(otherAppsAdapter.items,lockedFirstComparator);
			findViewById(TextView.class, R.id.tv_otherAppCount).setText(FileSizeFormatter.formatLocaleInteger(otherAppsAdapter.items.size()));
		}
		if(systemAppsAdapter.items.size()==0){
			findViewById(R.id.system_apps).setVisibility(View.GONE);
		}else{
			findViewById(R.id.system_apps).setVisibility(View.VISIBLE);
			Collections.sort(systemAppsAdapter.items,lockedFirstComparator);
			findViewById(TextView.class, R.id.tv_sys_app_count).setText(FileSizeFormatter.formatLocaleInteger(systemAppsAdapter.items.size()));
		}
		otherAppsAdapter.notifyDataSetChanged();
		systemAppsAdapter.notifyDataSetChanged();
		refreshCount = 0;
		Logger.logDebug("ChildLockerActivity", "updateUI end");
	}

	private void refreshIllegalAccessTimes(){
		// Keeps the newest time per package; for example, records (A, 100) and (A, 250) leave A at
		// 250 in either order. Entries are only added or raised, never removed.
		for(IllegalAccessInfo info : illegalAccessInfos){
			if(lastIllegalAccessTimes.containsKey(info.packageName)){
				long timestamp = lastIllegalAccessTimes.get(info.packageName);
				if(info.timeStamp > timestamp){
					lastIllegalAccessTimes.put(info.packageName, info.timeStamp);
				}
			} else{
				lastIllegalAccessTimes.put(info.packageName, info.timeStamp);
			}
		}
	}

	/**
	 * Packages already sorted into a list; later events for them are ignored, so a repeated scan
	 * adds no duplicates.
	 */
	Set<String> handledPackages = new HashSet<String>();

	/**
	 * Guards illegalAccessInfos and its refresh between the async handler and loadAppData.
	 */
	private Object illegalAccessLock = new Object();

	/**
	 * EventBus delivers onEventAsync on a background thread, so the DAO read stays off the UI
	 * thread.
	 */
	public void onEventAsync(IllegalAccessUpdatedEvent event) {
		synchronized (illegalAccessLock) {
			illegalAccessInfos = IllegalAccessDao.getIllegalAccessInfoList();
			refreshIllegalAccessTimes();
		}
	}

	/**
	 * Each event is buffered, and a full batch is sorted and shown in one refresh rather than one
	 * redraw per app.
	 */
	public void onEventMainThread(ScannedAppEvent event) {
		if (!isFinishing() && !handledPackages.contains(event.packageName)) {
			// Of the SYS-level events, only these four packages go to the system list. Any other
			// system package is sorted into the recommend or other list by flushPendingApps.
			if (event.level == ScannedAppEvent.Level.SYS) {
				if (event.packageName.equals("com.android.systemui") || event.packageName.equals("com.android.dialer") ||
						event.packageName.equals("com.android.settings") || event.packageName.equals("com.android.packageinstaller")) {
					systemAppList.add(event.packageName);
				}
			}
			pendingPackages.add(event.packageName);
			// With 300 scanned packages batchSize is 10, so the UI refreshes every tenth app; with
			// fewer than 180 packages it stays at 5.
			if (++pendingCount >= batchSize) {
				flushPendingApps();
				updateAppListUi();
			}
		}
	}

	/**
	 * Flushes the last partial batch; when pendingCount is zero the last batch was already shown.
	 */
	public void onEventMainThread(AppScanFinishedEvent event) {
		if (!isFinishing() && pendingCount > 0) {
			flushPendingApps();
			updateAppListUi();
		}
	}

	private void flushPendingApps() {
		// Names already in the system list are not added again; every name still goes into
		// handledPackages.
		for (int i = 0; i < pendingPackages.size(); i++) {
			String packageName = pendingPackages.get(i);
			if(!systemAppList.contains(packageName)){
				// Membership in AppConstants.PRIVACY_APP_PACKAGES decides between the recommend
				// and other lists.
				if (AppConstants.PRIVACY_APP_PACKAGES.contains(packageName)) {
					recommendList.add(packageName);
				} else {
					otherAppList.add(packageName);
					Log.d("app",packageName);
				}
			}
			handledPackages.add(packageName);
		}
		// Clearing both keeps pendingCount equal to the buffer size.
		pendingPackages.clear();
		pendingCount = 0;
	}

	/*
	 * 开启线程进行扫描应用列表的操作，不影响主线程加载
	 */
	private void scanInstalledApps() {
		// Starts 500 ms later, and the loop checks isFinishing so it stops if the screen closes.
		TaskScheduler.schedule(500, new Runnable() {
			@Override
			public void run() {
				Logger.logDebug("ChildLockerActivity", "start parseApps");
				final List<PackageInfo> packageInfos=PackageInfoManager.getInstance().getPackageInfoList(false);
				// About one batch per thirtieth of the package count, never fewer than 5 apps per
				// batch.
				batchSize = Math.max(packageInfos.size()/30, 5);
				for (int i = 0; i < packageInfos.size() && !isFinishing(); i++) {
					final PackageInfo info = packageInfos.get(i);
					final String packageName = info.packageName;
					// Only packages with a launch intent are listed, and this app itself is left
					// out.
					if (getPackageManager().getLaunchIntentForPackage(info.packageName) == null) {
						continue;
					}
					if(info.packageName.equals(getPackageName())){
						continue;
					}
					// Each post runs as its own queued task, and the finish post is queued after
					// all of them.
					TaskScheduler.scheduleInQueue(new Runnable() {
						@Override
						public void run() {
							// FLAG_SYSTEM marks the event SYS, but the handler still sends most
							// SYS apps to the recommend or other list.
							if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
								// System
								EventBus.getDefault().post(new ScannedAppEvent(packageName, ScannedAppEvent.Level.SYS));
							} else {
								EventBus.getDefault().post(new ScannedAppEvent(packageName, ScannedAppEvent.Level.NOTDECISION));
							}
						}
					});
				}
				TaskScheduler.scheduleInQueue(new Runnable() {
					@Override
					public void run() {
						EventBus.getDefault().post(new AppScanFinishedEvent());
					}
				});
				Logger.logDebug("ChildLockerActivity", "end parseApps");
			}
		});
	}

	/**
	 *
	 * @param targetList  应该是需要展开显示/隐藏的list
	 * @param arrowView		应该是list末端或者头部的表示三角形箭头的imageview，用于显示展开/隐藏
	 * @param collapsed	用于判断list当前的显示状态，方便触发事件的时候切换状态
	 */
	public void toggleListVisibility(ListView targetList, ImageView arrowView, AtomicBoolean collapsed){
		// False means the list is showing, so the click hides it, sets the arrow to 0 degrees and
		// stores true. True means the list is hidden, so the click shows it and stores false. Every
		// flag starts false, so the first click on a header hides its list.
		if (!collapsed.get()) {
			targetList.setVisibility(View.GONE);
			arrowView.setRotation(0);
			collapsed.set(true);
		} else {
			arrowView.setRotation(180);
			targetList.setVisibility(View.VISIBLE);
			collapsed.set(false);
		}
	}

	@Override
	public void onPasswordViewHide() {
		// Runs whenever the password view closes; loadAppData scans only on its first call, so a
		// load deferred in onCreate starts here.
		findViewById(R.id.img_right_titile).setVisibility(View.VISIBLE);
		loadAppData();
		if (fromLockerCard.get()) { //来自卡片页
			if (PasswordHelper.isPasswordStored(this)) {
				// The same toggle over the import list as in onActivityResult; it needs a stored
				// password, so a set-password that was closed unfinished leaves the apps as they
				// were.
				for (int i = 0; i < importAppList.size(); i++) {
					recommendAdapter.toggleLock(importAppList.get(i));
					recommendAdapter.notifyDataSetChanged();
				}
				guideUnlockPending.set(true);
				fromLockerCard.set(false);
			}
			// Called with no package to re-check access: it may open set-password or, once the
			// card flow has ended, request usage-stats access.
			checkAccessForApp("");
		} else { //普通加锁情况
			if (null != pendingPackage && PasswordHelper.isPasswordStored(this)) {
				//分别在不同列表中点击事件
				//保证系统应用一定设置好邮箱地址后才可以锁定
				if (recommendAdapter.items.contains(pendingPackage)) {
					recommendAdapter.toggleLock(pendingPackage);
				} else if (systemAppsAdapter.items.contains(pendingPackage)) {
					// A system app is locked only once an email address is stored; otherwise the
					// email dialog opens and onEmailSetSuc finishes the lock.
					LockerPrefs lockerPrefs = new LockerPrefs(ApplicationEx.getInstance());
					String emailAddr = lockerPrefs.getString(R.string.pref_key_lock_emailaddr);
					if (StringUtils.isEmpty(emailAddr)) {
						SecurityEmailDialog mSecurityEmailDialog = new SecurityEmailDialog(this);
						mSecurityEmailDialog.setCanceledOnTouchOutside(true);
						mSecurityEmailDialog.setData(pendingPackage);
						mSecurityEmailDialog.setListener(this);
						// Clearing these flags lets the dialog's text field take focus and the
						// keyboard, which SOFT_INPUT_STATE_VISIBLE then shows.
						mSecurityEmailDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
						mSecurityEmailDialog
								.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						mSecurityEmailDialog.show();
					} else {
						systemAppsAdapter.toggleLock(pendingPackage);
					}
				} else {
					otherAppsAdapter.toggleLock(pendingPackage);
				}
				// Cleared after every branch, the dialog one included, because the dialog carries
				// its own package through setData.
				pendingPackage = null;
			}
			checkAccessForApp("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.switch_input_panel:
				Log.d("pwd", "switch input panel.");
				// Flips the shared static input type between DIGITS4 and PATTERN, then reopens the
				// view in change mode if a password exists, else in set mode.
				if(PasswordHelper.InputType.DIGITS4 == PasswordHelper.inputType){
					PasswordHelper.inputType = PasswordHelper.InputType.PATTERN;
				} else{
					PasswordHelper.inputType = PasswordHelper.InputType.DIGITS4;
				}
				PasswordHelper.inputSwitched = false;
				if(PasswordHelper.InputType.DIGITS4 == PasswordHelper.inputType){
					findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_shoushi);
				} else{
					findViewById(ImageView.class, R.id.switch_input_panel).setBackgroundResource(R.drawable.switch_jianpan);
				}
				passwordView.showPasswordView(PasswordHelper.isPasswordStored(this) ? PasswordHelper.Mode.CHANGE_PASSWORD: PasswordHelper.Mode.SET_PASSWORD);
				break;
			case R.id.recommendgames:
				toggleListVisibility(recommendListView,findViewById(R.id.iv_recommend_arrow),recommendCollapsed);
				break;
			case R.id.system_apps:
				Log.d("pwd", "system clicked.");
				toggleListVisibility(systemAppListView,findViewById(R.id.iv_sys_arrow),systemAppsCollapsed);
				break;
			case R.id.otherapps:
				Log.d("pwd", "otherapps clicked.");
				toggleListVisibility(otherAppsListView,findViewById(R.id.iv_other_arrow),otherAppsCollapsed);
				break;
			case R.id.btn_locker_guide_confirm:
				//此处稳多种情况，保存不同的业务逻辑
				if(checkAccessForApp("")){//有授权
					// The main_cardview_open_guide_dialog extra marks a guide opened at the card's
					// request.
					if(!getIntent().getBooleanExtra("main_cardview_open_guide_dialog",false)){//如果不是从卡片页引导的加锁
						showPasswordMode(PasswordHelper.Mode.SET_PASSWORD);
					}else{//从卡片页引导入口进入的当前页面
						if(PasswordHelper.isPasswordStored(this)){//如果密码之前就设置过
							for(int i=0;i<importAppList.size();i++){//进行加锁
								recommendAdapter.toggleLock(importAppList.get(i));
								recommendAdapter.notifyDataSetChanged();
							}
							//将标志恢复为false
							fromLockerCard.set(false);
						}else{
							//若密码之前没设置过，弹出密码设置界面，并在设置密码回调事件里进行加锁处理
							showPasswordMode(PasswordHelper.Mode.SET_PASSWORD);
						}
					}
				}else{
					// The guide runs inside the card flow, so checkAccessForApp skipped the
					// request and it is made here; the PermissionRequestEvent follows 500 ms
					// later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//无授权的情况下只去授权就完事
						Statistics.logEvent("应用锁-授权");
						UsageStatsPermissionHelper.requestStatAccessPermission(ChildLockerActivity.this);
						TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
							@Override
							public void run() {
								EventBus.getDefault().post(new PermissionRequestEvent());
							}
						});
					}
				}
				// Dismissing fires the dismiss listener, which clears fromLockerCard. Setting it
				// back 500 ms later to its value from before the dismissal keeps a pending card
				// flow alive for onActivityResult and onPasswordViewHide; a flow whose apps were
				// just locked above stays ended.
				final boolean cardFlowPending = fromLockerCard.get();
				guideDialog.dismiss();
				TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
					@Override
					public void run() {
						fromLockerCard.set(cardFlowPending);
					}
				});
				break;
			case R.id.img_right_titile:
				onMenuClicked(v);
				break;
			default:
				break;
		}
	}

	@Override
	public void onEmailSetSuc(String packageName) {
		// Called by the email dialog with the package it was given, and locks that package in the
		// system list.
		systemAppsAdapter.toggleLock(packageName);
	}

	/**
	 * Shares its items list with the activity's lists until a search filters it; the search
	 * handler reassigns items directly.
	 */
	private class AppListAdapter extends BaseAdapter {
		private List<String> items;
		private ListView listView;
		private int listType;

		public AppListAdapter(Context context, ListView listView, List<String> items,int listType) {
			this.listView = listView;
			this.items = items;
			this.listType=listType;
		}

		private void refreshItemByPackage(String packageName) {
			// Rebinds only the ListView child at the item's index, without a full notify; nothing
			// happens if the package or that child is absent.
			int itemIndex = -1;
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).equals(packageName)) {
					itemIndex = i;
					break;
				}
			}

			if (itemIndex != -1) {
				View view = listView.getChildAt(itemIndex);
				if (view != null) {
					bindItemView(view, itemIndex);
				}
			}
		}

		private void toggleLock(final String packageName) {
			final boolean removed;
			// The in-memory list changes at once, so rows and sorting see the new state before the
			// DAO write finishes.
			if (lockerAppList.contains(packageName)) {
				lockerAppList.remove(packageName);
				removed = true;
			} else {
				lockerAppList.add(packageName);
				removed = false;
				Statistics.logEvent("应用锁-加锁成功");
			}
			refreshItemByPackage(packageName);
			// Persisting runs off the UI thread, and LockerChangedEvent is posted only after the
			// write.
			TaskScheduler.run(new Runnable() {
				@Override
				public void run() {
					if (removed) {
						LockerAppDao.removeLockerApp(packageName);
					} else {
						LockerAppDao.addLockerApp(packageName);
					}
					EventBus.getDefault().post(new LockerChangedEvent());
				}
			});
		}
		private void bindItemView(View convertView,final int position){
			final String packageName = items.get(position);
			((ImageView) ViewCache.get(convertView, R.id.process_icon)).setImageDrawable(PackageUtil.getPackageIcon(packageName));
			String appName = PackageInfoManager.getInstance().getAppNameFromCache(packageName);
			((TextView) ViewCache.get(convertView, R.id.tv_processname)).setText(appName);
			if(lockerAppList.contains(packageName)){
				((ImageView) ViewCache.get(convertView, R.id.addBtn)).setImageResource(R.drawable.app_locked);
			} else{
				((ImageView) ViewCache.get(convertView, R.id.addBtn)).setImageResource(R.drawable.app_unlock);
			}
			if(lastIllegalAccessTimes.containsKey(packageName)){
				String lastAccessInfo = getResources().getString(R.string.illegal_access_last_time_info);
				long last = lastIllegalAccessTimes.get(packageName);
				String lastTime = dateFormat.format(new Date(last));
				((TextView) ViewCache.get(convertView, R.id.tv_illegal_access_count)).setText(String.format(lastAccessInfo, lastTime));
			} else{
				((TextView) ViewCache.get(convertView, R.id.tv_illegal_access_count)).setText(R.string.no_illegal_access_tips);
			}
			// The position tag is how a reused row's click listeners find their current item.
			ViewCache.get(convertView, R.id.addBtn).setTag(position);
		}
		@Override
		public int getCount() {
			// A finishing screen reports no rows, so no row is built during teardown.
			if (isFinishing()) {
				return 0;
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Listeners are attached only when a row is first inflated; they read the position
			// from the tag because the row is later rebound to other items.
			if (null == convertView) {
				convertView = getLayoutInflater().inflate(R.layout.app_locker_list_item, parent, false);
				FontHelper.setFontTypeForIds(convertView, new int[]{R.id.tv_processname});
				ViewCache.get(convertView, R.id.addBtn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String packageName = items.get((Integer) v.getTag());
						// The lock-attempt statistic is logged only for apps not yet locked.
						if (!lockerAppList.contains(packageName)) {
							Statistics.logEvent("应用锁-加锁");
						}
						if (checkAccessForApp(packageName)) {
							String emailAddress = new LockerPrefs(ApplicationEx.getInstance())
									.getString(R.string.pref_key_lock_emailaddr);
							//邮箱地址必须是预先设置好的
							if (2 == listType && StringUtils.isEmpty(emailAddress)) {
								SecurityEmailDialog mSecurityEmailDialog = new SecurityEmailDialog(ChildLockerActivity.this);
								mSecurityEmailDialog.setCanceledOnTouchOutside(true);
								mSecurityEmailDialog.setData(packageName);
								mSecurityEmailDialog.setListener(ChildLockerActivity.this);
								mSecurityEmailDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
										| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
								mSecurityEmailDialog
										.getWindow()
										.setSoftInputMode(
												WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
								mSecurityEmailDialog.show();
							} else {
								toggleLock(packageName);
							}
						} else {
							// Below Lollipop, checkAccessForApp already parked the package and
							// opened set-password; from Lollipop on, the package is parked here
							// for onActivityResult.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								pendingPackage = packageName;
								TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
									@Override
									public void run() {
										EventBus.getDefault().post(new PermissionRequestEvent());
									}
								});
							}
						}
					}
				});
				ViewCache.get(convertView, R.id.layout_root).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = (Integer) ViewCache.get(v, R.id.addBtn).getTag();
						String packageName = items.get(pos);
						if (lastIllegalAccessTimes.containsKey(packageName)) {
						}
					}
				});
			}
			bindItemView(convertView,position);
			return convertView;
		}
	}
	/**
	 * Sorts locked apps before unlocked ones, then by cached app name with String.compareTo, which
	 * is case-sensitive, so "Zoom" sorts before "app".
	 */
	public class LockedFirstComparator implements Comparator<String> {

		@Override
		public int compare(String s1, String s2) {
			int returnVal ;
			boolean lock1=lockerAppList.contains(s1);
			boolean lock2=lockerAppList.contains(s2);
			if(lock1 != lock2){ //有锁的排在前面
				// For example, s1 locked and s2 not gives -1, which places s1 first.
				returnVal=lock1?-1:1;
			}else{ //加锁状态相同时按应用名排序
				String appName1=PackageInfoManager.getInstance().getAppNameFromCache(s1);
				String appName2=PackageInfoManager.getInstance().getAppNameFromCache(s2);
				// If either name is null the pair compares equal, and since Collections.sort is
				// stable the pair keeps its order.
				if (null != s1 && null != s2 && null != appName1 && null != appName2) {
					returnVal = appName1.compareTo(appName2);

				} else {
					returnVal=0;
				}
			}
			return returnVal;
		}
	}
}
