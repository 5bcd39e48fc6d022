package gui.view;

import com.pathomation.Core;

/**
 * Settings of the extension, read from Java system properties, and the session with the core,
 * opened once when the class loads.
 */
public class DataStorage {

    public static String url = System.getProperty("pma.url");
    public static String name = System.getProperty("pma.username");
    public static String password = System.getProperty("pma.password");
    public static String pathForQ = System.getProperty("pma.slide");
    public static String versionBuildNumber = "Save annotations 1.0";
    public static String sessionIdCore = reInvokeSessionID();

    /** Logs in again; null when the core refuses or does not answer. */
    public static String reInvokeSessionID() {
        return Core.connect(url, name, password);
    }

    /** The factor that coordinates are multiplied by on the core (pma.scale, 1 when unset). */
    public static double scaleDifPercent() {
        return Double.parseDouble(System.getProperty("pma.scale", "1"));
    }
}
