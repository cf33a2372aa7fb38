/*
 * Builds named DataSource pools from properties bundles and hands out connections from them by
 * pool name. getInstance creates the singleton and, once per bundle name, runs config. config
 * reads misool.name as a comma-separated list of pool names. For each name it reads the driver,
 * url, user and password keys suffixed with that name, plus any optional keys. It then builds a
 * DataSource and stores it under the name. config(String) uses dataSourcePool and configuredMap,
 * which getInstance creates, so getInstance must run first. The two config methods repeat the same
 * steps, so a change to key handling has to be made in both.
 */
package edu.belriza.misool;

import edu.belriza.utils.EncryptionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;

/**
 * Misool 是一个轻量级数据源控制器<br>
 * 您可以使用属性文件配置多个数据库的连接数据源并进行连接池管理。<br>
 */

public class DataSourceFactory
{
  /**
   * Created at most once, by the getInstance methods under the class lock.
   */
  private static DataSourceFactory dataSourceFactory = null;
  /**
   * Maps each pool name to its DataSource. A name found in a later bundle replaces the entry from
   * an earlier one.
   */
  private static Hashtable dataSourcePool = null;
  /**
   * Maps a bundle name to Boolean.TRUE once every pool in it was built; failed bundles get no
   * entry.
   */
  private static HashMap configuredMap = null;

  /**
   * Runs only from getInstance, and only while dataSourceFactory is null, so the table is created
   * once.
   */
  private DataSourceFactory() {
    dataSourcePool = new Hashtable();
  }

  /**
   * 取得 DataSourceFactory 的实例。
   * 
   * @return DataSourceFactory 实例。
   * @throws Exception DataSource configured FAIL。
   */
  public static synchronized DataSourceFactory getInstance()
    throws Exception
  {
    if (dataSourceFactory == null) {
      dataSourceFactory = new DataSourceFactory();
    }
    if (configuredMap == null) {
      configuredMap = new HashMap();
    }
    // A failed config throws before the flag is set, so the next getInstance call tries the bundle
    // again.
    if ((configuredMap.get("MisoolConfig") == null) ||
      (!((Boolean)configuredMap.get("MisoolConfig")).booleanValue())) {
      config();
    }

    return dataSourceFactory;
  }

  /**
   * 取得 DataSourceFactory 的实例。
   * 
   * @param resourceBundle 资源文件名称，必须存在classpath中。
   * @return DataSourceFactory 实例。
   * @throws Exception DataSource configured FAIL。
   */
  public static synchronized DataSourceFactory getInstance(String resourceBundle)
    throws Exception
  {
    if (dataSourceFactory == null) {
      dataSourceFactory = new DataSourceFactory();
    }
    if (configuredMap == null) {
      configuredMap = new HashMap();
    }
    // getInstance() records its load under the key "MisoolConfig", so getInstance("MisoolConfig")
    // finds that flag and skips a second load.
    if ((configuredMap.get(resourceBundle) == null) ||
      (!((Boolean)configuredMap.get(resourceBundle)).booleanValue())) {
      config(resourceBundle);
    }

    return dataSourceFactory;
  }

  /**
   * 取得单个数据源实例。用于直接操作数据源。
   * 
   * @param poolName 需要取得的数据源名称。
   * @return 数据源实例。
   * @throws SQLException 不存在该数据源！
   */
  public synchronized DataSource getDataSource(String poolName)
    throws SQLException
  {
    // Pools exist only after getInstance has loaded a bundle that names them. A null poolName
    // makes Hashtable.get throw NullPointerException.
    DataSource dataSource = (DataSource)dataSourcePool.get(poolName);

    if (dataSource == null) {
      throw new SQLException("No such datasource.");
    }
    return dataSource;
  }

  /**
   * 取得单个数据库连接。
   * 
   * @param poolName 需要取得连接对象的数据源名称。
   * @return 返回连接对象实例。此方法仅返回java.sql.Connection对象。
   * @throws SQLException  不存在该数据源！
   */
  public Connection getConnection(String poolName)
    throws SQLException, Exception
  {
    DataSource dataSource = getDataSource(poolName);
    // Locks only the DataSource, so a caller waiting for a connection holds up no other pool.
    return dataSource.getConnection();
  }

  /**
   * 配置数据库连接数据源信息。
   * 
   * @param resourceBundle 需要配置的数据源信息的属性文件。
   * @throws Exception DataSource configured FAIL！
   */
  public static synchronized void config(String resourceBundle)
    throws Exception
  {
    try
    {
      // A bundle missing from the classpath throws MissingResourceException, which is wrapped
      // below.
      ResourceBundle resource = ResourceBundle.getBundle(resourceBundle);

      String poolNameList = resource.getString("misool.name");

      // Example: "main, report" splits into "main" and " report", and the trim below turns the
      // second into "report" before it forms keys such as misool.url.report.
      String[] poolName = poolNameList.split(",");

      for (int i = 0; (poolName != null) && (i < poolName.length); i++) {
        HashMap prop = new HashMap();
        poolName[i] = poolName[i].trim();

        // Driver, url, user and password are required. A missing one throws out of the loop, and
        // pools built for earlier names stay in the table, but the bundle is not marked
        // configured.
        String driver = resource.getString(new StringBuilder()
          .append("misool.driver.")
          .append(poolName[i]).toString());

        String url = resource.getString(new StringBuilder()
          .append("misool.url.")
          .append(poolName[i]).toString());
        String user = resource.getString(new StringBuilder()
          .append("misool.user.")
          .append(poolName[i]).toString());
        String password = resource.getString(new StringBuilder()
          .append("misool.password.")
          .append(poolName[i]).toString());

        prop.put("misool.driver", driver);
        prop.put("misool.url", url);
        prop.put("misool.user", user);
        prop.put("misool.password", password);

        try
        {
          // A missing misool.encrypted key, or an exception from decode, is ignored, leaving the
          // values as read. The pool name is the decode key, and decode(String, String) averages
          // its characters: for "ab", (97 + 98) / 2 = 97, which decode(String, int) caps at 92.
          String encrypted = resource.getString(new StringBuilder()
            .append("misool.encrypted.")
            .append(poolName[i]).toString());
          if ("true".equalsIgnoreCase(encrypted)) {
            user = EncryptionUtil.decode(user, poolName[i]);
            prop.put("misool.user", user);
            password = EncryptionUtil.decode(password, poolName[i]);
            prop.put("misool.password", password);
          }
        }
        catch (Exception e)
        {
        }

        try
        {
          // Optional keys: a missing one is skipped so the DataSource default applies.
          String minCount = resource.getString(new StringBuilder()
            .append("misool.minimum-connection-count.")
            .append(poolName[i]).toString());
          prop.put("misool.minimum-connection-count", minCount);
        }
        catch (Exception e)
        {
        }

        try
        {
          String maxCount = resource.getString(new StringBuilder()
            .append("misool.maximum-connection-count.")
            .append(poolName[i]).toString());
          prop.put("misool.maximum-connection-count", maxCount);
        }
        catch (Exception e)
        {
        }

        try
        {
          String timeout = resource.getString(new StringBuilder()
            .append("misool.connect-timeout.")
            .append(poolName[i]).toString());
          prop.put("misool.connect-timeout", timeout);
        }
        catch (Exception e)
        {
        }

        try
        {
          String idle = resource.getString(new StringBuilder()
            .append("misool.connect-idle-time.")
            .append(poolName[i]).toString());
          prop.put("misool.connect-idle-time", idle);
        }
        catch (Exception e)
        {
        }

        try
        {
          String test = resource.getString(new StringBuilder()
            .append("misool.test-before.")
            .append(poolName[i]).toString());
          prop.put("misool.test-before", test);
        }
        catch (Exception e)
        {
        }

        try
        {
          String testSql = resource.getString(new StringBuilder()
            .append("misool.test-sql.")
            .append(poolName[i]).toString());
          prop.put("misool.test-sql", testSql);
        }
        catch (Exception e)
        {
        }

        // No connection is opened here; that waits for the pool's first getConnection. A
        // non-numeric count or time in prop throws here and fails the whole config.
        DataSource pool = new DataSource(prop);

        dataSourcePool.put(poolName[i], pool);
      }

      // Set only after every listed pool was built.
      configuredMap.put(resourceBundle, Boolean.TRUE);
    } catch (Exception e) {
      // The original exception is kept as the cause.
      throw new Exception("DataSource configured FAIL.", e);
    }
  }

  /**
   * Loads the bundle named MisoolConfig with the same steps as config(String).
   */
  private static synchronized void config()
    throws Exception
  {
    try
    {
      ResourceBundle resource = ResourceBundle.getBundle("MisoolConfig");

      String poolNameList = resource.getString("misool.name");

      String[] poolName = poolNameList.split(",");

      for (int i = 0; (poolName != null) && (i < poolName.length); i++) {
        HashMap prop = new HashMap();
        // The trimmed name is used both for the suffixed keys and as the key in dataSourcePool.
        poolName[i] = poolName[i].trim();

        String driver = resource.getString(new StringBuilder()
          .append("misool.driver.")
          .append(poolName[i]).toString());

        String url = resource.getString(new StringBuilder()
          .append("misool.url.")
          .append(poolName[i]).toString());
        String user = resource.getString(new StringBuilder()
          .append("misool.user.")
          .append(poolName[i]).toString());
        String password = resource.getString(new StringBuilder()
          .append("misool.password.")
          .append(poolName[i]).toString());

        prop.put("misool.driver", driver);
        prop.put("misool.url", url);
        prop.put("misool.user", user);
        prop.put("misool.password", password);

        try
        {
          String encrypted = resource.getString(new StringBuilder()
            .append("misool.encrypted.")
            .append(poolName[i]).toString());
          // The decode key here is also the trimmed pool name, as in config(String).
          if ("true".equalsIgnoreCase(encrypted)) {
            user = EncryptionUtil.decode(user, poolName[i]);
            prop.put("misool.user", user);
            password = EncryptionUtil.decode(password, poolName[i]);
            prop.put("misool.password", password);
          }
        } catch (Exception e) {
        }
        try {
          String minCount = resource.getString(new StringBuilder()
            .append("misool.minimum-connection-count.")
            .append(poolName[i]).toString());
          prop.put("misool.minimum-connection-count", minCount);
        }
        catch (Exception e)
        {
        }
        try
        {
          String maxCount = resource.getString(new StringBuilder()
            .append("misool.maximum-connection-count.")
            .append(poolName[i]).toString());
          prop.put("misool.maximum-connection-count", maxCount);
        }
        catch (Exception e)
        {
        }
        try
        {
          String timeout = resource.getString(new StringBuilder()
            .append("misool.connect-timeout.")
            .append(poolName[i]).toString());
          prop.put("misool.connect-timeout", timeout);
        }
        catch (Exception e)
        {
        }
        try
        {
          String idle = resource.getString(new StringBuilder()
            .append("misool.connect-idle-time.")
            .append(poolName[i]).toString());
          prop.put("misool.connect-idle-time", idle);
        }
        catch (Exception e)
        {
        }
        try
        {
          String test = resource.getString(new StringBuilder()
            .append("misool.test-before.")
            .append(poolName[i]).toString());
          prop.put("misool.test-before", test);
        }
        catch (Exception e)
        {
        }
        try
        {
          String testSql = resource.getString(new StringBuilder()
            .append("misool.test-sql.")
            .append(poolName[i]).toString());
          prop.put("misool.test-sql", testSql);
        }
        catch (Exception e)
        {
        }
        // A non-numeric optional value read above throws NumberFormatException here.
        DataSource pool = new DataSource(prop);

        dataSourcePool.put(poolName[i], pool);
      }

      // This flag is the one that getInstance() checks.
      configuredMap.put("MisoolConfig", Boolean.TRUE);
    } catch (Exception e) {
      throw new Exception("DataSource configured FAIL.", e);
    }
  }
}
