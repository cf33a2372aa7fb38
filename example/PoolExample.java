/*
 * Gets a pooled connection named "shop", creates an ITEM table on it, inserts two rows through one
 * prepared statement and prints them in ID order. The connection must stay open until the query
 * has been read, and closing it hands it back to the pool.
 */
import edu.belriza.misool.DataSourceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Gets a connection from the pool "shop" configured in MisoolConfig.properties, writes two rows and
 * reads them back.
 */
public class PoolExample
{
  public static void main(String[] args)
    throws Exception
  {
    Connection conn = DataSourceFactory.getInstance().getConnection("shop");
    conn.createStatement().execute("CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(40))");
    // One statement serves both rows: the parameters are set again before each executeUpdate.
    PreparedStatement insert = conn.prepareStatement("INSERT INTO ITEM VALUES (?, ?)");
    insert.setInt(1, 1);
    insert.setString(2, "pen");
    insert.executeUpdate();
    insert.setInt(1, 2);
    insert.setString(2, "ink");
    insert.executeUpdate();
    // ORDER BY ID makes the output "1 pen" then "2 ink", whatever order the database keeps them
    // in.
    ResultSet rs = conn.createStatement().executeQuery("SELECT ID, NAME FROM ITEM ORDER BY ID");
    while (rs.next()) {
      System.out.println(rs.getInt(1) + " " + rs.getString(2));
    }
    // Closing the proxy gives the real connection back to the pool rather than closing it.
    conn.close();
  }
}
