/*
 * Abstract and empty here, so only a mock can serve, unlike BungeeCord's concrete proxy class.
 */
package net.md_5.bungee;

import net.md_5.bungee.api.ProxyServer;

/** Stand-in for the BungeeCord proxy, which no registry serves: the running ProxyServer. */
public abstract class BungeeCord extends ProxyServer {

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }
}
