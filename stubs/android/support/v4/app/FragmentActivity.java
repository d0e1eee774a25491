// Stand-in for the Android support library's android.support.v4.app.FragmentActivity: hands on to the framework's Activity
// and its FragmentManager.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
