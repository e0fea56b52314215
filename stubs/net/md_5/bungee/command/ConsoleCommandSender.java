package net.md_5.bungee.command;

import net.md_5.bungee.api.ProxyServer;

/** Stand-in for the BungeeCord proxy's console: writes what it is sent to the proxy's logger. */
public final class ConsoleCommandSender {

    public static ConsoleCommandSender getInstance() {
        // Returns a fresh object on every call, unlike BungeeCord's, which hands back one shared
        // console sender.
        return new ConsoleCommandSender();
    }

    public void sendMessage(String message) {
        ProxyServer.getInstance().getLogger().info(message);
    }
}
