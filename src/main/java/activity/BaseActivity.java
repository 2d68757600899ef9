package activity;

import android.app.Activity;

/** Base of the app's own activities. */
public class BaseActivity extends Activity {
}
