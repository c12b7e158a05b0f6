/*
 * Runs one import by opening a connection to each data source, logging the source connection's
 * warnings and fixing its session timestamp format, then handing both connections to the function
 * of the chosen ImportMode. The returned message is fixed; any exception from the import reaches
 * the caller.
 */
package luwa.marlin.waterstrider.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;

import javax.sql.DataSource;

import luwa.marlin.waterstrider.domain.AusHVZDatenbank;
import luwa.marlin.waterstrider.engine.generic.Processor;
import luwa.marlin.web.Parameters;

public class Import implements Processor.ImportProcess {

  private final DataSource hvz;
  private final DataSource pegeldaten;

  public Import(DataSource hvz, DataSource pegeldaten) {
    this.hvz        = hvz;
    this.pegeldaten = pegeldaten;
  }

  @FunctionalInterface
  private interface ImportingFunction {
    /**
     * Declared to throw Exception so static methods with checked exceptions can serve as method
     * references.
     */
    void apply(Parameters parameters, Connection from, Connection to) throws Exception;
  }

  public enum ImportMode {

    all(
        AusHVZDatenbank::importSince),

    perKlingeldraht(
        AusHVZDatenbank::importPerKlingeldraht);

    private final ImportingFunction importer;

    ImportMode(ImportingFunction importer) {
      this.importer = importer;
    }

    public String performFor(Parameters parameters, Connection from, Connection to) throws Exception {
      importer.apply(parameters, from, to);
      return "Import erfolgreich abgeschlossen.";
    }

  }

  @Override
  public String perform(ImportMode mode, Parameters parameters) throws Exception {
    return performImport(mode, parameters);
  }

  private String performImport(ImportMode mode, Parameters parameters) throws Exception {

    // Both connections are closed when the block exits, including when the import throws.
    try (Connection from = hvz.getConnection();
         Connection to   = pegeldaten.getConnection()) {

      // Reads the warnings raised while connecting, before the setup statements run.
      handleDatabaseWarnings(from);

      setupTimestampFormat(from);

      return mode.performFor(parameters, from, to);

    }

  }

  private static void handleDatabaseWarnings(Connection connection) throws SQLException {
    for (SQLWarning warning = connection.getWarnings(); null != warning; warning = warning.getNextWarning()) {
      new SQLException(warning.getMessage()).printStackTrace(System.out);
    }
  }

  private static void setupTimestampFormat(Connection connection) throws SQLException {
    // Session-level formats on the source connection only: four-digit year, 24-hour clock and
    // fractional seconds, so timestamps turned into text there share one layout.
    executeSQL(connection, "ALTER SESSION SET nls_timestamp_format='YYYY-MM-DD HH24:MI:SS.FF'");
    executeSQL(connection, "ALTER SESSION SET nls_timestamp_tz_format='YYYY-MM-DD HH24:MI:SS.FF'");
  }

  private static void executeSQL(Connection connection, String sql) throws SQLException {
    try (PreparedStatement stmt = connection.prepareStatement(sql)) {
      stmt.execute();
    }
  }

}
