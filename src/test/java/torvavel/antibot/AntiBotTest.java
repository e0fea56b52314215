/*
 * Boots a real PluginManager against a mocked BungeeCord whose plugins folder is target/, so the
 * built plugin is detected, loaded and enabled there. The scheduler mock only records tasks. The
 * tests therefore capture the per-second reset and the delayed packet checks and run them by hand.
 * Of the two online players, only admin holds ab.notifications.
 */
package torvavel.antibot;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.*;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import org.junit.*;
import org.mockito.ArgumentCaptor;

public class AntiBotTest {

    private static final BungeeCord proxy = mock(BungeeCord.class);
    private static final Logger console = spy(Logger.getAnonymousLogger());
    private static final TaskScheduler scheduler = mock(TaskScheduler.class);
    private static final ProxiedPlayer admin = mock(ProxiedPlayer.class), guest = mock(ProxiedPlayer.class);
    private static PluginManager pluginManager;

    // target/ is the plugins folder; old settings go first
    @BeforeClass
    public static void startProxy() {
        // With the file gone, onEnable copies the bundled default, so values such as maxPPS match
        // what the tests expect.
        new File("target/Security/config.yml").delete();
        when(proxy.getLogger()).thenReturn(console);
        when(proxy.getPluginsFolder()).thenReturn(new File("target"));
        when(proxy.getScheduler()).thenReturn(scheduler);
        when(proxy.getPlayers()).thenReturn(Arrays.asList(admin, guest));
        when(admin.hasPermission("ab.notifications")).thenReturn(true);
        // Must come before enabling, because plugin and console code reach the proxy through
        // ProxyServer.getInstance().
        ProxyServer.setInstance(proxy);

        pluginManager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        pluginManager.detectPlugins(proxy.getPluginsFolder());
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * Fires a handshake before the ping, as a real client does, so the address is counted. A null
     * response afterwards is read as an unanswered ping.
     */
    private static boolean pingAnswered(String ip) {
        PendingConnection connection = mock(PendingConnection.class);
        when(connection.getAddress()).thenReturn(new InetSocketAddress(ip, 0));

        pluginManager.callEvent(new PlayerHandshakeEvent(connection, null));
        return pluginManager.callEvent(new ProxyPingEvent(connection, new ServerPing(), (event, error) -> { })).getResponse() != null;
    }

    private static ProxiedPlayer player(Locale locale, boolean connected) {
        ProxiedPlayer player = mock(ProxiedPlayer.class);
        when(player.getAddress()).thenReturn(new InetSocketAddress("127.0.0.4", 0));
        when(player.isConnected()).thenReturn(connected);
        when(player.getServer()).thenReturn(mock(Server.class));
        when(player.getLocale()).thenReturn(locale);
        return player;
    }

    @Test
    public void pingFloodBlacklistsTheIp() {
        ArgumentCaptor<Runnable> clearCounts = ArgumentCaptor.forClass(Runnable.class);
        // This passes only if onEnable scheduled one repeating task every second; capturing it
        // lets the test run the reset itself.
        verify(scheduler).schedule(any(Plugin.class), clearCounts.capture(), eq(1L), eq(1L), eq(TimeUnit.SECONDS));

        for(int ping = 1; ping < 10; ping++) {
            assertTrue(pingAnswered("127.0.0.3"));
        }
        clearCounts.getValue().run();

        // maxPPS is 10 in the shipped config.yml
        for(int ping = 1; ping <= 11; ping++) {
            // Pings 1 to 9 must be answered, while pings 10 and 11 must not.
            assertEquals(ping < 10, pingAnswered("127.0.0.2"));
        }
        // A different address, counted from zero since the reset, is still answered.
        assertTrue(pingAnswered("127.0.0.3"));

        verify(console, times(2)).info(contains("PingRatelimit (PPS) 127.0.0.2"));
        verify(console, times(2)).info(contains("PingBlackList (PPS) 127.0.0.2"));
        verify(admin, atLeastOnce()).sendMessage(eq(ChatMessageType.ACTION_BAR), any(BaseComponent[].class));
        // Notifications must reach only players holding ab.notifications.
        verify(guest, never()).sendMessage(any(ChatMessageType.class), any(BaseComponent[].class));
    }

    @Test
    public void packetCheckKicksAClientWithoutSettings() {
        ProxiedPlayer bot = player(null, true), client = player(Locale.US, true), gone = player(null, false);
        for(ProxiedPlayer player : Arrays.asList(bot, client, gone)) {
            pluginManager.callEvent(new ServerSwitchEvent(player, null));
        }

        ArgumentCaptor<Runnable> tasks = ArgumentCaptor.forClass(Runnable.class);
        // Three switches but only two scheduled checks, so the test expects the disconnected
        // player to be skipped.
        verify(scheduler, times(2)).schedule(any(Plugin.class), tasks.capture(), eq(2000L), eq(TimeUnit.MILLISECONDS));
        // Runs the delayed checks now instead of after the 2000 ms delay.
        tasks.getAllValues().forEach(Runnable::run);

        // The player with no locale is kicked, while the one reporting Locale.US stays.
        verify(bot).disconnect(any(BaseComponent.class));
        verify(client, never()).disconnect(any(BaseComponent.class));
        verify(console).info(contains("Packet (CPS) 127.0.0.4"));
    }
}
