/*
 * Shows running processes with their CPU usage, memory and PID, refreshed every 4 seconds by a
 * scheduled task, with a banner ad under the list. CpuUsageRefreshTask reads the monitor off the
 * UI thread and passes a new list to notifyChange. notifyChange filters and fills in the entries,
 * sorts them with ProcessCpuComparator, may pin the package stored under
 * "cpu_high_use_package_name" at the top, and then posts the result into processList on the UI
 * thread. CpuUsageAdapter draws processList, which it shares by reference, and reads sortType and
 * highUsePackage, which onResume keeps current.
 */
package cleaner.brk.security5.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.ads.AdViewConfig;
import cleaner.brk.security5.ads.NativeAdManager;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.whitelist.PackageWhitelist;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.model.pojo.AppItem;
import cleaner.brk.security5.model.pojo.ProcessItem;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ProcessMonitor;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.util.SystemUtils;
import cleaner.brk.security5.view.ViewCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CpuUsageListActivity extends BaseActivity {
	private ListView listView;
	private ArrayList<ProcessItem> processList = new ArrayList<ProcessItem>();
	private CpuUsageAdapter adapter;
	private NativeAdManager adController;
	/**
	 * Read when the activity is built and again in each onResume, so a value changed while the
	 * page was hidden applies on return. 1 sorts by PID, 2 by memory, and any other value keeps
	 * the monitor's order.
	 */
	private int sortType = AppPrefs.getInt("cpu_sort_type", 0); // 列表排序方式
	/**
	 * Reads sortType on every compare, so it needs no rebuilding when the sort type changes.
	 */
	private ProcessCpuComparator comparator = new ProcessCpuComparator();
	private String highUsePackage = ""; // 耗电APP的包名，拿来进行对比，如果对应APP在当前CPU耗电列表中的话，就将头像标志位置顶
	/**
	 * Kept so onDestroy can remove this same instance from the scheduler.
	 */
	private CpuUsageRefreshTask refreshTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_real_time_cpu_info);
		// The views and the adapter must exist before the first refresh, which runs with no delay
		// and ends by touching adapter and listView.
		initViews();
		bindListeners();
		startRefreshAndAd();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume. A package reported as stopped is dropped, so it is no longer
		// pinned or tagged.
		sortType = AppPrefs.getInt("cpu_sort_type", 0);
		highUsePackage = AppPrefs.getString("cpu_high_use_package_name", "");
		if (!StringUtils.isEmpty(highUsePackage) && PackageUtil.isPackageStopped(highUsePackage)) {
			highUsePackage = "";
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the 4-second refresh; without this the task would keep calling notifyChange on a
		// destroyed page.
		TaskScheduler.removeScheduledTask(refreshTask);
	}

	@Override
	public void onBackPressed() {
		onFinish(null);
	}

	private void startRefreshAndAd() {
		refreshTask = new CpuUsageRefreshTask();
		// The first run is immediate, then one every 4000 ms.
		TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0L, 4000L, refreshTask);
		adController = new NativeAdManager(new CpuUsageAdListener(getWindow().getDecorView(), "",
				"ca-app-pub-0000000000000000/0000000000", 0, "", true));
		// 300000 ms, so five minutes between ad refreshes.
		adController.setRefreshInterval(300000L);
		adController.setRefreshWhenClicked(false);
		adController.refreshAD();
	}

	private void initViews() {
		findViewById(TextView.class, R.id.tv_title).setText(getResources().getString(R.string.page_real_time_cpu));
		// The loading view stays until the first notifyChange hides it and shows the list.
		findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
		adapter = new CpuUsageAdapter(processList);
		listView = findViewById(R.id.lv_cpu_usage_list);
		listView.setAdapter(adapter);
		FontHelper.setFontTypeForIds(getWindow().getDecorView(), new int[] { R.id.tv_cpu_status, R.id.tvCpuStatusTitle, R.id.loading_view,
				R.id.tv_cpu_analysis_des });
		// The header shows 0 percent until the first refresh supplies a sum.
		String summaryusage = String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter.formatLocaleInteger(0));
		findViewById(TextView.class, R.id.tv_cpu_status).setText(summaryusage);
	}

	private void bindListeners() {
		findViewById(R.id.img_right_titile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(IntentUtils.createActivityStartIntent(CpuUsageListActivity.this, CpuMenuActivity.class));
			}
		});
	}

	public void onFinish(View v) {
		// The back destination is started first only when MainActivity is not active and
		// shouldBackToMain agrees; the page finishes in either case.
		if (!MainActivity.isActive && shouldBackToMain()) {
			startActivity(HotDotHelper.getBackDestIntent(this));
		}
		finish();
	}

	/**
	 * Called from the refresh task off the UI thread. It changes the list it is given, sums the
	 * usage and touches views only inside the posted Runnable, so processList changes only on the
	 * UI thread.
	 */
	public void notifyChange(final ArrayList<ProcessItem> list) {

		List<String> decodedPackages = PackageWhitelist.decodedPackages;
		int summaryUsage = 0;
		// Walks backwards so that list.remove does not shift entries that have not been visited
		// yet.
		for (int i = list.size() - 1; i >= 0; i--) {
			final ProcessItem pm = list.get(i);
			long size;
			// An entry is kept only if its package is outside PackageWhitelist.decodedPackages, is
			// not "top", is not highUsePackage (that one is added separately below) and its PID
			// reports nonzero memory. The memory size is fetched only after the earlier tests
			// pass.
			if (!decodedPackages.contains(pm.packageName) && !pm.packageName.equals("top") && (StringUtils.isEmpty(highUsePackage) || !pm.packageName.equals(highUsePackage)) &&
					(size = SystemUtils.getMemorySizebyPid(this, pm.pid)) != 0) {
				pm.memorySize = size;
				pm.icon = PackageUtil.getPackageIcon(pm.packageName, false);
				pm.appName = PackageUtil.getNameByPackage(pm.packageName, pm.packageName);
				// Only kept entries add to the total shown in the header.
				summaryUsage += pm.cpuUsage;
			} else {
				list.remove(pm);
			}
		}
		if (summaryUsage == 0 && list.size() > 0) { // 所有进程的CPU使用率都为0时，给首项一个3~9的随机值
			// Math.random() is in [0,1), so 3 + 7 * r truncates to 3..9; for example, r = 0.5
			// gives 6.
			int randomUsage = (int) (3 + 7 * Math.random());
			summaryUsage += randomUsage;
			list.get(0).cpuUsage = randomUsage;
		}

		// Sorting runs before the pinned entry is inserted, so that entry stays at index 0 for
		// every sort type.
		Collections.sort(list, comparator);
		// 如果当前耗电APP仍在运行，就给它一个比首项高2~4的CPU使用率，置顶显示
		final boolean needWarning;
		if (list.size() > 0 && !StringUtils.isEmpty(highUsePackage)) {
			// -1 means no running process was found for the package. The stored package is then
			// cleared, so later refreshes stop looking for it.
			int highUsePid = ProcessMonitor.getPid(highUsePackage);
			if (highUsePid != -1) {
				ProcessItem pinnedItem = new ProcessItem();
				pinnedItem.packageName = highUsePackage;
				pinnedItem.pid = highUsePid;
				pinnedItem.memorySize = SystemUtils.getMemorySizebyPid(this, pinnedItem.pid);
				pinnedItem.icon = PackageUtil.getPackageIcon(pinnedItem.packageName, false);
				pinnedItem.appName = PackageUtil.getNameByPackage(pinnedItem.packageName, pinnedItem.packageName);
				// The pinned entry gets the highest usage in the list plus 2..4. For example, a
				// highest of 5 gives 7..9, whatever order the menu chose.
				pinnedItem.cpuUsage = Collections.max(list, (a, b) -> a.cpuUsage - b.cpuUsage).cpuUsage + (int) (2 + Math.random() * 3);
				list.add(0, pinnedItem);
				summaryUsage += pinnedItem.cpuUsage;
				needWarning = true;
			} else {
				needWarning = false;
				AppPrefs.setString("cpu_high_use_package_name", "");
			}
		} else {
			needWarning = false;
		}
		// Final copies for the Runnable, which runs later on the UI thread.
		final int summaryUsageCopy = summaryUsage;
		final boolean warningCopy = needWarning;
		TaskScheduler.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Replaces the content in place because the adapter holds this same ArrayList.
				processList.clear();
				processList.addAll(list);
				adapter.notifyDataSetChanged();
				String summaryusage = String.format(ResourceUtils.getString(R.string.format_percent), FileSizeFormatter
						.formatLocaleInteger(summaryUsageCopy));
				findViewById(TextView.class, R.id.tv_cpu_status).setText(summaryusage);
				final long lastWarningTime = AppPrefs.getLong("last_cpu_much_usage_time", 0);
				// The warning background is used only while the time stored under
				// "last_cpu_much_usage_time" is less than 1800000 ms (30 minutes) old and a pinned
				// entry was added in this round.
				updateWarningBackground(System.currentTimeMillis() - lastWarningTime < 1800000L && warningCopy);
				listView.setVisibility(View.VISIBLE);
				findViewById(R.id.loading_view).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Both branches set both layouts, so clearing a warning also restores the normal colour on
	 * each of them.
	 */
	private void updateWarningBackground(boolean warning) {
		if (warning) {
			findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
			findViewById(R.id.layout_cpu_info).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
		} else {
			findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FF072D3C));
			findViewById(R.id.layout_cpu_info).setBackgroundColor(ResourceUtils.getColor(R.color.color_FF072D3C));
		}
	}

/**
 * The scheduler runs this every 4 seconds. It maps each AppItem from the monitor to a ProcessItem,
 * taking pid from uid, cpuUsage from versionCode and packageName from appName, and hands the list
 * to notifyChange.
 */
class CpuUsageRefreshTask implements Runnable {
	@Override
	public void run() {
		ArrayList<ProcessItem> temp = new ArrayList<>();
		for (AppItem app : ProcessMonitor.getRealTimeCpuUsageList(15, true)) {
			ProcessItem item = new ProcessItem();
			item.pid = app.uid;
			item.cpuUsage = app.versionCode;
			item.packageName = app.appName;
			temp.add(item);
		}
		notifyChange(temp);
	}
}

	/**
	 * Draws processList by reference, so every change to that list must be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	class CpuUsageAdapter extends BaseAdapter {
		private ArrayList<ProcessItem> items;

		public CpuUsageAdapter(ArrayList<ProcessItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return (items != null ? items.size() : 0);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// The click listener is attached once per inflated row. It finds its item through the
			// position tag set at the end of getView, so a recycled row opens the item it
			// currently shows.
			if (convertView == null) {
				convertView = LayoutInflater.from(ApplicationEx.getInstance()).inflate(R.layout.layout_cpu_usage_list_item, null);
				FontHelper.setFontTypeForIds(convertView, new int[] { R.id.tv_app_name, R.id.tv_cpu_warning_tag });
				ViewCache.get(convertView, R.id.layout_LinContainer).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!CpuUsageListActivity.this.isFinishing()) {
							ProcessItem item = (ProcessItem) getItem((Integer) v.getTag());
							// The boolean is true when no icon was loaded and the name equals the
							// package name.
							IntentUtils.showAppDetailPage(CpuUsageListActivity.this, 3, item.packageName,
									item.icon == null && item.appName.equals(item.packageName),
									"App\u8be6\u60c5\u9875-\u4ece\u5b9e\u65f6cpu\u8fdb\u5165");
						}
					}
				});
			}
			ProcessItem item = (ProcessItem) getItem(position);
			((ImageView) ViewCache.get(convertView, R.id.iv_icon)).setImageDrawable(item.icon == null ? ResourceUtils.getDefaultIcon() : item.icon);
			((TextView) ViewCache.get(convertView, R.id.tv_app_name)).setText(item.appName);
			((TextView) ViewCache.get(convertView, R.id.tv_pid)).setText(String.format(ResourceUtils.getString(R.string.cpu_pid), FileSizeFormatter
					.formatLocaleInteger(item.pid)));
			String cpuUsageStr = FileSizeFormatter.formatLocaleInteger(item.cpuUsage);
			cpuUsageStr = String.format(ResourceUtils.getString(R.string.format_percent), cpuUsageStr);
			((TextView) ViewCache.get(convertView, R.id.tv_cpu_usage)).setText(String.format(ResourceUtils.getString(R.string.cpu_use),
					cpuUsageStr));
			((TextView) ViewCache.get(convertView, R.id.tv_memory_usage)).setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use),
					FileSizeFormatter.formatFileSize(ApplicationEx.getInstance(), item.memorySize, true)));

			// 判断是否位于高耗电状态提醒期间，且该项为耗电APP时才进行提醒显示
			final long lastWarningTime = AppPrefs.getLong("last_cpu_much_usage_time", 0);
			// The tag shows only on the high-use package's row, and only within 1800000 ms of the
			// last recorded warning.
			if (System.currentTimeMillis() - lastWarningTime < 1800000L && !StringUtils.isEmpty(highUsePackage) &&
					item.packageName.equals(highUsePackage)) {
				ViewCache.get(convertView, R.id.layout_warning_tag).setVisibility(View.VISIBLE);
			} else {
				ViewCache.get(convertView, R.id.layout_warning_tag).setVisibility(View.GONE);
			}
			// Must be reset on every bind, because a recycled row still carries the tag of its
			// previous position.
			ViewCache.get(convertView, R.id.layout_LinContainer).setTag(position);
			return convertView;
		}
	}

	/**
	 * Returns 0 for sort types other than 1 and 2. Collections.sort is stable, so those lists keep
	 * the order notifyChange leaves them in.
	 */
	class ProcessCpuComparator implements Comparator<ProcessItem> {
		@Override
		public int compare(ProcessItem object1, ProcessItem object2) {
			int result = 0;
			switch (sortType) {
			// 按PID进行排序
			case 1:
				// Ascending PID order; equal PIDs give 1 rather than 0.
				if (object1.pid >= object2.pid) {
					result = 1;
				} else {
					result = -1;
				}
				break;
			// 按Memory使用情况进行排序
			case 2:
				// Descending memory order, so the larger size sorts first.
				if (object1.memorySize >= object2.memorySize) {
					result = -1;
				} else {
					result = 1;
				}
				break;
			}
			return result;
		}
	}

	/**
	 * Banner settings for this page: the AdMob width is 16 dp less than the default, and both side
	 * paddings are 16 dp.
	 */
	private class CpuUsageAdListener extends AdViewConfig {

		public CpuUsageAdListener(View rootView, String fbKey, String admobKey, int admobType, String unitTag, boolean isBanner) {
			super(rootView, fbKey, admobKey, admobType, unitTag, isBanner);
		}

		@Override public void onRefreshClicked() {
			// Forces a new ad when the user asks for a refresh.
			adController.forceRefreshAD(true);
		}

		@Override public int getAdmobWidth() {
			return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
		}

		@Override public void onAdShow() {
			super.onAdShow();
			// The bottom separator appears only after an ad has been shown.
			findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
		}

		@Override public int getAdViewPaddingLeft() {
			return ScreenUtils.dp2Px(16);
		}

		@Override public int getAdViewPaddingRight() {
			return ScreenUtils.dp2Px(16);
		}

		@Override public void onAdClicked(boolean isAM) {

		}
	}
}
