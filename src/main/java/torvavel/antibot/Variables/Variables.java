/*
 * Holds settings, which are read from the loaded configuration on each call. It also holds two
 * per-address maps shared across proxy threads: ping counts, which clearPPS wipes, and a blacklist
 * that nothing here ever resets.
 */
package torvavel.antibot.Variables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.config.Configuration;

public class Variables {

    private final Configuration config;

    private final Map<String, Integer> pps = new ConcurrentHashMap<>();
    private final Map<String, Boolean> blackList = new ConcurrentHashMap<>();

    public Variables(Configuration config) {
        this.config = config;
    }

    public boolean getNotifications() {
        return config.getBoolean("notifications");
    }

    public int getMaxPPS() {
        return config.getInt("maxPPS");
    }

    public int getPPS(String ip) {
        return pps.getOrDefault(ip, 0);
    }

    public void addPPS(String ip) {
        // Starts a new address at 1 or adds 1 atomically, so three handshakes from one address
        // give 3.
        pps.merge(ip, 1, Integer::sum);
    }

    public void clearPPS() {
        pps.clear();
    }

    public boolean getBlackList(String ip) {
        // An address that was never set reads as not blacklisted.
        return blackList.getOrDefault(ip, false);
    }

    public void setBlackList(String ip, boolean blackListed) {
        blackList.put(ip, blackListed);
    }
}
