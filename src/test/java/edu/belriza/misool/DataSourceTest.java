/*
 * Builds DataSource pools straight from property maps over separate in-memory databases. It checks
 * the minimum connection count, the timeout on a full pool, handover to a waiting caller, test SQL
 * run before a connection is handed out, discarding of connections that fail it, and destory.
 */
package edu.belriza.misool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.junit.Test;

public class DataSourceTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so tables made
   * through DriverManager are seen by the pool.
   */
  private static String url(String db) {
    return "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
  }

  /**
   * keyValues are name/value pairs, each given the "misool." prefix: pool("x", "connect-timeout",
   * "200") adds misool.connect-timeout=200. An odd count fails with an index error.
   */
  private static DataSource pool(String db, String... keyValues) {
    HashMap prop = new HashMap();
    prop.put("misool.driver", "org.h2.Driver");
    prop.put("misool.url", url(db));
    prop.put("misool.user", "sa");
    prop.put("misool.password", "");
    for (int i = 0; i < keyValues.length; i += 2) {
      prop.put("misool." + keyValues[i], keyValues[i + 1]);
    }
    return new DataSource(prop);
  }

  private static int count(Connection conn, String sql) throws SQLException {
    ResultSet rs = conn.createStatement().executeQuery(sql);
    rs.next();
    return rs.getInt(1);
  }

  @Test
  public void firstConnectionOpensMinimumCount() throws Exception {
    Connection conn = pool("opens", "minimum-connection-count", "3").getConnection();
    // Three sessions on a database only this test uses show that the first request opened all
    // three connections.
    assertEquals(3, count(conn, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
  }

  @Test
  public void fullPoolWaitsTimeoutThenFails() throws Exception {
    DataSource dataSource = pool("full", "minimum-connection-count", "1", "maximum-connection-count", "1",
      "connect-timeout", "200");
    // The only connection is held and never released, so the next request must wait.
    dataSource.getConnection();
    long start = System.currentTimeMillis();
    try {
      dataSource.getConnection();
      fail();
    } catch (SQLException e) {
      assertEquals("No available connections.", e.getMessage());
    }
    // The elapsed time shows the caller waited the full 200 ms timeout before failing.
    assertTrue(System.currentTimeMillis() - start >= 200);
  }

  @Test
  public void connectionClosedWhileWaitingGoesToWaiter() throws Exception {
    DataSource dataSource = pool("handover", "minimum-connection-count", "1", "maximum-connection-count", "1",
      "connect-timeout", "10000");
    final Connection conn = dataSource.getConnection();
    // After 200 ms this thread closes conn, and the proxy's close releases it and notifies the
    // pool.
    Thread closer = new Thread() {
      public void run() {
        try {
          Thread.sleep(200);
          conn.close();
        } catch (Exception e) {
        }
      }
    };
    closer.start();
    long start = System.currentTimeMillis();
    // The waiter gets the very connection that was closed, well before the 10 s timeout.
    assertSame(conn.unwrap(Connection.class), dataSource.getConnection().unwrap(Connection.class));
    assertTrue(System.currentTimeMillis() - start < 10000);
  }

  @Test
  public void testBeforeRunsTestSql() throws Exception {
    // The table is created before the pool exists, so the test SQL has something to insert into.
    DriverManager.getConnection(url("tested"), "sa", "").createStatement().execute("CREATE TABLE PINGS(X INT)");
    DataSource dataSource = pool("tested", "test-before", "true", "test-sql", "INSERT INTO PINGS VALUES (1)");
    // One row shows the test SQL ran once, for the connection handed out.
    assertEquals(1, count(dataSource.getConnection(), "SELECT COUNT(*) FROM PINGS"));
  }

  @Test
  public void connectionsFailingTestSqlAreDiscarded() throws Exception {
    // LATER does not exist yet, so every test query fails and no connection can be handed out
    // within 200 ms.
    DataSource dataSource = pool("failing", "minimum-connection-count", "2", "maximum-connection-count", "2",
      "connect-timeout", "200", "test-before", "true", "test-sql", "SELECT * FROM LATER");
    try {
      dataSource.getConnection();
      fail();
    } catch (SQLException e) {
      // The error from the database names the missing table.
      assertTrue(e.getMessage().contains("LATER"));
    }
    // Once the table exists, both later requests succeed within the maximum of two.
    DriverManager.getConnection(url("failing"), "sa", "").createStatement().execute("CREATE TABLE LATER(X INT)");
    dataSource.getConnection();
    dataSource.getConnection();
  }

  @Test
  public void destoryClosesFreeConnections() throws Exception {
    DataSource dataSource = pool("destroyed", "minimum-connection-count", "1");
    Connection conn = dataSource.getConnection();
    Connection real = conn.unwrap(Connection.class);
    conn.close();
    // destory runs after the connection has been released, so it is among the free connections it
    // closes.
    dataSource.destory();
    assertTrue(real.isClosed());
  }
}
