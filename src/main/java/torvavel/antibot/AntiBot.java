/*
 * Loads config.yml from the plugin's data folder, copying the bundled default there on first
 * start. It builds the shared Variables and Messages objects and hands them to the ping-rate check
 * and the packet check. Each handshake first raises that address's ping count; proxy pings are
 * then judged against the same counts. A task clears every count once a second, so the limit
 * applies per one-second window. Server switches go to the packet check.
 */
package torvavel.antibot;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.event.PlayerHandshakeEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

import torvavel.antibot.Checks.Packet;
import torvavel.antibot.Checks.PingRateLimit;
import torvavel.antibot.Variables.Messages;
import torvavel.antibot.Variables.Variables;

public class AntiBot extends Plugin implements Listener {

    private Variables variables;

    private PingRateLimit pingRateLimit;
    private Packet packet;

    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "config.yml");

        try {
            // Copies only when the file is absent, so edits made to it survive restarts.
            if(!file.exists()) {
                // The folder must exist before Files.copy, which fails when the target's parent
                // directory is missing.
                getDataFolder().mkdirs();
                Files.copy(getResourceAsStream("config.yml"), file.toPath());
            }

            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);

            variables = new Variables(config);
            Messages messages = new Messages(config);

            pingRateLimit = new PingRateLimit(variables, messages);
            packet = new Packet(this, variables, messages);
        } catch(IOException exception) {
            // Any read or copy failure aborts enabling before the listener and the reset task are
            // set up.
            throw new UncheckedIOException(exception);
        }

        getProxy().getPluginManager().registerListener(this, this);
        // PPS is pings per second
        getProxy().getScheduler().schedule(this, variables::clearPPS, 1, 1, TimeUnit.SECONDS);
    }

    @EventHandler
    public void onHandshake(PlayerHandshakeEvent event) {
        String ip = event.getConnection().getAddress().getAddress().getHostAddress();

        // Counting comes before handshakeCheck, so anything it reads from the counts already
        // includes this handshake.
        variables.addPPS(ip);
        pingRateLimit.handshakeCheck(ip);
    }

    @EventHandler
    public void onProxyPing(ProxyPingEvent event) {
        pingRateLimit.proxyPingCheck(event, event.getConnection().getAddress().getAddress().getHostAddress());
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        packet.packetCheck(event);
    }
}
