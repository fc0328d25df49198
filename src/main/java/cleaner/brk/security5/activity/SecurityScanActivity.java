/*
 * Runs a security scan sequence, shows each scan action as a row in a list, animates a percentage
 * counter, plays a looping scan sound that can be muted, and opens a result page when the scan
 * ends. onCreate loads the ad, the audio and the views, then starts the scan after 500 ms. The
 * ScanSequence listener callbacks store results in scanItems, refresh the adapter and reset the
 * percentTicker period through updatePercentage. After the last action, showResult either plays
 * the safe-result animation before opening the ad result page, or opens the scan result page at
 * once. canFinish and resultShown control what onFinish does when the user leaves.
 */
package cleaner.brk.security5.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.scan.ScanActionTask;
import cleaner.brk.security5.scan.ScanSequence;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.model.events.FeatureFinishedEvent;
import cleaner.brk.security5.model.pojo.ScanActionResult;
import cleaner.brk.security5.model.pojo.SecurityProblemInfo;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.util.FileSizeFormatter;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.LocaleManager;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.view.FeatureFillView;
import cleaner.brk.security5.view.ViewCache;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActivity extends BaseActivity {
    private ScanItemAdapter scanAdapter;
    /**
     * Keyed by the action type's integer, so adapter position i is the i-th smallest key, not
     * arrival order; startScan clears it.
     */
    private SparseArray<ScanActionResult> scanItems = new SparseArray<>();
    private ListView resultList;
    private TextView percentText;
    private ScanSequence scanController;
    private TextView percentSignText;

    /**
     * Value on screen, raised by one per ticker run; it is reset to zero only in startScan.
     */
    private int displayedPercent = 0;
    /**
     * Set in startScan to 90 + a random value in [0, 9), truncated, so it is always between 90 and
     * 98.
     */
    private int targetPercent = 0;

    private Animation scanIconAnimation;

    private int colorBlue = ResourceUtils.getColor(R.color.color_4A90E2);
    private int colorOrange = ResourceUtils.getColor(R.color.color_F5A623);

    private int scanType;

    /**
     * Set once a result page is opened; onFinish then skips starting the back-destination intent.
     */
    private boolean resultShown;

    /**
     * Sticky across callbacks: once one finished or failed action is unsafe it stays true, and
     * startScan does not reset it.
     */
    private boolean hasProblem;
    public MediaPlayer scanSound;
    public ImageView mMuteAudio;
    /**
     * Step budget for the ticker: each run decrements it first, and the posted UI step stops the
     * ticker once it is below zero.
     */
    private int remainingPercent;
    public InterstitialAd mInterstitialAd;
    /**
     * False from beginResultTransition until the result animation ends, so onFinish cannot close
     * the activity mid-animation.
     */
    private boolean canFinish = true;

    /**
     * Loading starts at creation; showInterstitialAd later shows the ad only if loading has
     * completed by then.
     */
    public void initInterstitialAd() {
        this.mInterstitialAd = new InterstitialAd(this);
        this.mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        this.mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Toggles the "audio_virus" preference, which defaults to true; pause keeps the player
     * prepared so start resumes it, and the icon shows on_speaker while muted and off_speaker
     * while playing.
     */
    public void onClickAudio(View v) {
        if (AppPrefs.getBoolean("audio_virus", true)) {
            scanSound.pause();
            AppPrefs.setBoolean("audio_virus", false);
            mMuteAudio.setImageResource(R.drawable.on_speaker);
        } else {
            scanSound.start();
            AppPrefs.setBoolean("audio_virus", true);
            mMuteAudio.setImageResource(R.drawable.off_speaker);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "tr" language gets its own layout; every other language uses the default one.
        setContentView(LocaleManager.get().getLanguage().equals("tr") ? R.layout.activity_security_scan_tr : R.layout.activity_security_scan);


        initInterstitialAd();

        loadAudio();
        initViews();

        // The 500 ms delay lets the screen appear first, and the isFinishing check skips the scan
        // if the user already left.
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    startScan();
                }
            }
        });
    }


    public void stopAudio() {
        try {
            // The released player is dropped, and onFinish can run more than once (back press
            // and the delayed result start). The catch keeps the second call from crashing.
            scanSound.stop();
            scanSound.release();
            scanSound = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Silent while the page is hidden; onResume plays it again if the sound is on.
        if (scanSound != null && scanSound.isPlaying()) {
            scanSound.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // stopAudio nulls scanSound, so after finishing, a resume never restarts the sound.
        if (scanSound != null && AppPrefs.getBoolean("audio_virus", true)) {
            scanSound.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check avoids a second stop and release when onFinish already ran stopAudio.
        if (scanSound != null) {
            stopAudio();
        }
    }

    // Advances the shown percentage by one per tick until the remaining budget is used up
    Runnable percentTicker = new Runnable() {

        // Runs once per period set by updatePercentage; only the decrement happens here, and the
        // view changes are posted to the UI thread.
        @Override
        public void run() {
            remainingPercent--;

            TaskScheduler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Once the budget is spent the ticker removes itself, and the text keeps its
                    // last value until updatePercentage starts it again.
                    if (remainingPercent < 0) {
                        TaskScheduler.removeScheduledTask(percentTicker);
                    } else {
                        displayedPercent++;

                        // Reaching targetPercent stops the ticker only during the last action;
                        // e.g. with target 95, the count stops at 95, then onScanActionFinish sets
                        // a budget of 5 and it climbs 96 to 100.
                        boolean isLastAction = scanController.isLastAction();

                        if (((displayedPercent == targetPercent)) & isLastAction) {
                            displayedPercent = targetPercent;
                            TaskScheduler.removeScheduledTask(percentTicker);
                        }

                        // The number is formatted through the locale helper, and the sign is set
                        // separately in its own view.
                        percentText.setText(FileSizeFormatter.formatLocaleInteger(displayedPercent));
                        percentSignText.setText("%");
                    }
                }
            });
        }
    };

    /**
     * Runs on back press and after a result page starts; the ad and the audio stop happen even
     * while canFinish is false, but cancelling the scan and finishing wait for it.
     */
    public void onFinish() {
        showInterstitialAd();
        stopAudio();
        if (canFinish) {
            if (scanController != null) {
                scanController.cancel();
            }

            if (!resultShown) {
                // The back-destination intent starts only when no result page was opened, the main
                // activity is not active and shouldBackToMain() agrees.
                if (!MainActivity.isActive && shouldBackToMain()) {
                    startActivity(HotDotHelper.getBackDestIntent(this));

                }
            }
            finish();
        }
    }

    public void showInterstitialAd() {
        if (this.mInterstitialAd != null && this.mInterstitialAd.isLoaded()) {
            this.mInterstitialAd.show();
        }
    }

    /**
     * The layout_audio view is made visible and the looping player is created every time, but
     * playback starts only when the preference is on, with the icon set to match.
     */
    public void loadAudio() {
        findViewById(R.id.layout_audio).setVisibility(View.VISIBLE);
        mMuteAudio = findViewById(R.id.audio_icon);
        scanSound = MediaPlayer.create(this, R.raw.virusscan);
        scanSound.setLooping(true);
        if (AppPrefs.getBoolean("audio_virus", true)) {
            mMuteAudio.setImageResource(R.drawable.off_speaker);
            scanSound.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Posts the finished event with true as its first argument and the feature extra (default
        // 0), then leaves through onFinish; showResult posts the same event with false.
        EventBus.getDefault().post((new FeatureFinishedEvent(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0))));
        onFinish();
    }

    private void initViews() {
        // scanType (default 0) picks the title, the sequence's actions, the preference key, the
        // single-app mode and the feature extra sent to the result page.
        scanType = getIntent().getIntExtra("scan_type", 0);

        percentText = findViewById(R.id.tvPercent);
        percentSignText = findViewById(R.id.tvPercent2);
        percentText.setText(FileSizeFormatter.formatLocaleInteger(0));
        percentSignText.setText("%");

        resultList = findViewById(R.id.lv_scan_process);
        scanAdapter = new ScanItemAdapter(this);
        resultList.setAdapter(scanAdapter);

        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The cover shows whenever the first visible row is not flush with the list's top,
                // as happens after scrolling partway.
                if (view.getChildCount() != 0 && view.getChildAt(0).getTop() != 0) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.INVISIBLE);
                }
            }
        });

        // The infinite rotation runs until fadeOutScanIcon cancels it.
        scanIconAnimation = AnimationUtils.loadAnimation(this, R.anim.infinity_rotate_animation);
        findViewById(R.id.iv_security_scanning).startAnimation(scanIconAnimation);

        // Type 1 is the wifi title, 4 and 16 the virus title, 32 the malware title, and any other
        // value the general security title.
        setPageTitle(1 == scanType ? R.string.page_wifi_scan :
                (4 == scanType ? R.string.page_virus_scan
                        : 32 == scanType ? R.string.page_malware_scan : 16 == scanType ? R.string.page_virus_scan : R.string.page_security_scan));

        FontHelper.setFontTypeForIds(this.getWindow().getDecorView(), new int[]{R.id.tvPercent, R.id.tvPercent2, R.id.tv_secure});
    }

    public void startScan() {
        targetPercent = (int) (90 + (Math.random() * 9));
        // Cancelling the old sequence before replacing it stops its callbacks; the counter and
        // rows are reset to match the new run.
        if (scanController != null) {
            scanController.cancel();
        }
        displayedPercent = 0;
        scanItems.clear();
        scanAdapter.notifyDataSetChanged();
        scanController = new ScanSequence(new ScanActionTask.ScanActionListener() {
            @Override
            public void onScanActionStart(final ScanActionResult result) {
                // Rows are keyed by action type, so repeated callbacks for one type replace its
                // row, and the list shows types in ascending key order rather than arrival order.
                scanItems.put(result.actionType.getType(), result);
                scanAdapter.notifyDataSetChanged();
                resultList.smoothScrollToPosition(scanItems.size() - 1);

                // The ticker spreads result.minDurationMillis over the steps still to climb, e.g.
                // 2000 over 20 steps gives a period of 100. The zero check avoids dividing by zero.
                remainingPercent = (scanController.getPercentage() - displayedPercent);

                if (remainingPercent != 0) {
                    updatePercentage(result.minDurationMillis / remainingPercent);
                }
            }

            @Override
            public void onScanActionUpdated(ScanActionResult result) {
                // More than three rows turns the cover on even without a scroll.
                scanItems.put(result.actionType.getType(), result);
                if (scanItems.size() > 3) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
                scanAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScanActionFinish(final ScanActionResult result) {
                scanItems.put(result.actionType.getType(), result);
                scanAdapter.notifyDataSetChanged();

                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // hasProblem is only ever raised here and in onError, never cleared.
                        if (!hasProblem) {
                            hasProblem = !checkResultSafe(result);
                        }

                        // On the last action the budget becomes the gap to 100, and the period
                        // 1000 / budget spreads it over about a second; e.g. at 95 there are 5
                        // steps every 200 ms. Clamping 0 to 1 avoids dividing by zero at 100.
                        if (scanController.isLastAction()) {
                            remainingPercent = 100 - displayedPercent;
                            if (remainingPercent == 0) remainingPercent = 1;

                            updatePercentage(1000 / remainingPercent);

                            // 1200 ms gives the one-second climb time to finish before the result
                            // appears.
                            TaskScheduler.scheduleTaskOnUiThread(1200, new Runnable() {
                                @Override
                                public void run() {
                                    showResult();
                                }
                            });
                        }

                        // isLastAction is checked before advancing, so it describes the action
                        // that just finished.
                        scanController.runNextAction();
                    }
                });
            }

            @Override
            public void onError(final ScanActionResult result) {
                scanItems.put(result.actionType.getType(), result);
                scanAdapter.notifyDataSetChanged();

                // Same steps as a finish, but showResult runs at once instead of after 1200 ms, so
                // the result can open before the counter reaches 100.
                TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
                    @Override
                    public void run() {
                        if (!hasProblem) {
                            hasProblem = !checkResultSafe(result);
                        }

                        if (scanController.isLastAction()) {
                            remainingPercent = 100 - displayedPercent;

                            if (remainingPercent == 0) remainingPercent = 1;
                            updatePercentage(1000 / remainingPercent);
                            showResult();
                        }

                        scanController.runNextAction();
                    }
                });
            }
        }, scanType);

        // Type 16 scans the single package named by the "package_name" extra, which must be set
        // before init.
        if (16 == scanType) {
            scanController.setSingleAppInfo(getIntent().getStringExtra("package_name"));
        }

        // init must come before start; start drives the listener callbacks above.
        scanController.init();
        scanController.start();
    }

    /**
     * Removing the old ticker first keeps a single one running; the period is in milliseconds and
     * the initial delay is 0, so the first step comes at once. A scheduler failure is logged and
     * the ticker stays stopped.
     */
    public void updatePercentage(long update) {
        try {
            TaskScheduler.removeScheduledTask(percentTicker);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, update, percentTicker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the rotation, fades the icon out in 100 ms, and only when that ends starts
     * animateToResult.
     */
    private void fadeOutScanIcon(final ArrayList<ScanActionResult> list) {
        ImageView scanIcon = findViewById(ImageView.class, R.id.iv_security_scanning);
        scanIconAnimation.cancel();
        ObjectAnimator scanIconFade = ObjectAnimator.ofFloat(scanIcon, "alpha", 1.0f, 0.0f);
        scanIconFade.setDuration(100);
        scanIconFade.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animateToResult(list);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scanIconFade.start();
    }

    private void animateToResult(final ArrayList<ScanActionResult> list) {
        RelativeLayout scanningInfoLayout = findViewById(RelativeLayout.class, R.id.layout_scan_action);
        ImageView tickIcon = findViewById(ImageView.class, R.id.iv_result_accept);
        RelativeLayout scanItemContainer = findViewById(RelativeLayout.class, R.id.layout_list_container);

        LinearLayout resultContainer = findViewById(LinearLayout.class, R.id.layout_result_accept);

        ObjectAnimator scanInfoFade = ObjectAnimator.ofFloat(scanningInfoLayout, "alpha", 1.0f, 0.0f);
        ObjectAnimator scanItemFade = ObjectAnimator.ofFloat(scanItemContainer, "alpha", 1.0f, 0.0f);

        ObjectAnimator tickAlpha = ObjectAnimator.ofFloat(tickIcon, "alpha", 0.0f, 1.0f);
        ObjectAnimator tickScaleX = ObjectAnimator.ofFloat(tickIcon, "scaleX", 0.1f, 1.0f);
        ObjectAnimator tickScaleY = ObjectAnimator.ofFloat(tickIcon, "scaleY", 0.1f, 1.0f);

        ObjectAnimator resultContainerAlpha = ObjectAnimator.ofFloat(resultContainer, "alpha", 0.0f, 1.0f);

        // All six animators share the 1500 ms duration and run together: scan views fade out while
        // the tick grows from 0.1 scale and fades in.
        AnimatorSet resultSet = new AnimatorSet();
        resultSet.setDuration(1500);
        resultSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Opening the result page comes first; canFinish becomes true in the same call,
                // before the page's 500 ms delayed start runs onFinish.
                openResultPage(false, list);
                canFinish = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        resultSet.play(scanInfoFade).with(scanItemFade).with(tickAlpha).with(tickScaleX).with(tickScaleY).with(resultContainerAlpha);
        resultSet.start();
    }

    /**
     * Blocking finish here keeps a back press from closing the activity while the two animations
     * run.
     */
    private void beginResultTransition(final ArrayList<ScanActionResult> list) {
        canFinish = false;
        fadeOutScanIcon(list);
    }

    private void openResultPage(boolean forcePopupContent, ArrayList<ScanActionResult> list) {
        // true selects SecurityScanResultActivity (problem path) and false selects
        // SecurityResultAdActivity (safe path after the animation).
        final Intent intent = IntentUtils.createActivityStartIntent(this, (forcePopupContent
                ? SecurityScanResultActivity.class : SecurityResultAdActivity.class));
        String parentType = getIntent().getStringExtra("parent_type");
        intent.putExtra("scan_result", list);
        intent.putExtra("parent_type", parentType);
        // The feature extra is 32 for the wifi scan and 64 for every other type.
        intent.putExtra(FeatureFillView.EXTRA_FEATURE, 1 == scanType ? 32 : 64);
        intent.putExtra("back_to_main", shouldBackToMain());

        resultShown = true;

        // The start waits 500 ms and is skipped if the activity is finishing; onFinish then closes
        // this screen and skips the back intent, since resultShown is already true.
        TaskScheduler.scheduleTaskOnUiThread(500, new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    startActivity(intent);
                    onFinish();
                }
            }
        });
    }

    public void showResult() {
        // Guards against the delayed calls landing after the user left.
        if (isFinishing()) {
            return;
        }

        long scanCompletionTime = System.currentTimeMillis();
        AppPrefs.setLong("last_security_scan", scanCompletionTime);

        // Type 1 updates the wifi timestamp and every other type the virus timestamp; the security
        // timestamp is written for all types.
        if (1 == scanType) {
            AppPrefs.setLong("last_wifi_scan", scanCompletionTime);
        } else {
            AppPrefs.setLong("last_virus_scan", scanCompletionTime);
        }

        final ArrayList<ScanActionResult> list = new ArrayList<ScanActionResult>();

        // This local shadows the hasProblem field, so the choice of result page rests only on
        // whether some payload list is non-empty, or the root payload is unsafe; the sticky field
        // set by the callbacks is not read here.
        boolean hasProblem = false;
        // Results are added in ascending action-type order, the same order the list showed.
        for (int i = 0; i < scanItems.size(); i++) {

            ScanActionResult scanResult = scanItems.valueAt(i);
            list.add(scanResult);
            if (scanResult.payload != null) {
                // A list payload counts as a problem when non-empty, any other payload goes
                // through checkResultSafe, and a null payload never counts.
                List payload = scanResult.payload instanceof List ? (List) scanResult.payload : null;
                if (payload == null ? !checkResultSafe(scanResult) : payload.size() > 0) {
                    hasProblem = true;
                }
            }
        }

        // With no problem the safe animation plays before the ad result page; with a problem the
        // scan result page opens directly.
        if (!hasProblem) {
            beginResultTransition(list);
        } else {
            openResultPage(true, list);
        }

        // The event is posted right away, before any animation or delayed page start completes.
        EventBus.getDefault().post(new FeatureFinishedEvent(false, this.getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        resultShown = true;
    }

    /**
     * Network actions are always safe; the root action is unsafe only with a payload that is not
     * ignored; the spite-app and virus actions are unsafe with a non-empty list; any other type is
     * logged and treated as safe.
     */
    private boolean checkResultSafe(ScanActionResult result) {
        switch (result.actionType) {
            case ACTION_ARP_SAFE:
            case ACTION_DNS_SAFE:
            case ACTION_WIFI_ENCRYPT:
            case ACTION_SSL_SAFE:
                return true;
            case ACTION_ROOT_SAFE: {
                if (result.payload != null) {
                    SecurityProblemInfo rootProblem = (SecurityProblemInfo) result.payload;
                    if (!rootProblem.ignored) {
                        return false;
                    }
                }
                return true;
            }
            case ACTION_SPITE_APP:
            case ACTION_VIRUS: {
                if (result.payload != null) {
                    List antiVirusData = (List) result.payload;
                    if (antiVirusData.size() > 0) {
                        return false;
                    }
                }
                return true;
            }
            default:
                Logger.error(new Exception("unhandled Action Result" + result.actionType));
                return true;
        }
    }

    /**
     * Reads the outer activity's scanItems directly, so notifyDataSetChanged after each put is
     * what updates the list.
     */
    class ScanItemAdapter extends BaseAdapter {

        public ScanItemAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return scanItems != null ? scanItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // valueAt takes an index, not a key, so position 0 is the row with the smallest action
            // type.
            return scanItems.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the ID, so IDs change when a smaller key is inserted ahead
            // of a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // The font is applied only when a view is inflated; recycled views keep it.
                convertView = LayoutInflater.from(SecurityScanActivity.this).inflate(R.layout.layout_security_scan_item, null);
                FontHelper.setFontType((TextView) convertView.findViewById(R.id.tvDesc));
            }

            // Rows whose state is not 1 to 4 keep whatever a recycled view last showed.
            ScanActionResult action = (ScanActionResult) getItem(position);
            TextView msg = ViewCache.get(convertView, R.id.tvDesc);
            msg.setText(action.message);

            // States 1 and 2 are still scanning; 3 and 4 are done
            if (action.state == 1 || action.state == 2) {
                ViewCache.get(convertView, R.id.pb_scanning).setVisibility(View.VISIBLE);
                ViewCache.get(convertView, R.id.iv_status).setVisibility(View.GONE);
            } else if (action.state == 3 || action.state == 4) {
                ViewCache.get(convertView, R.id.pb_scanning).setVisibility(View.GONE);
                // The icon follows the result's own hasProblem(), independent of checkResultSafe.
                ViewCache.get(convertView, R.id.iv_status).setBackgroundResource(action.hasProblem() ? R.drawable.ic_result_warn : R.drawable.ic_result_safe);
                ViewCache.get(convertView, R.id.iv_status).setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
