/*
 * Stand-in for the host platform (kd.bos), which can't be had here: the host's settings, read from
 * the in-memory store (a run's input sets them).
 */
package kd.bos.servicehelper;

import kd.bos.host.HostStore;

public class SettingServiceHelper {

    /** The setting's value; null when it is unset. */
    public static String getSetting(String name) {
        return HostStore.settings().get(name);
    }
}
