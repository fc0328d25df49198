/*
 * Runs the junk scan and clean screen: it either restarts a scan through JunkScanManager or
 * rebuilds the lists from that manager's cache, shows five sections (cache, APK, residual, ad and
 * memory) with tri-state selection, then cleans the chosen items one after another through
 * JunkCleanManager. Scan callbacks fill each section's SectionData and header view, and each
 * callback checks the manager's current scan version before acting. The shared flags isScanning,
 * isStopped, wasStopped and cleanStarted decide what the action button does and whether leaving is
 * allowed. Cleaning is a chain: cleanNextItem starts the head of junkItems, and onJunkCleanItemEnd
 * removes it and calls cleanNextItem again until the queue is empty. The result page then opens
 * and tryExit saves whatever was not cleaned back into the scan cache.
 */
package cleaner.brk.security5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.manager.JunkPreScanManager;
import cleaner.brk.security5.model.events.FeatureFinishedEvent;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.PackageUtil;
import cleaner.brk.security5.util.Statistics;
import cleaner.brk.security5.view.FeatureFillView;
import cleaner.brk.security5.view.TriCheckBox;
import cleaner.brk.security5.view.ViewCache;

import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanListener;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;
import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as its own click handler, clean listener and scan listener, so every asynchronous result
 * arrives in the callbacks near the end of the class and works on the same fields.
 */
public class JunkCleanActivity extends BaseActivity implements View.OnClickListener, JunkCleanListener, JunkScanManagerListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        // skip scanning and show the result page if junk was cleaned within the last two hours
        boolean hasJunkCleanedRecently = System.currentTimeMillis() - AppPrefs.getLong("last_junk_clean", 0) < 7200000L;
        boolean hasJunkHalfCleanedRecently = System.currentTimeMillis() - AppPrefs.getLong("last_half_junk_clean", 0) < 7200000L;
        // Scanning runs unless a full clean happened recently, or a partial clean happened
        // recently and the pre-scan found nothing; e.g. no full clean for three hours, a partial
        // clean one hour ago and a pre-scan size of 0 skip straight to the result page.
        if (!hasJunkCleanedRecently && (!hasJunkHalfCleanedRecently || JunkPreScanManager.getInstance().getLastPreScanJunkSize() != 0)) {
            //must setContentView before initViews()
            setContentView(R.layout.activity_junk_clean);
            // The banner is looked up in the inflated layout, so it also has to follow
            // setContentView.
            iniAdsBanner();
            initViews();
            scanJunk();
        }
        else {
            // This branch sets no layout, and resultSize still holds its initial -1 here; tryExit
            // then finishes at once, because nothing is queued or scanning, and stores a pre-scan
            // size of 0.
            Intent intent = IntentUtils.createActivityStartIntent(this, JunkCleanResultActivity.class);
            intent.putExtra("intent_data", resultSize);
            intent.putExtra("back_to_main", shouldBackToMain());
            startActivity(intent);
            resultShown = true;
            tryExit();
        }
    }
    /**
     * Requests an ad for the banner view in the junk clean layout; it is only called after that
     * layout is set.
     */
    public void iniAdsBanner() {
        AdView mAdView = findViewById(R.id.bannerAdView);
        mAdView.loadAd(new AdRequest.Builder().build());
    }
    @Override
    public void onBackPressed() {
        // Back is not passed to super; leaving happens only through tryExit, which
        // ignores it while items are still being cleaned.
        if (isScanning.get()){
            Statistics.logEvent("垃圾清理点击back键次数");
        }
        // Reports the feature as finished with the flag true and the feature id from the launching
        // intent, defaulting to 0; openResultPage posts the same event with false.
        EventBus.getDefault().post(new FeatureFinishedEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        tryExit();
    }

    @Override
    protected void onDestroy() {
        // A non-zero start time means the matching timed statistics event is still open, so it is
        // ended here if the page is closed mid-scan or mid-clean.
        if(scanStartTime!=0){
            Statistics.endTimedEvent("垃圾清理扫描时间");
            scanStartTime=0;
        }
        if (cleanStartTime!=0){
            Statistics.endTimedEvent("垃圾清理清理时间");
            cleanStartTime=0;
        }
        // Stops the scan-path ticker and closes the clean API before the activity goes away.
        TaskScheduler.removeScheduledTask(scanPathTask);
        JunkCleanApi.getInstance(this).close();
        isActive=false;
        super.onDestroy();
    }

    /**
     * The action button is ignored after a stop request until onScanFinished clears isStopped;
     * during a scan it stops the scan, otherwise it starts cleaning. A header click carries its
     * section id as the view tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:
                if (!isStopped) {
                    if (isScanning.get()) {
                        Statistics.logEvent("垃圾清理点击stop键次数");
                         stopScan();
                    }
                    else {
                        startClean();
                    }
                }
                break;

            case R.id.layout_list_view_header:
                toggleSectionExpand((Integer) v.getTag());
                break;
        }
    }
    /**
     * Leaving is refused while the clean queue still holds items. A back press during a scan that
     * has already found junk only stops the scan; because stopScan clears isScanning, the next
     * call can exit.
     */
    private void tryExit(){
        if (junkItems.size() > 0) {
            return;
        }
        boolean canExit;
        if (isScanning.get() && JunkScanManager.getInstance(this).getTotalJunkSize() > 0) {
            canExit = false;
        }
        else {
            canExit = true;
        }
        // Stops the scan on both paths, so even a refused exit halts scanning and marks the scan
        // as interrupted.
        stopScan();
        if (canExit) {
            // The back destination opens only when no result page was shown, the main screen is
            // not running, and the launch asked to return to main.
            boolean openBackDest = !resultShown && !MainActivity.isActive && shouldBackToMain();
            if (openBackDest) {
                startActivity(HotDotHelper.getBackDestIntent(this));
            }
            // After an interrupted scan or a clean, the cache is rewritten with only what is left,
            // so a later visit restores the remaining items instead of the full scan.
            if (wasStopped.get() || cleanStarted) {
                saveRemainingJunk();
            }
            finish();
            // Stores what is still left: initialJunkSize is the selected size at clean start. E.g.
            // 500 MB found and 300 MB selected gives 200 MB; with no clean it stays 0, so the
            // whole total is stored.
            JunkPreScanManager.getInstance().setPreScanDataSize(Math.max(0, totalJunkSize.get() - initialJunkSize));
        }
    }
    /**
     * The timed scan event starts here, and onScanFinished or onDestroy ends it.
     */
    private void scanJunk() {
        JunkScanManager scanManager = JunkScanManager.getInstance(this);
        scanStartTime=System.currentTimeMillis();
        Statistics.logEvent("垃圾清理扫描时间", true);
        // A valid cache skips a real scan: each section takes its items and size from the manager,
        // then restoreFromCache replays the scan visuals.
        if (scanManager.hasValidCache()) {
            // restore scan result
            for (int i = 0; i < sections.size(); i++) {
                sections.valueAt(i).junkItems = scanManager.getSectionJunkData(sections.keyAt(i));
                sections.valueAt(i).sectionSize = scanManager.getSectionJunkSize(sections.keyAt(i));
            }
            restoreFromCache();
        }
        else {
            //init scan
            startScanning();
        }
    }

    private void applyFonts() {
        FontHelper.setFontTypeForIds(getWindow().getDecorView(),new int[]{
                R.id.tv_junk_total_size_unit,
                R.id.btn_action
        });
    }

    /**
     * Binds one ListView per section id, plus the queue list that is shown while cleaning.
     */
    private void initViews() {

        setPageTitle(R.string.page_junk_clean);
        // The keys are appended in ascending order, the same order as the sections map, so index i
        // refers to the same section in both arrays; onScanFinished relies on this.
        sectionListViews.append(1, findViewById(ListView.class, R.id.lv_cache_junk));
        sectionListViews.append(2, findViewById(ListView.class, R.id.lv_apk_junk));
        sectionListViews.append(3, findViewById(ListView.class, R.id.lv_residual_junk));
        sectionListViews.append(4, findViewById(ListView.class, R.id.lv_ad_junk));
        sectionListViews.append(5, findViewById(ListView.class, R.id.lv_memory_junk));
        junkListView = findViewById(ListView.class, R.id.lv_junk_to_clean);
        junkListView.setAdapter(new JunkItemAdapter());
        // set section headers and adapters
        LayoutInflater lf = LayoutInflater.from(this);
        for (int i = 0; i < sectionListViews.size(); i++) {
            View view = lf.inflate(R.layout.layout_section_header_view, sectionListViews.valueAt(i), false);
            view.setTag(sectionListViews.keyAt(i));
            view.setOnClickListener(this);
            // The expand arrow stays hidden and the header stays unclickable until updateSection
            // finds junk in that section.
            view.findViewById(R.id.iv_expand_status).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.check_junk_section).setTag(sectionListViews.keyAt(i));
            TriCheckBox checkBox = view.findViewById(R.id.check_junk_section);
            checkBox.setTag(sectionListViews.keyAt(i));
            checkBox.setListener(new TriCheckBox.StatusChangeListener() {

                @Override
                public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus) {
                    onSectionCheckChanged((Integer) checkBox.getTag(), newStatus == 1);
                }
            });
            view.setClickable(false);
            ((TextView)view.findViewById(R.id.tv_title)).setText(sectionTitles.get(sectionListViews.keyAt(i)));
            ((TextView)view.findViewById(R.id.tv_title)).setGravity(Gravity.LEFT);
            // The header is added before the adapter is set, so getAdapter later returns a
            // HeaderViewListAdapter wrapping the SectionAdapter, which getSectionAdapter unwraps.
            sectionListViews.valueAt(i).addHeaderView(view);
            sectionListViews.valueAt(i).setAdapter(new SectionAdapter(sectionListViews.keyAt(i)));
            FontHelper.setFontTypeForIds(view,new int[]{
                    R.id.tv_title,
                    R.id.tv_junk_size
            });
        }
        findViewById(R.id.btn_action).setOnClickListener(this);
        applyFonts();
    }

    /**
     * Replays a cached scan without scanning: it fills totals, posts a data update for every
     * section, derives each section's check state, starts the scan-path ticker and ends the scan
     * one second later.
     */
    private void restoreFromCache() {
        scanPathItems.clear();
        for (int i = 0; i < sections.size(); i++) {
            // This adds up the cached section sizes; the posted onJunkDataUpdate calls later
            // replace the total with the manager's own figure.
            totalJunkSize.set(totalJunkSize.get() + sections.valueAt(i).sectionSize);
            final int index = i;
            // The index is copied into a final local so the posted runnable can read it; it passes
            // the current scan version, so the version guard in onJunkDataUpdate accepts it.
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onJunkDataUpdate(JunkScanManager.getInstance(JunkCleanActivity.this).getScanVersion(), sections.keyAt(index));
                }
            });
            scanPathItems.addAll(JunkScanManager.getInstance(this).getSectionJunkData(sections.keyAt(i)));
            updateSectionCheckState(sections.keyAt(i));
            updateTotalSize();
        }
        showScanPath(true);
        // The fixed delay lets the ticker show cached paths before onScanFinished enables the
        // action button and stops the ticker.
        TaskScheduler.scheduleTaskOnUiThread(1000L, new Runnable() {

            @Override
            public void run() {
                onScanFinished();
            }
        });
    }

    /**
     * isScanning is set before the scan starts, so callbacks and clicks see a running scan at
     * once.
     */
    private void startScanning() {
        isScanning.set(true);
        JunkScanManager.getInstance(this).startScan(29, this);
        // If a stop was requested first, a stop of all jobs is posted to the UI thread so the scan
        // that has just started is halted.
        if (isStopped) {
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    JunkScanManager.getInstance(JunkCleanActivity.this).stopAllJob();
                    Logger.logDebug("JunkCleanActivity", "stop allJob");
                }
            });
        }
    }

    /**
     * isStopped stays set until onScanFinished resets it; wasStopped is set only when a scan was
     * really running and is never cleared, which later blocks the full-clean timestamp and the
     * automatic empty-result page.
     */
    private void stopScan() {
        isStopped = true;
        if (isScanning.get()) {
            JunkScanManager.getInstance(this).stopAllJob();
            wasStopped.set(true);
        }
        isScanning.set(false);
    }

    /**
     * Records the selected total as initialJunkSize, swaps the section lists for the clean queue,
     * builds the queue and starts the serial clean chain; the disabled button keeps this from
     * running twice.
     */
    private void startClean() {

        cleanStarted = true;
        // remainingSize holds the selected total computed by the last updateTotalSize call.
        initialJunkSize = remainingSize;
        findViewById(R.id.btn_action).setEnabled(false);
        findViewById(R.id.layout_section_container).setVisibility(View.GONE);
        findViewById(R.id.lv_junk_to_clean).setVisibility(View.VISIBLE);
        collectSelectedItems();
        ((JunkItemAdapter)junkListView.getAdapter()).notifyDataSetChanged();
        cleanItemTotal = junkItems.size();
        cleanStartTime=System.currentTimeMillis();
        Statistics.logEvent("垃圾清理清理时间", true);
        cleanNextItem();

    }

    /**
     * Mode 1 (all checked) adds the whole section, mode 2 adds only checked items and mode 3 adds
     * nothing; e.g. an APK section in mode 2 with 2 of 5 items checked adds those 2.
     */
    private void collectSelectedItems() {
        junkItems.clear();
        for (int i = 0; i < sections.size(); i++) {
            int key = sections.keyAt(i);
            // the memory section is always passed whole; its apps carry their own selection
            if (key != 5 && sections.valueAt(i).sectionMode != 1) {
                if (sections.valueAt(i).sectionMode == 2) {
                    for (ItemNode<JunkListModel> item : sections.valueAt(i).junkItems) {
                        if (item.checkStatus)
                            junkItems.add(item);
                    }
                }
            } else {
                junkItems.addAll(sections.valueAt(i).junkItems);
            }
        }
    }

    /**
     * Keeps the complement of collectSelectedItems: mode 3 sections keep every item, mode 2
     * sections keep only unchecked items, and mode 1 sections keep nothing; the memory section
     * always keeps its whole list.
     */
    private void saveRemainingJunk() {
        JunkScanManager.getInstance(this).clearJunkCacheInfo();
        for (int i = 0; i < sections.size(); i++) {
            List<ItemNode<JunkListModel>> items = new ArrayList<ItemNode<JunkListModel>>();
            int key = sections.keyAt(i);
            // Mode 1 falls through this branch and stores an empty list, since it was cleaned in
            // full.
            if (key != 5 && sections.valueAt(i).sectionMode != 3) {
                if (sections.valueAt(i).sectionMode == 2) {
                    for(ItemNode<JunkListModel> item : sections.valueAt(i).junkItems) {
                        if (!item.checkStatus) {
                            items.add(item);
                        }
                    }
                }
            } else {
                items.addAll(sections.valueAt(i).junkItems);
            }
            JunkScanManager.getInstance(this).setSectionData(key, items);
        }
    }

    /**
     * Each call starts cleaning only the head of junkItems; onJunkCleanItemEnd removes it and
     * calls back here, so items are cleaned one after another. An empty queue ends the chain by
     * opening the result page on the UI thread.
     */
    private void cleanNextItem() {
        if (junkItems.size() == 0) {
            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hasUnselectedJunk = hasUnselectedSections();
                    openResultPage(!wasStopped.get() && !hasUnselectedJunk);
                }
            });
        }
        else {
            ItemNode<JunkListModel> node = junkItems.get(0);
            JunkCleanManager.getInstance(this).doJunkClean(node, JunkScanManager.getInstance(this).getScanVersion(), true, this);
            // The displayed remaining size drops as soon as an item starts and is clamped at 0;
            // e.g. 30 MB left and a 40 MB item shows 0 rather than a negative value.
            remainingSize -= node.getContent().size;
            if(remainingSize<0){
                remainingSize = 0;
            }
            String[] sizeStr = FileSizeFormatter.formatSizeByteToArray(this,remainingSize,true);
            findViewById(TextView.class, R.id.tv_junk_total_size).setText(sizeStr[0]);
            findViewById(TextView.class,R.id.tv_junk_total_size_unit).setText(sizeStr[1]);
        }
        ((JunkItemAdapter)junkListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * True when any of the five sections is not in mode 1, whether it is partly or wholly
     * unchecked.
     */
    private boolean hasUnselectedSections() {
        boolean hasUnselectedSections = false;
        for (int i = 0; i < sections.size(); i++) {
            if (sections.valueAt(i).sectionMode != 1) {
                hasUnselectedSections = true;
            }
        }
        return hasUnselectedSections;
    }

    /**
     * cleanedAllJunk comes from cleanNextItem as not interrupted and nothing left unselected;
     * onScanFinished passes false when the scan found nothing.
     */
    private void openResultPage(boolean cleanedAllJunk) {
        // Only one timestamp is written per clean. When the scan found nothing, hasUnselectedJunk
        // is still false and neither is written.
        if (cleanedAllJunk) {
            AppPrefs.setLong("last_junk_clean", System.currentTimeMillis());
        }
        else if (hasUnselectedJunk) {
            AppPrefs.setLong("last_half_junk_clean", System.currentTimeMillis());
        }

        // The result page gets the selected size and the back-to-main flag; marking resultShown
        // stops tryExit from also opening the back destination.
        Intent intent = IntentUtils.createActivityStartIntent(JunkCleanActivity.this, JunkCleanResultActivity.class);
        intent.putExtra("intent_data", resultSize);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        resultShown = true;
        EventBus.getDefault().post(new FeatureFinishedEvent(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        tryExit();
    }

    /**
     * Ends the scan phase: it closes the timed event, clears the scan flags so the button acts
     * again, refreshes every section from the manager and opens the first section that has items.
     */
    private void onScanFinished() {
        if(scanStartTime!=0){
            Statistics.endTimedEvent("垃圾清理扫描时间");
            scanStartTime=0;
        }
        isScanning.set(false);
        isStopped = false;
        long interval = 2000 / (100 - progress.get());
        // Stays -1 when every section is empty, and then no section is toggled.
        int firstNonemptySectionId = -1;
        for (int i = 0; i < sectionListViews.size(); i++) {
            if (firstNonemptySectionId == -1 && sections.valueAt(i).junkItems.size() > 0) {
                firstNonemptySectionId = sections.keyAt(i);
            }
            updateSection(sectionListViews.keyAt(i));
        }

        findViewById(R.id.btn_action).setEnabled(true);
        if (firstNonemptySectionId != -1) {
            toggleSectionExpand(firstNonemptySectionId);
        }
        // Nothing found and no interruption goes straight to the result page; an interrupted scan
        // with nothing found leaves the page open.
        if (totalJunkSize.get() == 0 && !wasStopped.get()) {
            openResultPage(false);
        }
        showScanPath(false);
        updateTotalSize();
    }

    /**
     * Copies the manager's final data into the section and sets the header: empty sections lose
     * their checkbox and clicks, and non-empty ones get an arrow reset to 0 degrees and a mode
     * derived from their items.
     */
    private void updateSection(int sectionId) {
        sectionListViews.get(sectionId).findViewById(R.id.pb_scanning).setVisibility(View.INVISIBLE);
        sections.get(sectionId).junkItems = JunkScanManager.getInstance(this).getSectionJunkData(sectionId);
        sections.get(sectionId).sectionSize = JunkScanManager.getInstance(this).getSectionJunkSize(sectionId);
        if (sections.get(sectionId).sectionSize <= 0) {
            sectionListViews.get(sectionId).findViewById(R.id.layout_list_view_header).setClickable(false);
            sectionListViews.get(sectionId).findViewById(R.id.check_junk_section).setVisibility(View.INVISIBLE);
        }
        else {
            sectionListViews.get(sectionId).findViewById(R.id.layout_list_view_header).setClickable(true);
            sectionListViews.get(sectionId).findViewById(R.id.check_junk_section).setVisibility(View.VISIBLE);
            sectionListViews.get(sectionId).findViewById(R.id.iv_expand_status).setVisibility(View.VISIBLE);
            sectionListViews.get(sectionId).findViewById(R.id.iv_expand_status).setRotation(0.0f);
            // The mode follows the items' own check states, as restoreFromCache does.
            updateSectionCheckState(sectionId);
        }
    }

    /**
     * Goes through the header wrapper that addHeaderView created.
     */
    private SectionAdapter getSectionAdapter(int sectionId) {
        return ((SectionAdapter)((HeaderViewListAdapter)sectionListViews.get(sectionId).getAdapter()).getWrappedAdapter());
    }

    /**
     * Rows are listed only while the flag is false, since getCount returns 0 when it is true;
     * toggling also turns the arrow, 0 degrees when the flag is true and 180 when false.
     */
    private void toggleSectionExpand(int sectionId) {
        SectionAdapter adapter = getSectionAdapter(sectionId);
        adapter.expanded = !adapter.expanded;
        adapter.notifyDataSetChanged();
        sectionListViews.get(sectionId).findViewById(R.id.iv_expand_status).setRotation(adapter.expanded ? 0.0f : 180.0f);
    }

    /**
     * Mode changes are ignored while scanning, though the item check states set just before still
     * change.
     */
    private void setSectionMode(int sectionId, boolean checked) {
        if (!isScanning.get()) {
            sections.get(sectionId).sectionMode = (checked ? 1 : 3);
            updateTotalSize();
        }
    }

    /**
     * Item states are written first, so the mode and totals match what the rows show.
     */
    private void onSectionCheckChanged(int sectionId, boolean checked) {
        setSectionChecked(sectionId, checked);
        setSectionMode(sectionId, checked);
    }

    private void onItemCheckChanged(int sectionId) {
        updateSectionCheckState(sectionId);
        updateTotalSize();
    }

    /**
     * Memory apps are counted by hasSelect and memorySize from the single node's list; the other
     * sections add the size of each checked node.
     */
    private long getSelectedSize(int sectionId) {
        long totalSize = 0L;
        if (sectionId == 5) {
            ItemNode<JunkListModel> item = sections.get(sectionId).junkItems.get(0);
            JunkListModel model = item.getContent();
            for (JunkRunningAppInfo info : model.memoryJunkList) {
                totalSize += info.hasSelect ? info.memorySize : 0;
            }
        }
        else {
            for (ItemNode<JunkListModel> item : sections.get(sectionId).junkItems) {
                if (item.checkStatus) {
                    totalSize += item.getContent().size;
                }
            }
        }

        return totalSize;
    }
    /**
     * Mode 1 adds the whole section size, mode 2 adds only the checked part and mode 3 adds
     * nothing; e.g. a 40 MB cache in mode 1 and 5 MB checked out of 12 MB APK in mode 2 gives 45
     * MB. This also resets remainingSize and enables the button only above 0.
     */
    private void updateTotalSize() {
        long totalSize = 0L;
        for (int i = 0; i < sections.size(); i++) {
            SectionData item = sections.valueAt(i);
            int sectionId = sections.keyAt(i);
            if (item.sectionMode == 1) {
                totalSize += sections.valueAt(i).sectionSize;
            }
            else if (item.sectionMode == 2) {
                totalSize += getSelectedSize(sectionId);
            }
        }
        String strSize = FileSizeFormatter.formatFileSize(this, totalSize, true, "0B");
        String junkToClean =  String.format(getString(R.string.junk_to_clean), strSize);
        findViewById(Button.class,R.id.btn_action).setText(junkToClean);
        resultSize = totalSize;
        remainingSize=totalSize;
        findViewById(Button.class,R.id.btn_action).setEnabled(remainingSize > 0);
    }

    /**
     * The memory section stores its selection on each app's hasSelect in the first node's list and
     * returns early when that list is null; the other sections set each node's check status.
     */
    private void setSectionChecked(int sectionId, boolean checked) {
        List<ItemNode<JunkListModel>> items = sections.get(sectionId).junkItems;
        if (sectionId == 5) {
            ItemNode<JunkListModel> item = items.get(0);
            List<JunkRunningAppInfo> list = item.getContent().memoryJunkList;
            if (list == null) {
                return;
            }
            for (JunkRunningAppInfo info : list) {
                info.hasSelect = checked;
            }
        }
        else {
            for (ItemNode<JunkListModel> item : items) {
                item.setCheckStatus(checked);
            }
        }
        getSectionAdapter(sectionId).notifyDataSetChanged();
    }

    /**
     * Maps the count of checked items to a tri-state: none gives 3, some gives 2 and all gives 1.
     * E.g. 3 of 5 checked gives 2. The result becomes the section mode and the header checkbox
     * state.
     */
    private void updateSectionCheckState(int sectionId) {
        int numOfChecked = 0;
        int status = 3;
        List<ItemNode<JunkListModel>> items = sections.get(sectionId).junkItems;
        if (sectionId == 5) {
            List<JunkRunningAppInfo> list = items.get(0).getContent().memoryJunkList;
            if (list == null) {
                return;
            }
            for (JunkRunningAppInfo info : list) {
                numOfChecked += info.hasSelect ? 1 : 0;
            }
            if (numOfChecked <= 0) {
                status = 3;
            }
            else if (numOfChecked < list.size()) {
                status = 2;
            }
            else {
                status = 1;
            }
        }
        else {
            for (ItemNode<JunkListModel> item : items) {
                if (item.checkStatus) {
                    numOfChecked++;
                }
            }
            if (numOfChecked > 0) {
                if (numOfChecked < items.size()) {
                    status = 2;
                }
                else {
                    status = 1;
                }
            }
        }
        sections.get(sectionId).sectionMode = status;
        ((TriCheckBox)sectionListViews.get(sectionId).findViewById(R.id.layout_list_view_header).findViewById(R.id.check_junk_section)).setCheckStatus(status);
    }


    /**
     * Supplies the rows of one section; for the memory section each row is an app from the single
     * node's memoryJunkList rather than a node.
     */
    private class SectionAdapter extends BaseAdapter {

        protected int sectionId;
        /**
         * True hides every row; onScanFinished flips it for the first non-empty section.
         */
        protected boolean expanded = true;

        public SectionAdapter(int sectionId) {
            this.sectionId = sectionId;
        }

        @Override
        public int getCount() {
            // An empty memory section reports 0 rows instead of reading a first node that does not
            // exist.
            if (sectionId == 5) {
                List<ItemNode<JunkListModel>> items = sections.get(sectionId).junkItems;
                return expanded ? 0 : (items.size() == 0 ? 0 : items.get(0).getContent().memoryJunkList.size());
            }
            return expanded ? 0 : sections.get(sectionId).junkItems.size();
        }

        @Override
        public Object getItem(int position) {
            if (sectionId == 5) {
                return sections.get(sectionId).junkItems.get(0).getContent().memoryJunkList.get(position);
            }
            return sections.get(sectionId).junkItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The checkbox listener is attached once per inflated row; because rows are reused, it
            // reads the position from the tag rather than capturing it.
            if (convertView == null) {
                convertView = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item, null);
                FontHelper.setFontTypeForIds(convertView,new int[]{
                        R.id.tv_title
                });
                ((TriCheckBox)ViewCache.get(convertView, R.id.cb_junk_item_selector)).setListener(new TriCheckBox.StatusChangeListener() {

                    @Override
                    public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus) {
                        // The tag is rewritten on each bind at the end of getView, so it holds the
                        // position this row currently shows.
                        int pos = (Integer)checkBox.getTag();
                        if (sectionId == 5) {
                            JunkRunningAppInfo info = (JunkRunningAppInfo) getItem(pos);
                            info.hasSelect = newStatus == 1;

                        }
                        else {
                            ItemNode<JunkListModel> item = (ItemNode<JunkListModel>)getItem(pos);
                            item.setCheckStatus(newStatus == 1);
                        }
                        onItemCheckChanged(sectionId);
                    }
                });
            }
            if (sectionId == 5) {
                JunkRunningAppInfo item = (JunkRunningAppInfo)getItem(position);
                ((TextView)ViewCache.get(convertView, R.id.tv_title)).setText(PackageUtil.getNameByPackage(item.packageName, true));
                ((ImageView)ViewCache.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtil.getPackageIcon(item.packageName, true));
                ((TextView)ViewCache.get(convertView, R.id.tv_junk_size)).setText(FileSizeFormatter.formatFileSize(JunkCleanActivity.this, item.memorySize, true, "0B"));
                ((TriCheckBox)ViewCache.get(convertView, R.id.cb_junk_item_selector)).setCheckStatus(item.hasSelect ? 1 : 3);
            }
            else {
                ItemNode<JunkListModel> node = (ItemNode<JunkListModel>)getItem(position);
                JunkListModel junkListModel = node.getContent();
                ((TextView)ViewCache.get(convertView, R.id.tv_title)).setText(junkListModel.appName);
                ((TextView)ViewCache.get(convertView, R.id.tv_junk_size)).setText(FileSizeFormatter.formatFileSize(JunkCleanActivity.this, junkListModel.size, true, "0B"));
                if(sectionId == 4){
                    ((ImageView)ViewCache.get(convertView, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_ad);
                }else if (sectionId==3){
                    ((ImageView)ViewCache.get(convertView, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_record);
                } else {
                    ((ImageView)ViewCache.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtil.getPackageIcon(junkListModel.packageName, true));
                }
                ((TriCheckBox)ViewCache.get(convertView, R.id.cb_junk_item_selector)).setCheckStatus(node.checkStatus ? 1 : 3);
            }
            // This has to run on every bind, recycled or not, so the listener above updates the
            // right item.
            ViewCache.get(convertView, R.id.cb_junk_item_selector).setTag(position);
            return convertView;
        }
    }

    /**
     * Holds one section's selection state: mode 1 is all checked, 2 partly and 3 none, plus the
     * size and items copied from the scan manager.
     */
    private class SectionData {
        /**
         * Defaults to fully selected, so a section counts in full until its items' states say
         * otherwise.
         */
        public int sectionMode = 1;
        public long sectionSize;
        public List<ItemNode<JunkListModel>> junkItems = new ArrayList<ItemNode<JunkListModel>>();
    }

    /**
     * Lists the clean queue; because the head is removed after each clean, the list shrinks as
     * work proceeds.
     */
    private class JunkItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return junkItems.size();
        }

        @Override
        public Object getItem(int position) {
            return junkItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item, null);
                FontHelper.setFontTypeForIds(convertView,new int[]{
                        R.id.tv_title
                });
            }
            ItemNode<JunkListModel> item = (ItemNode<JunkListModel>)getItem(position);
            JunkListModel junkListModel = item.getContent();
            // Type 10 items take the ad icon and their stored appName; the others look up both
            // name and icon by package.
            if (junkListModel.mJunkType == 10){
                ((ImageView)ViewCache.get(convertView, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_ad);
                ((TextView)ViewCache.get(convertView, R.id.tv_title)).setText(junkListModel.appName);
            } else {
                ((ImageView)ViewCache.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtil.getPackageIcon(junkListModel.packageName));
                ((TextView)ViewCache.get(convertView, R.id.tv_title)).setText(PackageUtil.getNameByPackage(junkListModel.packageName));
            }
            ((TextView)ViewCache.get(convertView, R.id.tv_junk_size)).setText(FileSizeFormatter.formatFileSize(JunkCleanActivity.this, junkListModel.size, true, "0B"));
            return convertView;
        }
    }

    @Override
    public void onJunkDeletePath(int versionId, String path) {
        if (JunkScanManager.getInstance(this).getScanVersion() != versionId) {
            return;
        }
    }

    /**
     * Callbacks from an older scan version are dropped so they cannot remove items from the
     * current queue.
     */
    @Override
    public void onJunkCleanItemEnd(int versionId) {
        if (JunkScanManager.getInstance(this).getScanVersion() != versionId) {
            return;
        }
        // The size check keeps a stray callback on an empty queue from throwing before
        // cleanNextItem opens the result page.
        if (junkItems.size() > 0) {
            junkItems.remove(0);
        }
        Logger.logDebug("JunkCleanActivity", "clean item finish");
        cleanNextItem();
    }

    @Override
    public void onScanStart(int versionId) {

    }

    /**
     * Moves progress up from its start of 50 by at most one step per gap longer than 111 ms, and
     * never past 95; e.g. a path 150 ms after the last step moves 50 to 51, while one at 80 ms
     * changes nothing.
     */
    @Override
    public void onSucScanOnePath(int versionId, String path) {
        if (JunkScanManager.getInstance(this).getScanVersion() != versionId) {
            return;
        }
        long now = System.currentTimeMillis();
        if (lastProgressTime.get() == 0) {
            lastProgressTime.set(now);
        }
        else {
            if (now - lastProgressTime.get() > 111 && progress.get() < 95) {
                progress.getAndIncrement();
                lastProgressTime.set(now);
            }
        }
        Logger.logDebug("JunkCleanActivity", "scan path finish");
    }

    /**
     * Reloads one section's size and items from the manager, redraws its rows and replaces the
     * overall total with the manager's figure.
     */
    @Override
    public void onJunkDataUpdate(int versionId, int sectionId) {
        if (JunkScanManager.getInstance(this).getScanVersion() != versionId) {
            return;
        }
        ((TextView)sectionListViews.get(sectionId).findViewById(R.id.tv_junk_size)).setText(FileSizeFormatter.formatFileSize(this, JunkScanManager.getInstance(this).getSectionJunkSize(sectionId), true, "0B"));
        sections.get(sectionId).junkItems = JunkScanManager.getInstance(JunkCleanActivity.this).getSectionJunkData(sectionId);
        sections.get(sectionId).sectionSize = JunkScanManager.getInstance(JunkCleanActivity.this).getSectionJunkSize(sectionId);
        getSectionAdapter(sectionId).notifyDataSetChanged();
        // The manager's total overwrites the sum that restoreFromCache built up.
        totalJunkSize.set(JunkScanManager.getInstance(JunkCleanActivity.this).getTotalJunkSize());
        String sizeStr[] = FileSizeFormatter.formatSizeByteToArray(this,totalJunkSize.get(),true);
        findViewById(TextView.class, R.id.tv_junk_total_size).setText(sizeStr[0]);
        findViewById(TextView.class,R.id.tv_junk_total_size_unit).setText(sizeStr[1]);
        Logger.logDebug("JunkCleanActivity", "section data change");
    }

    /**
     * Finalises one section's header and mode as soon as that section ends, before the whole scan
     * ends.
     */
    @Override
    public void onScanSectionEnd(int versionId, int sectionId) {
        if (JunkScanManager.getInstance(this).getScanVersion() != versionId) {
            return;
        }
        updateSection(sectionId);
        Logger.logDebug("JunkCleanActivity", "scan section finish");
    }

    /**
     * Only the end of the current scan version triggers onScanFinished.
     */
    @Override
    public void onScanEnd(int versionId) {
        if (JunkScanManager.getInstance(this).getScanVersion() != versionId) {
            return;
        }
        Logger.logDebug("JunkCleanActivity", "scan end");
        onScanFinished();
    }

    @Override
    public void onScanInterrupted(int versionId) {
        // ignore
    }

    /**
     * Non-zero while the matching timed statistics event is open; set to 0 once it is ended.
     */
    private long scanStartTime,cleanStartTime;
    private boolean resultShown;
    private long initialJunkSize;
    private boolean hasUnselectedJunk;
    /**
     * Set by stopScan and cleared by onScanFinished; while set, the action button does nothing.
     */
    private boolean isStopped;
    /**
     * The clean queue; its size also tells tryExit whether cleaning is still going on.
     */
    private List<ItemNode<JunkListModel>> junkItems = new ArrayList<ItemNode<JunkListModel>>();
    private ListView junkListView;
    private AtomicBoolean isScanning = new AtomicBoolean(false);
    /**
     * Marks that a running scan was interrupted; it blocks the full-clean timestamp and makes
     * tryExit save the remaining junk.
     */
    private AtomicBoolean wasStopped = new AtomicBoolean(false);
    private AtomicLong totalJunkSize = new AtomicLong(0);
    /**
     * The selected size passed to the result page; -1 until updateTotalSize runs.
     */
    private long resultSize = -1;
    private boolean cleanStarted;
    /**
     * Section ids 1 to 5 map to their list views, and are filled in ascending order to match the
     * sections map.
     */
    private SparseArray<ListView> sectionListViews = new SparseArray<ListView>();
    private SparseArray<SectionData> sections = new SparseArray<SectionData>() {{
        put(1, new SectionData());
        put(2, new SectionData());
        put(3, new SectionData());
        put(4, new SectionData());
        put(5, new SectionData());
    }};
    private SparseArray<Integer> sectionTitles = new SparseArray<Integer>() {{
        put(1, R.string.section_cache);
        put(2, R.string.section_apk);
        put(3, R.string.section_residual);
        put(4, R.string.section_ad);
        put(5, R.string.section_memory);
    }};

    /**
     * Scan progress starts at 50, and onSucScanOnePath caps it at 95.
     */
    private AtomicInteger progress = new AtomicInteger(50);
    private AtomicLong lastProgressTime = new AtomicLong(0);
    private int cleanItemTotal = 0;
    private long remainingSize = 0l;
    /**
     * Queue of items the scan-path ticker drains one at a time; restoreFromCache fills it.
     */
    public List<ItemNode<JunkListModel>> scanPathItems = new ArrayList<ItemNode<JunkListModel>>();
    /**
     * Each tick posts to the UI thread to drop the head of scanPathItems, and the task unschedules
     * itself once the list is empty.
     */
    Runnable scanPathTask = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (scanPathItems.size() == 0) {
                        TaskScheduler.removeScheduledTask(scanPathTask);
                    }
                    else {
                        scanPathItems.remove(0);
                    }
                }
            });
        }
    };
    /**
     * Raised in onCreate and cleared in onDestroy.
     */
    public static boolean isActive = false;

    /**
     * True starts the ticker with no delay and a period of 100; false stops it and empties the
     * queue. Exceptions from the scheduler are caught and printed, so they never reach the caller.
     */
    public void showScanPath(boolean status) {
        try {
            if (status) {
                TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 100, scanPathTask);
                return;
            }
            TaskScheduler.removeScheduledTask(scanPathTask);
            scanPathItems.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
