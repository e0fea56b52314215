/*
 * Kicks a player who, two seconds after a server switch, is on a server but has still not reported
 * a client locale. packetCheck captures the player and IP at once, then hands the test to the
 * proxy scheduler, so all the real work runs later on a scheduler thread. Variables decides
 * whether notifications go out, and Messages supplies their text and the kick reason.
 */
package torvavel.antibot.Checks;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;

import torvavel.antibot.Variables.Messages;
import torvavel.antibot.Variables.Variables;

public class Packet {

    private Plugin plugin;

    private Variables variables;
    private Messages messages;

    public Packet(Plugin plugin, Variables variables, Messages messages) {
        this.plugin = plugin;

        this.variables = variables;
        this.messages = messages;
    }

    public final void packetCheck(ServerSwitchEvent event) {
        TaskScheduler scheduler = ProxyServer.getInstance().getScheduler();

        final ProxiedPlayer player = event.getPlayer();
        // The IP is read now, before the delay, so the notification has it even if the player
        // leaves before the task runs.
        final String ip = player.getAddress().getAddress().getHostAddress();

        // A player who is already gone gets no task scheduled.
        if(!player.isConnected()) {
            return;
        }

        // The task runs once, 2000 ms later, and is owned by this plugin.
        scheduler.schedule(plugin, () -> {
            ConsoleCommandSender console = ConsoleCommandSender.getInstance();

            // Server and locale are read when the task runs, not when the event fires. If the
            // player left during the delay, server is null and nothing happens.
            Server server = player.getServer();
            Locale locale = player.getLocale();

            // A client still on a server without having sent its settings is treated as a bot
            if(server == null || locale != null) {
                return;
            }

            if(variables.getNotifications()) {
                String notification = messages.getNotification("Packet", "CPS", ip);

                console.sendMessage(notification);

                // Only online players holding ab.notifications get the notice, shown on the action
                // bar.
                for(ProxiedPlayer proxiedPlayer : BungeeCord.getInstance().getPlayers()) {
                    if(proxiedPlayer.hasPermission("ab.notifications")) {
                        proxiedPlayer.sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(notification));
                    }
                }
            }

            // The disconnect happens whether or not notifications are on.
            player.disconnect(new TextComponent(messages.getPacketKick()));
        }, 2000, TimeUnit.MILLISECONDS);

    }
}
