package arg.prefs;

/**
 * Marks the preferences node of the V_ARG vendor; Vendor.PrefsPath returns this class.
 */
public final class App {
}
