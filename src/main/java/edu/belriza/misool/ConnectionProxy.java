package edu.belriza.misool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * One real connection opened by a DataSource. The Connection handed to callers passes every call to
 * the real one, except close(), which gives this proxy back to its pool.
 */
public class ConnectionProxy implements InvocationHandler
{
  private Connection conn = null;
  private DataSource dataSource = null;
  private Connection proxyConnection = null;
  private long lastAccessTime = 0;

  public ConnectionProxy(Connection conn, DataSource dataSource) {
    this.conn = conn;
    this.dataSource = dataSource;
    this.proxyConnection = (Connection)Proxy.newProxyInstance(ConnectionProxy.class.getClassLoader(),
      new Class[] { Connection.class }, this);
    this.lastAccessTime = System.currentTimeMillis();
  }

  public Connection getConnection() {
    return proxyConnection;
  }

  public long getLastAccessTime() {
    return lastAccessTime;
  }

  /**
   * Really closes the real connection.
   */
  public void close()
    throws SQLException
  {
    conn.close();
  }

  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    lastAccessTime = System.currentTimeMillis();
    if ("close".equals(method.getName())) {
      // releaseConnection is not synchronized: hold the pool's monitor to hand this proxy back and
      // wake a caller waiting in getFreeConnection.
      synchronized (dataSource) {
        dataSource.releaseConnection(this);
        dataSource.notify();
      }
      return null;
    }
    try {
      return method.invoke(conn, args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }
}
