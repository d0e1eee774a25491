// Stand-in for the Android support library's android.support.v4.app.Fragment: hands on to the framework's android.app.Fragment.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
