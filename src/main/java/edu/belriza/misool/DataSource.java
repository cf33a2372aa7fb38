/*
 * Keeps a pool of database connections, each wrapped in a ConnectionProxy, for one set of settings
 * read from a map of "misool." keys. The first getConnection loads the driver and opens minCount
 * connections into the free list. Later calls take the free proxy that has waited longest and
 * close any left idle too long. If none is free, a new connection is opened while curCount is
 * below maxCount; otherwise the call waits timeout ms and tries once more. Optionally a test query
 * checks each proxy before it is handed out. releaseConnection puts a proxy back on the free list.
 */
package edu.belriza.misool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataSource
{
  /**
   * Proxies are taken from index 0 and appended at the end, so the one released longest ago is
   * reused first.
   */
  private List freeConnections = null;
  private String driverClass = null;
  private String dbUrl = null;
  private String userName = null;
  private String password = null;
  private int minCount = 5;
  private int maxCount = 15;
  private boolean testBefore = false;
  private String testSql = "SELECT 1";
  /**
   * Counts open proxies, both free and handed out; a new connection is opened only while this is
   * below maxCount.
   */
  private int curCount = 0;
  private long timeout = 3000;
  /**
   * Milliseconds a free proxy may sit unused before getFreeConnection closes it: 5 * 60000 =
   * 300000, five minutes.
   */
  private long idle = 5 * 60000;
  /**
   * Set by initialize, so the driver load and the minCount opens happen on the first getConnection
   * only.
   */
  private boolean initialized = false;

  /**
   * Keys absent from prop keep the field defaults. A non-numeric count or time throws
   * NumberFormatException. test-before is true only for "true" in any letter case.
   */
  public DataSource(HashMap prop) {
    freeConnections = new ArrayList();
    driverClass = (String)prop.get("misool.driver");
    dbUrl = (String)prop.get("misool.url");
    userName = (String)prop.get("misool.user");
    password = (String)prop.get("misool.password");

    if (prop.get("misool.minimum-connection-count") != null) {
      minCount = Integer.parseInt((String)prop.get("misool.minimum-connection-count"));
    }

    if (prop.get("misool.maximum-connection-count") != null) {
      maxCount = Integer.parseInt((String)prop.get("misool.maximum-connection-count"));
    }

    if (prop.get("misool.connect-timeout") != null) {
      timeout = Long.parseLong((String)prop.get("misool.connect-timeout"));
    }

    if (prop.get("misool.connect-idle-time") != null) {
      idle = Long.parseLong((String)prop.get("misool.connect-idle-time"));
    }

    if (prop.get("misool.test-before") != null) {
      this.testBefore = Boolean.parseBoolean((String)prop.get("misool.test-before"));
    }

    if (prop.get("misool.test-sql") != null)
      this.testSql = (String)prop.get("misool.test-sql");
  }

  public synchronized Connection getConnection()
    throws SQLException, Exception
  {
    Connection conn = null;
    if (!initialized) {
      initialize();
    }
    // A free proxy may have gone stale, but a new one that fails the test query fails every retry.
    boolean pooled = freeConnections.size() > 0;
    // Throws SQLException when no proxy can be found or opened, before any test query runs.
    ConnectionProxy proxy = getFreeConnection(timeout);
    if (testBefore)
      try
      {
        conn = proxy.getConnection();
        Statement stmt = conn.createStatement();
        stmt.execute(testSql);
        stmt.close();
      } catch (Exception e)
      {
        // A failing test query discards the proxy. If it came from the free list, a fresh call of
        // this method takes the next free proxy or opens a new one; else the failure is thrown.
        try {
          proxy.close();
        }
        catch (Exception ce)
        {
        }
        this.curCount -= 1;
        if (!pooled) {
          throw e;
        }
        // The recursive call already holds this lock. Each failure takes one proxy off the free
        // list, so the retries end once the list is empty and a new proxy either passes or throws.
        conn = getConnection();
      }
    else {
      conn = proxy.getConnection();
    }
    return conn;
  }

  public synchronized void destory()
    throws SQLException
  {
    // Only proxies in the free list are closed. They leave the list and curCount, which still
    // counts the handed-out ones.
    for (int i = 0; (freeConnections != null) && (i < freeConnections.size()); i++) {
      ConnectionProxy proxy = (ConnectionProxy)freeConnections.get(i);
      proxy.close();
    }

    this.curCount -= this.freeConnections.size();
    this.freeConnections.clear();
  }

  public void releaseConnection(ConnectionProxy conn)
    throws SQLException
  {
    this.freeConnections.add(conn);
  }

  /**
   * The timeout bounds the single wait made when the pool is full; the retry passes 0, so a caller
   * waits at most once.
   */
  private synchronized ConnectionProxy getFreeConnection(long timeout)
    throws SQLException
  {
    ConnectionProxy proxy = null;

    long nowTime = System.currentTimeMillis();
    if (this.freeConnections.size() > 0) {
      // Example with idle 300000: a proxy last used 400000 ms ago is closed and the next free one
      // is checked. If the list runs out, proxy stays null and a new connection is considered
      // below.
      proxy = (ConnectionProxy)this.freeConnections.get(0);
      this.freeConnections.remove(0);
      // 丢弃空闲时间超过限制的连接
      while ((proxy != null) && (nowTime - proxy.getLastAccessTime() > this.idle)) {
        try {
          proxy.close();
          proxy = null;
        }
        catch (Exception e)
        {
          proxy = null;
        }
        // Counted as closed even when close throws, which frees a slot under maxCount.
        this.curCount -= 1;
        if (this.freeConnections.size() > 0) {
          proxy = (ConnectionProxy)this.freeConnections.get(0);
          this.freeConnections.remove(0);
        }
      }
    }

    if (proxy == null)
      if (this.curCount < this.maxCount) {
        // If DriverManager throws, curCount is unchanged and the SQLException reaches the caller.
        Connection conn = DriverManager.getConnection(this.dbUrl, this.userName, this.password);
        proxy = new ConnectionProxy(conn, this);
        this.curCount += 1;
      } else if (timeout > 0L) {
        // 连接数已满，等待后再尝试一次
        try {
          // wait releases this object's lock while it sleeps, so other synchronized calls on this
          // pool can run. An interrupt ends the wait early and is swallowed; the retry below still
          // runs.
          wait(timeout);
        }
        catch (Exception e)
        {
        }
        proxy = getFreeConnection(0L);
      }

    if (proxy == null) {
      throw new SQLException("No available connections.");
    }
    return proxy;
  }

  private synchronized void initialize()
    throws Exception
  {
    // initialized is set before any connection opens. If one open fails, the exception propagates,
    // later calls skip initialize, and the proxies already opened stay in the free list.
    Class.forName(this.driverClass);
    this.initialized = true;
    for (int i = 0; i < this.minCount; i++) {
      Connection conn = DriverManager.getConnection(this.dbUrl, this.userName, this.password);
      ConnectionProxy proxy = new ConnectionProxy(conn, this);
      this.freeConnections.add(proxy);
      this.curCount += 1;
    }
  }
}
