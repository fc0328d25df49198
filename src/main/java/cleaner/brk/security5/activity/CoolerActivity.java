/*
 * Cools in three steps: a background thread gathers the cleanable running apps, the UI thread
 * hands them to MemoryCleanManager, and the clean's finish callback measures again and moves on to
 * CoolerResultActivity. The cooledAppCache, written in cool and read in onCreate, links one
 * cooling to the next, so an app already stopped is not counted again while its pid is unchanged.
 * orgTemperature is the reading taken before the clean and is the baseline for the drop.
 */
package cleaner.brk.security5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.MemoryCleanManager;
import cleaner.brk.security5.model.pojo.ItemState;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.ChargingTimeEstimator;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.PackageUtil;

import java.util.ArrayList;

/**
 * CPU cooler: stops the running apps that load the CPU, then measures the temperature again and
 * opens CoolerResultActivity with the degrees dropped.
 */
public class CoolerActivity extends BaseActivity {
    private int orgTemperature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler);
        setPageTitle(R.string.page_cooler);
        // The notification opens this page without a reading, so it is taken here.
        orgTemperature = getIntent().getIntExtra("org_temperature", ChargingTimeEstimator.getDeviceTemperature(this));
        findViewById(TextView.class, R.id.tv_cpu_temp).setText(orgTemperature + "℃");
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ItemState> items = MemoryCleanManager.getInstance().getCanCleanList(true, true);
                // Apps already stopped by an earlier cooling with the same pid are skipped.
                for (int i = items.size() - 1; i >= 0; i--) {
                    ItemState cached = AppPrefs.cooledAppCache.get(items.get(i).name);
                    if (cached != null && cached.pid == items.get(i).pid) {
                        // Walking from the end means a removal only shifts entries already
                        // checked.
                        items.remove(i);
                    }
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The scan can end after the user has left the page; then no clean is
                        // started.
                        if (!isFinishing()) {
                            cool(items);
                        }
                    }
                });
            }
        });
    }

    private void cool(ArrayList<ItemState> items) {
        MemoryCleanManager.getInstance().doMemoryClean(new MemoryCleanManager.MemoryCleanListener() {
            @Override
            public void onCleanStart() {
            }

            @Override
            public void onClean(String packageName, long memory) {
                findViewById(TextView.class, R.id.tv_desc).setText(PackageUtil.getNameByPackage(packageName));
            }

            @Override
            public void onCleanFinish() {
                showResult();
            }
        }, items, 200);
        // Each item is recorded with its pid; an entry whose pid later differs no longer matches
        // the check in onCreate, so that app is cooled again.
        for (ItemState item : items) {
            AppPrefs.cooledAppCache.put(item.name, item);
        }
    }

    private void showResult() {
        if (isFinishing()) {
            return;
        }
        int temperature = ChargingTimeEstimator.getDeviceTemperature(this);
        // A rise is reported as no drop: 45 before and 41 after gives 4, while 45 before and 47
        // after gives 0.
        long dropped = Math.max(0, orgTemperature - temperature);
        AppPrefs.setLong("last_cooler_time", System.currentTimeMillis());
        // Stores orgTemperature minus the drop, so 45 and 41 keep 41, while 45 and 47 keep 45.
        AppPrefs.setKeepTemperature((int) (orgTemperature - dropped));
        Intent intent = IntentUtils.createActivityStartIntent(this, CoolerResultActivity.class);
        intent.putExtra("intent_data", dropped);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        finish();
    }
}
