/*
 * Settings menu for the app locker. Clicks on the bound views all go through onClick, which opens
 * the illegal-access list, a dialog for choosing the lock type, or an email form shown in place of
 * the menu list. Picking a type writes it into the static PasswordHelper.inputType, returns
 * RESULT_FIRST_USER and closes the page. The email form stores the address in LockerPrefs only if
 * the first field is a valid email and both fields match. passwordTypes is filled once in
 * onCreate; the adapter and the dialog's item listener both read it, so its order decides which
 * type each list position stands for.
 */
package cleaner.brk.security5.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.password.PasswordHelper;
import cleaner.brk.security5.manager.FontHelper;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.StringUtils;
import cleaner.brk.security5.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import thirdparty.locker.util.LockerPrefs;

public class ChildLockerMenuActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Position in this list is the row position in the type dialog and the index used when a row
     * is tapped.
     */
    private List<PwdTypeItem> passwordTypes = new ArrayList<PwdTypeItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_child_locker_menu);
		findViewById(TextView.class, R.id.tv_title).setText(R.string.app_locker_setting);
        FontHelper.setFontTypeForIds(getWindow().getDecorView(), new int[]{R.id.tv_change_pwd});

		// Routes clicks on these five views to onClick below. rootView has no case there, so its
		// click falls to the empty default and does nothing.
		bindClicks(new int[] {R.id.rootView, R.id.layout_change_password, R.id.layout_illegal_access_entry,
				R.id.layout_change_email, R.id.set_security_email_Confirm}, this);

		// The order of the adds fixes the rows: the four-digit type is row 0 and the pattern type
		// is row 1.
		PwdTypeItem digitalItem = new PwdTypeItem(ResourceUtils.getString(R.string.lock_dialog_item_number_pw_4), PasswordHelper.InputType.DIGITS4);
        PwdTypeItem patternItem = new PwdTypeItem(ResourceUtils.getString(R.string.lock_dialog_item_pattern_pw), PasswordHelper.InputType.PATTERN);

        passwordTypes.add(digitalItem);
        passwordTypes.add(patternItem);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Passes an empty package_name extra and finishes this menu, so pressing back in the list does
	 * not come back here.
	 */
	public void onViewIllegalAccessList(View v) {
		Intent it = new Intent(this, IllegalAccessActivity.class);
		it.putExtra("package_name", "");
		startActivity(it);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.layout_illegal_access_entry: onViewIllegalAccessList(v);break;
            case R.id.layout_change_password: showPwdTypeMenu(); break;
            case R.id.layout_change_email: showChangeEmail(); break;

			case R.id.set_security_email_Confirm:
				Log.d("pwd","email confirmed.");
				saveEmail();
				break;

            default:
		}
	}

		/**
		 * 校验并保存新的邮箱地址
		 */

		private void saveEmail(){
			// Reads the two fields of the form that showChangeEmail made visible.
			EditText mail1=findViewById(R.id.email_set_1st);
			mail1.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			EditText mail2=findViewById(R.id.email_set_2nd);
			mail2.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			String s1=mail1.getText().toString();
			String s2=mail2.getText().toString();

			if(!StringUtils.isEmail(s1)){
				ToastUtils.showToast(ResourceUtils.getString(R.string.lock_email_dialog_tips2), Toast.LENGTH_SHORT);
			}
			else if(!s1.equals(s2)){
				ToastUtils.showToast(ResourceUtils.getString(R.string.lock_email_dialog_tips3), Toast.LENGTH_SHORT);
			}
			else{
				Log.d("pwd",mail2.getText().toString());
				// This branch is reached only when both fields hold the same valid address, so
				// storing the second field's text stores the checked value.
				LockerPrefs emailPrefs = new LockerPrefs(ApplicationEx.getInstance());
				emailPrefs.putString(R.string.pref_key_lock_emailaddr, mail2.getText().toString());
				emailPrefs.apply();
				ToastUtils.showToast(ResourceUtils.getString(R.string.email_set_successfully), Toast.LENGTH_SHORT);
				finish();
			}

		}
	
	/**
	 * 修改邮箱地址
	 */
	private void showChangeEmail(){
		// Swaps views inside this same activity instead of starting a new one; the title changes
		// and the menu list is hidden behind the form.
		findViewById(TextView.class, R.id.tv_title).setText(ResourceUtils.getString(R.string.change_email));
		findViewById(R.id.locker_menu_items).setVisibility(View.GONE);
		findViewById(R.id.email_set).setVisibility(View.VISIBLE);

	}
	
	/**
	 * 修改默认加锁样式
	 */
    private void showPwdTypeMenu(){
        Log.d("pwd","showPwdtypechooseMenu() executed.");
        // A dialog cannot be attached to a window that is going away, so nothing is built while
        // the page is finishing.
        if (isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(ChildLockerMenuActivity.this, R.style.dialog);
        View   pwdTypeLayout = View.inflate(ChildLockerMenuActivity.this, R.layout.dialog_pwd_type_set, null);
        // Tapping outside dismisses the dialog without changing the type or the result code.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(pwdTypeLayout);
        
        ListView listOfPwdType = pwdTypeLayout.findViewById(R.id.list_of_pwdtype);
        listOfPwdType.setAdapter(new PwdTypeAdapter());
        listOfPwdType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				// The adapter's count is passwordTypes.size(), so the tapped position is always a
				// valid index here. The static field is then shared with every other reader of
				// PasswordHelper.
				PasswordHelper.inputType = passwordTypes.get(position).getType();
				// The result code RESULT_FIRST_USER tells the caller that a type was picked. In this
				// class it is set only on this path.
				ChildLockerMenuActivity.this.setResult(RESULT_FIRST_USER);
				ChildLockerMenuActivity.this.finish();
				
			}
		});
        dialog.show();

    }

    
    /**
     * Shows one row per entry in passwordTypes; an item's id is just its position.
     */
    private class PwdTypeAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return passwordTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return passwordTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and does not reuse convertView.
			View itemView = View.inflate(ChildLockerMenuActivity.this, R.layout.layout_lock_pwdtype_choose_item, null);
			TextView tvPwdType = itemView.findViewById(R.id.tv_pwdtype);
			ImageView ivSelected = itemView.findViewById(R.id.iv_pwdtype_checked);

			tvPwdType.setText(passwordTypes.get(position).getLabel());
			// Types are compared with ==, by reference. Only the row matching the current
			// PasswordHelper.inputType gets the check mark, and if none matches, no row is
			// checked.
			if(PasswordHelper.inputType == passwordTypes.get(position).getType()){
				ivSelected.setVisibility(View.VISIBLE);
			} else {
				ivSelected.setVisibility(View.GONE);
			}
			return itemView;
		}
    	
    }
    
    /**
     * Pairs a display label with a lock type.
     */
    private class PwdTypeItem{
		

		private String label;
		private PasswordHelper.InputType type;


    	public PwdTypeItem(String label, PasswordHelper.InputType type) {
			super();
			this.label = label;
			this.type = type;
		}
		public String getLabel() {
			return label;
		}
		public PasswordHelper.InputType getType(){
    		return type;
    	}
    }
}
