/*
 * Hands out JDBC connections opened through DriverManager in one of three ways fixed at
 * construction: URL only, URL with user and password, or URL with Properties. Idle connections
 * wait in a bounded blocking queue. getConnection polls that queue, opens new connections when it
 * is empty, and wraps each one in a ConnectionDelegate that holds this pool. returnObject puts
 * still-open connections back, and a weak list records every created connection so that dispose
 * can close them all.
 */
package de.brilaro.core.jdbc.simplepool;

import de.brilaro.core.collections.WeakLinkedList;
import de.brilaro.core.jdbc.ConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple connection pool. It does not check or refresh outdated pooled connections, so
 * a connection handed out may already have been closed by the database server.
 */
public class ConnectionPoolSimple implements ConnectionPool {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Incremented for each created connection and decremented for each returned one; it only
     * counts and does not limit how many are opened.
     */
    private AtomicInteger openConns = new AtomicInteger();

    private String url;
    private String pwd;
    private String user;
    private Properties properties;
    private Type type;

    private LinkedBlockingQueue<Connection> pool;
    /**
     * Weakly referenced record of each connection ever opened, which dispose closes; adding to it
     * and iterating it are both synchronized on pool.
     */
    private WeakLinkedList<Connection> allEverCreatedConnections;

    @Override
    public String getURL() {
        return url;
    }

    private ConnectionPoolSimple(String url, String pwd, String user, Properties properties, Type type) {
        this.url = url;
        this.pwd = pwd;
        this.user = user;
        this.properties = properties;
        this.type = type;

        // At most 100 idle connections are queued; when the queue is full, offer drops a
        // connection without error, while add in returnObject throws IllegalStateException.
        pool = new LinkedBlockingQueue<>(100);
        allEverCreatedConnections = new WeakLinkedList<>();
    }

    public ConnectionPoolSimple(String url) {
        this(url, null, null, null, Type.url);
    }

    public ConnectionPoolSimple(String url, String user, String pwd) {
        // The private constructor takes pwd before user, so the arguments are passed in that
        // swapped order here.
        this(url, pwd, user, null, Type.urluserpwd);
    }

    public ConnectionPoolSimple(String url, Properties properties) {
        this(url, null, null, properties, Type.urlproperties);
    }

    private Connection createNewConnection() throws SQLException {
        switch (type) {
            case url:
                return DriverManager.getConnection(url);
            case urluserpwd:
                return DriverManager.getConnection(url, user, pwd);
            case urlproperties:
                return DriverManager.getConnection(url, properties);
            default:
                // Reached only if Type gains a constant without a matching case.
                throw new InternalError();
        }
    }

    private enum Type {
        url,
        urluserpwd,
        urlproperties
    }

    private void createNewConn() throws SQLException {

        Connection conn = createNewConnection();


        // The new connection goes into the shared queue rather than straight to the caller;
        // getConnection polls it back out, so another thread may take it first.
        pool.offer(conn);

        // Locked on pool so that this add cannot interleave with dispose iterating the list.
        synchronized (pool) {
            openConns.incrementAndGet();
            allEverCreatedConnections.add(conn);
        }

    }

    @Override
    public void dispose() {
        // A close failure is logged and the loop continues, so one failing connection does not
        // stop the others from being closed.
        synchronized (pool) {

            for (Connection c : allEverCreatedConnections) {
                try {
                    c.close();
                } catch (SQLException ex) {
                    logger.warn("cannot dispose", ex);

                }
            }
        }
        pool.clear();
        allEverCreatedConnections.clear();
    }

    void returnObject(Connection connection) {
        try {
            // A closed connection is not requeued, but it still counts as returned in openConns.
            if (!connection.isClosed()) {
                pool.add(connection);
            }

            openConns.decrementAndGet();
        } catch (SQLException ex) {
            logger.warn("reuse not possible", ex);
        }

    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection conn = pool.poll();

        // Loops because a concurrent caller may poll the freshly opened connection first; each
        // pass opens one more until this thread gets one. Example: two threads find the queue
        // empty, each opens a connection, and each polls one back.
        while (conn == null) {
            createNewConn();
            conn = pool.poll();
        }

        // Callers get the wrapper, which carries this pool, not the driver connection.
        return new ConnectionDelegate(this, conn);

    }

    private static final boolean DEBUG = false;
}
