/*
 * Sort-order menu for the CPU list. Tapping one of three rows stores its code under
 * "cpu_sort_type" in AppPrefs and closes the menu. Tapping the background closes it without a
 * change.
 */
package cleaner.brk.security5.activity;

import android.os.Bundle;
import android.view.View;

import cleaner.brk.security5.R;
import cleaner.brk.security5.manager.AppPrefs;

public class CpuMenuActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cpu_menu);
		bindClickListeners();
	}

	private void bindClickListeners() {
		findViewById(R.id.rootView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CpuMenuActivity.this.finish();
			}
		});
		findViewById(R.id.menu_cpu).setOnClickListener(this);
		findViewById(R.id.menu_pid).setOnClickListener(this);
		findViewById(R.id.menu_memory).setOnClickListener(this);			
	}

	@Override
	public void onClick(View v) {
		// sort types: 0 = cpu, 1 = pid, 2 = memory
		switch (v.getId()) {
		case R.id.menu_pid:
				AppPrefs.setInt("cpu_sort_type", 1);
			break;
		case R.id.menu_cpu:
				AppPrefs.setInt("cpu_sort_type", 0);
			break;
		case R.id.menu_memory:
				AppPrefs.setInt("cpu_sort_type", 2);
			break;
		default:
			break;
		}
		// Every click reaching here closes the menu, including ids that no case matches.
		finish();
	}

}
