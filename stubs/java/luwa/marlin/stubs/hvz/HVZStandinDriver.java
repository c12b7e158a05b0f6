/*
 * Registers itself with DriverManager on class load. Each connection is a proxy over the
 * connection DriverManager opens for the URL with its prefix removed, and exceptions from proxied
 * calls are rethrown unwrapped.
 */
package luwa.marlin.stubs.hvz;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in für den JDBC-Treiber der HVZ-Datenbank (Oracle, hier nicht zu haben).
 * URLs der Form jdbc:hvz-standin:postgresql://host:port/hvz gehen an den Treiber von PostgreSQL;
 * Oracles "ALTER SESSION SET …", das PostgreSQL nicht versteht, wird angenommen und ändert nichts.
 */
public class HVZStandinDriver implements Driver {

   private static final String präfix = "jdbc:hvz-standin:";

   static {
      try {
         DriverManager.registerDriver(new HVZStandinDriver());
      } catch (SQLException e) {
         throw new ExceptionInInitializerError(e);
      }
   }

   @Override
   public Connection connect(String url, Properties info) throws SQLException {
      if (!acceptsURL(url)) {
         return null;
      }
      Connection postgres = DriverManager.getConnection("jdbc:" + url.substring(präfix.length()), info);
      return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
            (proxy, method, args) -> {
               if (method.getName().equals("prepareStatement") && String.valueOf(args[0]).trim().toUpperCase().startsWith("ALTER SESSION SET")) {
                  return postgres.prepareStatement("SELECT 1");
               }
               try {
                  return method.invoke(postgres, args);
               } catch (InvocationTargetException e) {
                  throw e.getCause();
               }
            });
   }

   @Override
   public boolean acceptsURL(String url) {
      return url != null && url.startsWith(präfix);
   }

   @Override
   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
      return new DriverPropertyInfo[0];
   }

   @Override
   public int getMajorVersion() {
      return 1;
   }

   @Override
   public int getMinorVersion() {
      return 0;
   }

   @Override
   public boolean jdbcCompliant() {
      return false;
   }

   @Override
   public Logger getParentLogger() throws SQLFeatureNotSupportedException {
      throw new SQLFeatureNotSupportedException();
   }
}
