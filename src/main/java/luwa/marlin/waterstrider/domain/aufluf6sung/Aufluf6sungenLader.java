/*
 * Reads Aufluf6sung rows from the aufloesungen table over one JDBC Connection and caches them per
 * Messstelle. loadResolutionsForStations fills the cache for a whole selection in one query.
 * resolutionsFor returns a cached entry, or on a miss queries that one station and caches the
 * result. The private map is only ever added to, so entries stay for the instance's lifetime.
 */
package luwa.marlin.waterstrider.domain.aufluf6sung;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import luwa.marlin.waterstrider.domain.messstelle.Messstelle;
import luwa.marlin.waterstrider.domain.messstelle.MessstellenMitSelect;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Aufluf6sungenLader {

   private static final DateTimeZone gmtPlusOneZone = DateTimeZone.forOffsetHours(1);
   /**
    * Midnight of 2016-05-01 at +01:00; it marks where defaultResolutionsFor switches from a
    * 60-minute to a 15-minute raster.
    */
   private static final DateTime startOfHVZImport = new DateTime(2016, 5, 1, 0, 0, 0, 0, gmtPlusOneZone);

   private final Connection connection;
   /**
    * Lookups rely on Messstelle equality, because keys are built fresh from each row's number.
    */
   private final Map<Messstelle, Aufluf6sungen> resolutionsForStation;

   public Aufluf6sungenLader(Connection connection) {
      this.connection = connection;
      this.resolutionsForStation = new HashMap<>();
   }

   /**
    * Stations found in the query replace any earlier entry. Stations with no rows get no entry
    * here, so a later resolutionsFor call queries them singly.
    */
   public void loadResolutionsForStations(MessstellenMitSelect stations) throws SQLException {
      for (Map.Entry<Messstelle, Aufluf6sungen> entry : loadResolutionsForStationsFromDatabase(stations).entrySet()) {
         Messstelle messstelle = entry.getKey();
         Aufluf6sungen auflösungen = entry.getValue();
         this.resolutionsForStation.put(messstelle, auflösungen);
      }
   }

   /**
    * A miss caches whatever loadFor returns, even an empty collection, so a station is queried
    * singly at most once.
    */
   public Aufluf6sungen resolutionsFor(Messstelle messstelle) throws SQLException {
      if (!resolutionsForStation.containsKey(messstelle)) {
         resolutionsForStation.put(messstelle, loadFor(messstelle));
      }

      return resolutionsForStation.get(messstelle);
   }

   private Map<Messstelle, Aufluf6sungen> loadResolutionsForStationsFromDatabase(MessstellenMitSelect stations) throws SQLException {
      long startTime = System.nanoTime();
      Map<Messstelle, Aufluf6sungen> result = new HashMap<>();

      // The selection's subquery text is placed inside the IN clause. Ordering by von ascending
      // adds entries in start order, which decides the findFirst winner in auflösungFür.
      try (PreparedStatement stmt = connection.prepareStatement("select * from aufloesungen where messtellen_nr in (" + stations.messstellenNummernSelectAbfrage() + ") order by von asc")) {
         // Asks the driver to fetch 100 rows per round trip.
         stmt.setFetchSize(100);
         try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
               Aufluf6sung auflösung = resolutionFrom(rs);
               // Groups rows by the station number read from each row, creating the collection on
               // first sight.
               if (!result.containsKey(auflösung.station())) {
                  result.put(auflösung.station(), new Aufluf6sungen());
               }

               Aufluf6sungen auflösungen = result.get(auflösung.station());
               auflösungen.add(auflösung);
            }
         }
      }

      long endTime = System.nanoTime();
      // Nanoseconds divided by 1e6 give milliseconds; for example, 2500000 ns prints 2.5 ms.
      System.out.println("[Profile] Resolutions took " + ((endTime - startTime)/1e6) + " ms");

      return result;
   }

   private Map<Messstelle, Aufluf6sungen> loadResolutionsForStationsFromDatabaseUnoptimized(Iterable<Messstelle> stations) throws SQLException {
      Map<Messstelle, Aufluf6sungen> result = new HashMap<>();

      for (Messstelle messstelle : stations) {
         result.put(messstelle, loadFor(messstelle));
      }

      return result;
   }

   private Aufluf6sungen loadFor(Messstelle messstelle) throws SQLException {
      long startTime = System.nanoTime();
      Aufluf6sungen auflösungen = new Aufluf6sungen();

      try (PreparedStatement stmt = connection.prepareStatement("select * from aufloesungen where messtellen_nr=? order by von asc")) {
         stmt.setLong(1, messstelle.nummer());
         stmt.setFetchSize(100);
         try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
               auflösungen.add(resolutionFrom(rs));
            }
         }
      }

      long endTime = System.nanoTime();
      System.out.println("[Profile] Resolutions took " + ((endTime - startTime)/1e6) + " ms");

      return auflösungen;
   }

   private static Aufluf6sung resolutionFrom(ResultSet rs) throws SQLException {
      Messstelle messstelle = new Messstelle(rs.getLong("messtellen_nr"));
      Optional<DateTime> start = getOptionalDateTime(rs, "von");
      Optional<DateTime> end = getOptionalDateTime(rs, "bis");
      // A NULL raster_minuten reads as 0 under JDBC's getInt.
      int rasterMinutes = rs.getInt("raster_minuten");

      return new Aufluf6sung(messstelle, start, end, rasterMinutes);
   }

   private Aufluf6sungen defaultResolutionsFor(Messstelle messstelle) {
      Aufluf6sungen auflösungen = new Aufluf6sungen();
      auflösungen.add(new Aufluf6sung(messstelle, Optional.empty(), Optional.of(startOfHVZImport), 60));
      auflösungen.add(new Aufluf6sung(messstelle, Optional.of(startOfHVZImport), Optional.empty(), 15));

      return auflösungen;
   }

   private static Optional<DateTime> getOptionalDateTime(ResultSet rs, String columnLabel) throws SQLException {
      // Passing the GMT+1 calendar makes the driver read a zone-less column as GMT+1 wall time. A
      // NULL value becomes an open bound.
      Timestamp timestamp = rs.getTimestamp(columnLabel, calendar());
      if (null == timestamp) {
         return Optional.empty();
      } else {
         // Keeps the same instant but expresses it in UTC; a stored 2016-05-01 00:00 becomes
         // 2016-04-30T23:00Z.
         return Optional.of(new DateTime(timestamp, gmtPlusOneZone).toDateTime(DateTimeZone.UTC));
      }
   }

   /**
    * Creates a new Calendar on each call, so no mutable Calendar is shared between reads.
    */
   private static Calendar calendar() { return Calendar.getInstance(TimeZone.getTimeZone("GMT+1:00")); }


}
