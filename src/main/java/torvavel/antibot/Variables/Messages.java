/*
 * Reads message templates from the shared configuration on each call. It turns & colour codes into
 * section-sign codes before filling %check%, %type% and %ip%, so an & inside an inserted address
 * stays literal.
 */
package torvavel.antibot.Variables;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;

public class Messages {

    private final Configuration config;

    public Messages(Configuration config) {
        this.config = config;
    }

    public String getNotification(String check, String type, String ip) {
        return ChatColor.translateAlternateColorCodes('&', config.getString("notification"))
                .replace("%check%", check).replace("%type%", type).replace("%ip%", ip);
    }

    public String getPacketKick() {
        return ChatColor.translateAlternateColorCodes('&', config.getString("packetKick"));
    }
}
