package connection;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import network.Address;
import network.ConnectionPool;
import network.ConnectionSpec;
import network.Headers;
import network.PulseItem;
import network.Response;

import transport.Connection;
import transport.FileNameGenerator;
import transport.StreamState;

/**
 * Callers reach the one implementation through the static instance, so it must be set before any
 * method here is used.
 */
public abstract class ConnectionBridge {
    /**
     * Public and non-final, so any code may replace it; it stays null until assigned, and calling
     * through it before then throws NullPointerException.
     */
    public static ConnectionBridge instance;

    public abstract void sendNotice(Headers.Builder event, String text);
    public abstract void sendNoticeWithValue(Headers.Builder event, String feedId, String articleId);

    public abstract Socket openSocket(ConnectionPool proxy, Address address, FileNameGenerator generator);
    public abstract boolean isSameAddress(Address a, Address b);
    public abstract int getRetryCount(Response.Builder service);
    public abstract boolean isConnectionReusable(ConnectionPool proxy, Connection connection);
    public abstract Connection newConnection(ConnectionPool proxy, Address address, FileNameGenerator generator, PulseItem item);
    public abstract StreamState getStreamState(ConnectionPool proxy);
    public abstract void configureSocket(ConnectionSpec route, SSLSocket socket, boolean enableSni);
    public abstract void releaseConnection(ConnectionPool proxy, Connection connection);
}
