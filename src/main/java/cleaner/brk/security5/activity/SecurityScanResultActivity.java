/*
 * Shows the problems found by a security scan in two collapsible lists, lets the user pick which
 * ones to fix, and walks through uninstalling the picked apps one at a time. onCreate fills
 * virusProblems and malwareProblems from the launching intent and builds one ProblemAdapter over
 * each. refreshUi then redraws the headers, lists and fix button from those lists. Each problem's
 * handled flag doubles as its selection state: header tri-state checkboxes and row checkboxes both
 * write it, and getSelectedProblems reads it. fixIndex drives a fix chain across onResume calls,
 * while PackageRemovedEvent drops uninstalled apps and, once problemCount reaches zero, moves on
 * to SecurityResultAdActivity.
 */
package cleaner.brk.security5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.model.repo.SecurityProblemDao;
import cleaner.brk.security5.model.events.PackageRemovedEvent;
import cleaner.brk.security5.model.pojo.ScanActionResult;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.view.TriCheckBox;
import cleaner.brk.security5.view.ViewCache;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanResultActivity extends BaseActivity implements OnClickListener, TriCheckBox.StatusChangeListener
{
	/**
	 * Both lists are shared by reference with their ProblemAdapter, so adding or removing here
	 * changes what the list views show after the next notifyDataSetChanged.
	 */
	private List<SecurityProblemInfo> virusProblems   = new ArrayList<>();
	private List<SecurityProblemInfo> malwareProblems = new ArrayList<>();

	private LinearLayout virusHeader;
	private LinearLayout malwareHeader;

	private ListView virusListView;
	private ListView malwareListView;

	private TextView         oneTapFixButton;
	private ProblemAdapter   virusAdapter;
	private ProblemAdapter   malwareAdapter;
	/**
	 * Total problems read from the intent, lowered by one per removed package and checked against
	 * zero to decide when to leave for the result ad page.
	 */
	private int              problemCount;
	/**
	 * Expansion flags toggled by header clicks; a collapsed section keeps its list hidden even
	 * when it has items.
	 */
	private boolean          virusExpanded   = true;
	private boolean          malwareExpanded = true;
	/**
	 * Snapshot of the selection taken when a fix chain starts, so selection changes made during
	 * the chain do not alter it.
	 */
	private List<SecurityProblemInfo> pendingFixList  = new ArrayList<>();
	/**
	 * Index in pendingFixList of the problem last sent to uninstall, or -1 when no chain is
	 * running.
	 */
	private int                 fixIndex         = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_scan_result);
		// Must run before initViews, which builds the adapters over these lists and
		// sets the malware header state from virusProblems.size().
		loadIntentData();
		initViews();
		bindListeners();
		refreshUi();

		// Registration lets onEventMainThread receive package removals; onDestroy unregisters to
		// match.
		EventBus.getDefault().register(this);
		HotDotHelper.resetHotDotInfo(16);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Any value other than -1 means the user is returning from an uninstall screen mid-chain,
		// so the next pending problem is launched.
		if (fixIndex != -1)
		{
			fixNextProblem();
		}
	}

	@Override
	protected void logActivity()
	{
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onBackPressed()
	{
		// Back leaves with isScanFinished false, which lets finishPage open the back destination.
		finishPage(false);
	}

	private void initViews()
	{
		virusHeader = findViewById(LinearLayout.class, R.id.layout_virus_header);
		malwareHeader = findViewById(LinearLayout.class, R.id.layout_malware_header);
		virusListView = findViewById(ListView.class, R.id.lv_virus);
		malwareListView = findViewById(ListView.class, R.id.lv_malware);
		oneTapFixButton = findViewById(TextView.class, R.id.tv_one_tap_fix);

		((TextView) malwareHeader.findViewById(R.id.tv_title)).setText(R.string.malware);
		((TriCheckBox) malwareHeader.findViewById(R.id.cb_selector)).setCheckStatus(virusProblems.size() > 0 ? 3 : 1);
		((TriCheckBox) virusHeader.findViewById(R.id.cb_selector)).setCheckStatus(calcHeaderStatus(true));

		// The headers got their first statuses just above: malware shows 3 (none selected) when
		// virus problems exist and 1 (all selected) otherwise, matching
		// markMalwareSelectedIfNoVirus, while the virus header uses calcHeaderStatus.
		virusAdapter = new ProblemAdapter(virusProblems);
		malwareAdapter = new ProblemAdapter(malwareProblems);
		virusListView.setAdapter(virusAdapter);
		malwareListView.setAdapter(malwareAdapter);

		// ui
		findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
		setPageTitle(R.string.result_page_security);

		//font
		FontHelper.setFontType(((TextView) virusHeader.findViewById(R.id.tv_title)));
		FontHelper.setFontType(((TextView) malwareHeader.findViewById(R.id.tv_title)));
	}

	private void bindListeners()
	{
		virusHeader.setOnClickListener(this);
		malwareHeader.setOnClickListener(this);
		oneTapFixButton.setOnClickListener(this);
		((TriCheckBox) virusHeader.findViewById(R.id.cb_selector)).setListener(this);
		((TriCheckBox) malwareHeader.findViewById(R.id.cb_selector)).setListener(this);
	}

	private void loadIntentData()
	{
		readScanResults();
		readUnhandledProblems();
		// Runs after both readers so it sees the final virus list; with no virus problems every
		// malware problem starts selected.
		markMalwareSelectedIfNoVirus();
	}

	@SuppressWarnings("unchecked")
	private void readScanResults()
	{
		// Only virus and malicious-app actions carry problem lists; the network and root checks
		// are skipped, and any other action type is logged as an error.
		List<ScanActionResult> scanResults = (List<ScanActionResult>) getIntent().getSerializableExtra("scan_result");
		if (scanResults != null)
		{
			for (ScanActionResult scanResult : scanResults)
			{
				switch (scanResult.actionType)
				{
					case ACTION_VIRUS:
					case ACTION_SPITE_APP:// 恶意软件
						if (scanResult.payload != null)
						{
							for (SecurityProblemInfo problem : (List<SecurityProblemInfo>) scanResult.payload)
							{
								// In these results subType 5 goes to the malware list unselected
								// and every other subType goes to the virus list preselected; for
								// example subTypes 0, 5, 0 give two selected virus rows, one
								// unselected malware row and problemCount 3.
								if (5 == problem.subType)
								{
									malwareProblems.add(problem);
									problem.handled = false;
								}
								else
								{
									virusProblems.add(problem);
									problem.handled = true;
								}
								problemCount++;
							}
						}
						break;
					case ACTION_WIFI_ENCRYPT:
					case ACTION_SSL_SAFE:
					case ACTION_ARP_SAFE:
					case ACTION_DNS_SAFE:
					case ACTION_ROOT_SAFE:
						break;
					default:
						Logger.error(new Exception("unhandled Action Result" + scanResult.actionType));
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void readUnhandledProblems()
	{
		// Here subType 0 goes to the virus list and is selected, and any other subType goes to the
		// malware list with its handled flag left as received.
		List<SecurityProblemInfo> unHandleProblems = (List<SecurityProblemInfo>) getIntent().getSerializableExtra("unHandle_problem");
		if (unHandleProblems != null)
		{
			for (SecurityProblemInfo info : unHandleProblems)
			{
				if (info.subType == 0)
				{
					info.handled = true;
					virusProblems.add(info);
				}
				else
				{
					malwareProblems.add(info);
				}
			}
			// Counted once for the whole list; an absent extra adds nothing.
			problemCount += unHandleProblems.size();
		}
	}

	private void markMalwareSelectedIfNoVirus()
	{
		if (virusProblems.size() == 0)
		{
			for (SecurityProblemInfo problem : malwareProblems)
				problem.handled = true;
		}
	}

	private List<SecurityProblemInfo> getSelectedProblems()
	{
		// Virus problems come before malware problems, which sets the order in which a fix chain
		// visits them.
		List<SecurityProblemInfo>  selectedProblems = new ArrayList<>();
		List<SecurityProblemInfo> mergedProblems   = new ArrayList<>();
		mergedProblems.addAll(virusProblems);
		mergedProblems.addAll(malwareProblems);

		for (SecurityProblemInfo problem : mergedProblems)
		{
			if (problem.handled)
			{
				selectedProblems.add(problem);
			}
		}
		return selectedProblems;
	}

	private void startOneTapFix()
	{
		pendingFixList = getSelectedProblems();
		// Disabled first so a second tap cannot start another chain over the same fixIndex while
		// uninstall screens are showing.
		oneTapFixButton.setEnabled(false);
		fixNextProblem();
	}

	// Handles one pending problem per call; onResume continues with the next one.
	private void fixNextProblem()
	{
		fixIndex++;
		// Example with two pending problems: -1 becomes 0 and the first uninstall opens, the next
		// resume makes 1 and opens the second, and the one after makes 2, past the last index, so
		// the chain ends; an empty snapshot ends at once.
		if (fixIndex > pendingFixList.size() - 1)
		{
			fixIndex = -1;
			pendingFixList.clear();
			// problemCount drops only through PackageRemovedEvent, so zero means every app was
			// removed; otherwise the button comes back only while something is still selected.
			if (problemCount == 0)
			{
				openResultAd();
			}
			else if (getSelectedProblems().size() > 0)
			{
				oneTapFixButton.setEnabled(true);
			}
		}
		else
		{
			SecurityProblemInfo problem = pendingFixList.get(fixIndex);
			// Both known subTypes go to PackageUtil.showUninstallActivity; other subTypes launch
			// nothing, and the chain then waits for the next onResume.
			switch (problem.subType)
			{
				case 0:
					PackageUtil.showUninstallActivity(problem.packageName);
					break;
				case 5:
					PackageUtil.showUninstallActivity(problem.packageName);
					break;
				default:
					break;
			}
		}
	}

	private void refreshUi()
	{
		findViewById(TextView.class, R.id.tv_problem_desc).setText(String.format(ResourceUtils.getString(R.string.scan_result_danger_desc_content), problemCount));
		// Sections with no items are hidden together with their headers; the expansion branches
		// below can also hide a non-empty list.
		malwareListView.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
		virusListView.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);
		malwareHeader.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
		virusHeader.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);

		if (virusExpanded)
		{
			virusAdapter.notifyDataSetChanged();
			// The arrow is rotated -180 degrees when expanded and 0 when collapsed.
			virusHeader.findViewById(R.id.iv_expand_status).setRotation(-180);
		}
		else
		{
			virusListView.setVisibility(View.GONE);
			virusHeader.findViewById(R.id.iv_expand_status).setRotation(0);
		}

		if (malwareExpanded)
		{
			malwareAdapter.notifyDataSetChanged();
			malwareHeader.findViewById(R.id.iv_expand_status).setRotation(-180);
		}
		else
		{
			malwareListView.setVisibility(View.GONE);
			malwareHeader.findViewById(R.id.iv_expand_status).setRotation(0);
		}

		int selectCount = getSelectedProblems().size();
		// Stays off while a fix chain runs; fixNextProblem turns it on at the chain's end.
		oneTapFixButton.setEnabled(fixIndex == -1 && selectCount > 0);
		// For example two selected problems give the button text followed by (2); with none the
		// count is left off.
		oneTapFixButton.setText(ResourceUtils.getString(R.string.one_tap_solve) + (selectCount > 0 ? " (" + selectCount + ")" : ""));
	}

	private void openResultAd()
	{
		Intent intent = IntentUtils.createActivityStartIntent(this, SecurityResultAdActivity.class);
		intent.putExtra("back_to_main", shouldBackToMain());
		startActivity(intent);
		// Finishing with isScanFinished true skips the back-destination jump in finishPage.
		finishPage(true);
	}

	private void finishPage(boolean isScanFinished)
	{
		// Every problem still listed, selected or not, is handed to
		// SecurityProblemDao.addProblemInfo before the page closes; removed ones were already
		// passed to removeProblemInfo.
		for (SecurityProblemInfo info : virusProblems)
			SecurityProblemDao.addProblemInfo(info, true);
		for (SecurityProblemInfo info : malwareProblems)
			SecurityProblemDao.addProblemInfo(info, true);
		// The back destination opens only when leaving without finishing, MainActivity is not
		// active, and shouldBackToMain allows it.
		if (!isScanFinished && !MainActivity.isActive && shouldBackToMain())
		{
			startActivity(HotDotHelper.getBackDestIntent(this));
		}
		finish();
	}

	public void onEventMainThread(PackageRemovedEvent event)
	{
		// The removed package name is matched against the problems' package names to drop the
		// matching problem from whichever list holds it.
		boolean removed = false;
		SecurityProblemInfo info = null;
		for (SecurityProblemInfo problem : virusProblems)
		{
			if (event.packageName.equals(problem.packageName))
			{
				removed = true;
				// The break right after remove ends the loop before the iterator moves on over the
				// changed list, which would otherwise throw ConcurrentModificationException.
				virusProblems.remove(problem);
				info = problem;
				break;
			}
		}

		for (SecurityProblemInfo problem : malwareProblems)
		{
			if (event.packageName.equals(problem.packageName))
			{
				removed = true;
				malwareProblems.remove(problem);
				info = problem;
				break;
			}
		}
		// Events for packages found in neither list change nothing.
		if (removed)
		{
			--problemCount;
			refreshUi();
			SecurityProblemDao.removeProblemInfo(info, false);

			if (problemCount <= 0)
			{
				openResultAd();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.layout_virus_header:
				virusExpanded = !virusExpanded;
				refreshUi();
				break;
			case R.id.layout_malware_header:
				malwareExpanded = !malwareExpanded;
				refreshUi();
				break;
			case R.id.tv_one_tap_fix:
				startOneTapFix();
				break;
			default:
				break;
		}
	}

	@Override
	public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus)
	{
		// Any status but 3, the value calcHeaderStatus uses for none selected, selects every
		// problem in that section; a change to 1 marks all, a change to 3 clears all.
		boolean  selected           = 3 != newStatus;
		// The two header checkboxes are told apart by identity against the virus header's
		// selector; any other box is treated as the malware header.
		if (virusHeader.findViewById(R.id.cb_selector) == checkBox)
		{
			for (SecurityProblemInfo info : virusProblems)
			{
				info.handled = selected;
			}
		}
		else
		{
			for (SecurityProblemInfo info : malwareProblems)
			{
				info.handled = selected;
			}
			// Only the malware branch notifies its adapter here; refreshUi below notifies each
			// adapter whose section is expanded.
			malwareAdapter.notifyDataSetChanged();
		}

		refreshUi();
	}

	private void onProblemChecked(SecurityProblemInfo problem)
	{
		// The section is picked by subType 0 for virus and any other subType for malware, and its
		// header is reset from the recounted selection.
		boolean      isVirus       = problem.subType == 0;
		int          headerStatus  = calcHeaderStatus(isVirus);
		TriCheckBox headerCheckBox = (TriCheckBox) (isVirus ? virusHeader : malwareHeader).findViewById(R.id.cb_selector);
		headerCheckBox.setCheckStatus(headerStatus);
		refreshUi();
	}

	private int calcHeaderStatus(boolean isVirus)
	{
		List<SecurityProblemInfo> problems      = isVirus ? virusProblems : malwareProblems;
		int    selectedCount = 0;
		for (SecurityProblemInfo info : problems)
			if (info.handled)
				selectedCount++;

		// Example: of 3 problems, 0 selected gives 3, 3 selected gives 1 and 1 selected gives 2;
		// an empty list gives 3 because the zero check runs first.
		if (selectedCount == 0)
			return 3;
		if (selectedCount == problems.size())
			return 1;
		else
			return 2;
	}

	/**
	 * Adapter over a list owned by the activity, with one row layout per subType; each row's
	 * checkbox tag holds its position so the click listeners can find their problem.
	 */
	private class ProblemAdapter extends BaseAdapter
	{
		private List<SecurityProblemInfo> problems;

		public ProblemAdapter(List<SecurityProblemInfo> problems)
		{
			this.problems = problems;
		}

		@Override
		public int getCount()
		{
			return problems.size();
		}

		@Override
		public Object getItem(int i)
		{
			return problems.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled view is reused as is, and only a new view is inflated for the row's
			// subType, so the listener attached at creation serves every position the view is
			// later bound to.
			if (convertView == null)
			{
				convertView = createItemView(position);
			}
			bindItemView(convertView, position);
			return convertView;
		}

		private View createItemView(int position)
		{
			View                 convertView = null;
			final SecurityProblemInfo info        = (SecurityProblemInfo) getItem(position);

			switch (info.subType)
			{
				case 0:
					convertView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_virus_item, null);
					// The CheckBox has already toggled when onClick runs, so its checked state is
					// copied into handled.
					convertView.findViewById(R.id.cb_selector).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							SecurityProblemInfo problem = (SecurityProblemInfo) getItem((Integer) v.getTag());
							problem.handled = ((CheckBox) v).isChecked();
							onProblemChecked(problem);
						}
					});
					FontHelper.setFontType(((TextView) convertView.findViewById(R.id.tv_app_name)));
					break;
				case 5:
					convertView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(R.layout.layout_security_malware_item, null);
					// This row flips handled directly instead of reading the checkbox.
					convertView.findViewById(R.id.cb_selector).setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							SecurityProblemInfo problem = (SecurityProblemInfo) getItem((Integer) view.getTag());
							problem.handled = !problem.handled;
							onProblemChecked(problem);
						}
					});
					FontHelper.setFontType(((TextView) convertView.findViewById(R.id.tv_app_name)));
					break;
				default:
					convertView = null;
					break;
			}
			return convertView;
		}

		private void bindItemView(View convertView, int position)
		{
			SecurityProblemInfo info = (SecurityProblemInfo) getItem(position);

			switch (info.subType)
			{
				case 0:
					((ImageView) ViewCache.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtil.getPackageIcon(info.packageName));
					((TextView) ViewCache.get(convertView, R.id.tv_app_name)).setText(PackageUtil.getNameByPackage(info.packageName));
					((TextView) ViewCache.get(convertView, R.id.tv_virus_name)).setText(info.virusName);
					((CheckBox) ViewCache.get(convertView, R.id.cb_selector)).setChecked(info.handled);
					break;
				case 5:
					((ImageView) ViewCache.get(convertView, R.id.iv_app_icon)).setImageDrawable(PackageUtil.getPackageIcon(info.packageName));
					((TextView) ViewCache.get(convertView, R.id.tv_app_name)).setText(PackageUtil.getNameByPackage(info.packageName));
					((CheckBox) ViewCache.get(convertView, R.id.cb_selector)).setChecked(info.handled);
					break;
				default:
					Logger.error(new Exception("UnHandle Security Problem type when updateView"));
					break;
			}
			// Set on every bind so a recycled row's listener looks up the problem now at this
			// position, not the one the view was created for.
			ViewCache.get(convertView, R.id.cb_selector).setTag(position);
		}
	}
}
