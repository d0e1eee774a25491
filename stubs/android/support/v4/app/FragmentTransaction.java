// Stand-in for the Android support library's android.support.v4.app.FragmentTransaction: the framework's transaction,
// whose constants (TRANSIT_FRAGMENT_OPEN) it inherits.
package android.support.v4.app;

public abstract class FragmentTransaction extends android.app.FragmentTransaction {
}
