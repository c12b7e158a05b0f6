package luwa.marlin.database;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Verbindung zu einer Datenbank, deren JDBC-URL, Benutzer und Passwort in Umgebungsvariablen
 * mit gemeinsamem Präfix stehen: PRÄFIX_DB_URL, PRÄFIX_DB_USER, PRÄFIX_DB_PASSWORD.
 */
public class Datenbank {

   private final String url;
   private final String user;
   private final String password;

   /**
    * Only the URL is required and must not be blank. User and password may be unset, in which case
    * they stay null.
    */
   protected Datenbank(String präfix) {
      String urlVariable = präfix + "_DB_URL";
      this.url = System.getenv(urlVariable);
      if (null == url || url.isBlank()) {
         throw new IllegalStateException("Die Umgebungsvariable " + urlVariable + " ist nicht gesetzt.");
      }
      this.user = System.getenv(präfix + "_DB_USER");
      this.password = System.getenv(präfix + "_DB_PASSWORD");
   }

   /**
    * Each call creates a separate connection pool, so call it once per database and keep the
    * result.
    */
   public DataSource createAsDataSource() {
      HikariConfig config = new HikariConfig();
      config.setJdbcUrl(url);
      config.setUsername(user);
      config.setPassword(password);
      config.setMinimumIdle(1); // ein Import braucht je Datenbank nur eine Verbindung
      return new HikariDataSource(config);
   }
}
