/*
 * Static helpers that read nullable doubles and timestamps from a JDBC ResultSet, turning SQL NULL
 * into an empty Optional or into null.
 */
package luwa.marlin.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Optional;
import java.util.TimeZone;

public final class SqlHelpers {

   /**
    * A fixed offset of one hour with no daylight saving shift, used both to interpret and to label
    * the timestamps read.
    */
   private static final ZoneId zeitzoneMEZ = ZoneId.of("GMT+1");

   private SqlHelpers() { }

   /** SQL-NULL ergibt einen leeren Wert */
   public static Optional<Double> getOptionalDouble(ResultSet rs, String column) throws SQLException {
      // getDouble yields 0 for SQL NULL, so wasNull must be checked right after the read to tell a
      // stored 0 from a missing value.
      double wert = rs.getDouble(column);
      return rs.wasNull() ? Optional.empty() : Optional.of(wert);
   }

   /** in der Zeitzone GMT+1 gelesen; SQL-NULL ergibt null */
   public static ZonedDateTime getDateTime(ResultSet rs, String column) throws SQLException {
      // The calendar makes the driver interpret the column as GMT+1 wall time, and the resulting
      // instant is labelled with the same offset.
      Timestamp timestamp = rs.getTimestamp(column, Calendar.getInstance(TimeZone.getTimeZone(zeitzoneMEZ)));
      return null == timestamp ? null : timestamp.toInstant().atZone(zeitzoneMEZ);
   }
}
