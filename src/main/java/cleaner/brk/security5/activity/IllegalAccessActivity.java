/*
 * Loads the recorded illegal accesses from IllegalAccessDao on a background task. It keeps the
 * ones matching the "package_name" extra and shows each as the app name and a "yyyy-MM-dd HH:mm"
 * time, setting the adapter on the UI thread.
 */
package cleaner.brk.security5.activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.model.pojo.IllegalAccessInfo;
import cleaner.brk.security5.model.repo.IllegalAccessDao;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recorded illegal accesses of the app in "package_name", or of every app when the
 * extra is empty, newest first.
 */
public class IllegalAccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_illegal_access);
        setPageTitle(R.string.page_illegal_access);
        final String packageName = getIntent().getStringExtra("package_name");
        final ListView list = findViewById(ListView.class, R.id.list);
        // The description text shows whenever the list has no rows, both before loading finishes
        // and when nothing matches.
        list.setEmptyView(findViewById(R.id.tv_desc));
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                final List<String> rows = new ArrayList<String>();
                for (IllegalAccessInfo info : IllegalAccessDao.getIllegalAccessInfoList()) {
                    // An empty extra matches every record; otherwise only records with an equal
                    // package name are kept.
                    if (StringUtils.isEmpty(packageName) || packageName.equals(info.packageName)) {
                        // Inserting at index 0 reverses the order the DAO returns. The app name
                        // comes from the package cache.
                        rows.add(0, PackageInfoManager.getInstance().getAppNameFromCache(info.packageName) + "  "
                                + DateFormat.format("yyyy-MM-dd HH:mm", info.timeStamp));
                    }
                }
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set on the UI thread because the rows were built on a background thread.
                        list.setAdapter(new ArrayAdapter<String>(IllegalAccessActivity.this, android.R.layout.simple_list_item_1, rows));
                    }
                });
            }
        });
    }
}
