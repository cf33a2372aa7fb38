/*
 * Checks DataSourceFactory against the default bundle and the "TwoPools" bundle. The tests cover
 * reuse of a returned connection, per-pool credentials, error messages for unknown pools and
 * broken bundles, independent waiting between pools, and idle replacement. Each test finds its
 * pools by name through getInstance.
 */
package edu.belriza.misool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class DataSourceFactoryTest
{
  /**
   * Reads the single row of CURRENT_USER, so a test can tell which login a pool used.
   */
  private static String currentUser(Connection conn) throws SQLException {
    ResultSet rs = conn.createStatement().executeQuery("SELECT CURRENT_USER");
    rs.next();
    return rs.getString(1);
  }

  @Test
  public void defaultBundleHandsOutAndReusesConnection() throws Exception {
    DataSourceFactory factory = DataSourceFactory.getInstance();
    Connection conn = factory.getConnection("main");
    ResultSet rs = conn.createStatement().executeQuery("SELECT 40 + 2");
    rs.next();
    assertEquals(42, rs.getInt(1));
    // unwrap reaches the connection behind the proxy, so its identity can still be compared after
    // the proxy is closed.
    Connection real = conn.unwrap(Connection.class);
    conn.close();
    // close on the proxy only releases it to the pool, so the real connection must stay open.
    assertFalse(real.isClosed());
    // no connect-idle-time key: the five-minute default keeps it
    Thread.sleep(50);
    // The same real object coming back shows the released connection was reused rather than
    // reopened.
    assertSame(real, factory.getConnection("main").unwrap(Connection.class));
  }

  @Test
  public void namedBundleConnectsEachPoolWithItsCredentials() throws Exception {
    // the database exists with these credentials, so the pool connects only if it decodes them
    Connection owner = DriverManager.getConnection("jdbc:h2:mem:secret;DB_CLOSE_DELAY=-1", "owner", "s3cret");
    DataSourceFactory factory = DataSourceFactory.getInstance("TwoPools");
    // The database reports unquoted user names in upper case.
    assertEquals("SA", currentUser(factory.getConnection("plain")));
    assertEquals("OWNER", currentUser(factory.getConnection("secret")));
    owner.close();
  }

  @Test
  public void unknownPoolAndBadBundlesFail() throws Exception {
    try {
      DataSourceFactory.getInstance("TwoPools").getConnection("nope");
      fail();
    } catch (SQLException e) {
      assertEquals("No such datasource.", e.getMessage());
    }
    // A bundle missing its URL and a bundle that does not exist both fail in getInstance with the
    // same message.
    for (String bundle : new String[] { "MissingUrl", "NoSuchBundle" }) {
      try {
        DataSourceFactory.getInstance(bundle);
        fail(bundle);
      } catch (Exception e) {
        assertEquals("DataSource configured FAIL.", e.getMessage());
      }
    }
  }

  @Test
  public void waitOnOnePoolDoesNotBlockAnother() throws Exception {
    final DataSourceFactory factory = DataSourceFactory.getInstance();
    Connection conn = factory.getConnection("single");
    // While conn holds the "single" pool, this thread blocks in getConnection; any exception it
    // gets is ignored.
    Thread waiter = new Thread() {
      public void run() {
        try {
          factory.getConnection("single");
        } catch (Exception e) {
        }
      }
    };
    waiter.start();
    // The pause lets the waiter reach its wait before "main" is asked for.
    Thread.sleep(200);
    long start = System.currentTimeMillis();
    factory.getConnection("main").close();
    // Finishing well inside two seconds shows the wait on "single" does not hold up "main".
    assertTrue(System.currentTimeMillis() - start < 2000);
    // Releasing conn wakes the waiter, so join can return.
    conn.close();
    waiter.join();
  }

  @Test
  public void idleTimeFromBundleReplacesIdleConnection() throws Exception {
    // Both pools set a short idle time in their bundles: after 50 ms the released connection is
    // closed and a new one is handed out.
    assertReplacedAfterIdle(DataSourceFactory.getInstance().getDataSource("idle"));
    assertReplacedAfterIdle(DataSourceFactory.getInstance("TwoPools").getDataSource("plain"));
  }

  private static void assertReplacedAfterIdle(DataSource dataSource) throws Exception {
    Connection conn = dataSource.getConnection();
    Connection real = conn.unwrap(Connection.class);
    conn.close();
    Thread.sleep(50);
    assertNotSame(real, dataSource.getConnection().unwrap(Connection.class));
    assertTrue(real.isClosed());
  }
}
