/*
 * Two checks that share a per-IP blacklist kept in Variables. handshakeCheck blacklists an IP
 * whose count from getPPS has reached getMaxPPS, and proxyPingCheck removes the ping response for
 * any blacklisted IP. So an IP marked in the first check loses its ping replies in the second.
 * Both can send a notification to the console and to players holding ab.notifications.
 */
package torvavel.antibot.Checks;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.command.ConsoleCommandSender;

import torvavel.antibot.Variables.Messages;
import torvavel.antibot.Variables.Variables;

public class PingRateLimit {

    private final Variables variables;

    private final Messages messages;

    public PingRateLimit(Variables variables, Messages messages) {
        this.variables = variables;

        this.messages = messages;
    }

    public final void handshakeCheck(String ip) {

        int pps = variables.getPPS(ip);
        int maxPPS = variables.getMaxPPS();

        // The limit counts as reached at equality: with maxPPS 10, a pps of 10 already blacklists
        // the IP.
        if(pps >= maxPPS) {
            // Blacklisting comes before the notification toggle, so it takes effect even with
            // notifications off.
            variables.setBlackList(ip, true);

            if(!variables.getNotifications()) {
                return;
            }

            ConsoleCommandSender consoleCommandSender = ConsoleCommandSender.getInstance();

            String notification = messages.getNotification("PingRatelimit", "PPS", ip);

            consoleCommandSender.sendMessage(notification);

            for(ProxiedPlayer proxiedPlayer : BungeeCord.getInstance().getPlayers()) {
                if(proxiedPlayer.hasPermission("ab.notifications")) {
                    proxiedPlayer.sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(notification));
                }
            }
        }
    }

    /**
     * Nothing is counted here; this only acts on a blacklist entry that was already set.
     */
    public final void proxyPingCheck(ProxyPingEvent event, String ip) {

        boolean blackListed = variables.getBlackList(ip);

        ServerPing serverPing = event.getResponse();

        // When there is no response to remove, the method returns without notifying, even for a
        // blacklisted IP.
        if(serverPing == null) {
            return;
        }

        if(blackListed) {
            // Setting the response to null is how a blacklisted IP loses its ping reply. The
            // notification after it is optional.
            event.setResponse(null);

            if(!variables.getNotifications()) {
                return;
            }

            ConsoleCommandSender consoleCommandSender = ConsoleCommandSender.getInstance();

            String notification = messages.getNotification("PingBlackList", "PPS", ip);

            consoleCommandSender.sendMessage(notification);

            for(ProxiedPlayer proxiedPlayer : BungeeCord.getInstance().getPlayers()) {
                if(proxiedPlayer.hasPermission("ab.notifications")) {
                    proxiedPlayer.sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(notification));
                }
            }
        }
    }
}
