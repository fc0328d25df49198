package cleaner.brk.security5.activity;

/**
 * Declares no members; all its behavior comes from BaseActivity.
 */
public class IllegalAccessActivity extends BaseActivity {
}
