/*
 * Declares an abstract set of hooks over OkHttp connection-pool, socket and response types,
 * reached through the static instance field. No implementation is shown.
 */
package connection;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Route;
import okhttp3.Response;

import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.connection.RouteDatabase;

public abstract class ConnectionBridge {
    /**
     * Null until some code assigns an implementation, so any call through it before then throws
     * NullPointerException.
     */
    public static ConnectionBridge instance;

    public abstract void sendNotice(Headers.Builder event, String text);
    public abstract void sendNoticeWithValue(Headers.Builder event, String feedId, String articleId);

    public abstract Socket openSocket(ConnectionPool proxy, Address address, StreamAllocation generator);
    public abstract boolean isSameAddress(Address a, Address b);
    public abstract int getRetryCount(Response.Builder service);
    public abstract boolean isConnectionReusable(ConnectionPool proxy, RealConnection connection);
    public abstract RealConnection newConnection(ConnectionPool proxy, Address address, StreamAllocation generator, Route item);
    public abstract RouteDatabase getStreamState(ConnectionPool proxy);
    public abstract void configureSocket(ConnectionSpec route, SSLSocket socket, boolean enableSni);
    public abstract void releaseConnection(ConnectionPool proxy, RealConnection connection);
}
