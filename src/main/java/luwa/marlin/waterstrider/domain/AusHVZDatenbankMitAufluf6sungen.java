/*
 * Copies measurement series for a set of stations from the HVZ source database into the Pegeldaten
 * target database over two JDBC connections. main picks one of two ValueImporter strategies.
 * doImport then runs each strategy over the regular components of each station and afterwards over
 * the auxiliary-system components, always with that station's raster resolutions. Both strategies
 * work out an interval and pass it to importValuesInRange. That method picks a continuous,
 * discrete or note path, which reads through one prepared source statement and writes with batched
 * inserts, updates or deletes. Continuous source timestamps lie one raster step after target
 * timestamps, and every timestamp is read and written at a fixed UTC+1 offset.
 */
package luwa.marlin.waterstrider.domain;

import static luwa.marlin.waterstrider.domain.komponente.System.Hilfssystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import luwa.marlin.database.HVZDatenbank;
import luwa.marlin.database.PegeldatenDatenbank;
import luwa.marlin.sql.SqlHelpers;
import luwa.marlin.waterstrider.domain.aufluf6sung.Aufluf6sungen;
import luwa.marlin.waterstrider.domain.aufluf6sung.Aufluf6sungenLader;
import luwa.marlin.waterstrider.domain.komponente.Komponente;
import luwa.marlin.waterstrider.domain.komponente.Parameter;
import luwa.marlin.waterstrider.domain.komponente.Verlauf;
import luwa.marlin.waterstrider.domain.komponente.WerteDatentyp;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;
import luwa.marlin.waterstrider.domain.messstelle.MessstellenMitSelect;
import luwa.marlin.waterstrider.domain.zeitreihen.DiskreteWerte;
import luwa.marlin.waterstrider.domain.zeitreihen.KontinuierlicheWerte;
import luwa.marlin.waterstrider.domain.zeitreihen.Messreihe;
import luwa.marlin.waterstrider.domain.zeitreihen.Notizen;
import luwa.marlin.waterstrider.domain.zeitreihen.wert.Wert;
import luwa.marlin.waterstrider.domain.zeitreihen.wert.WertMitZeit;
import luwa.marlin.waterstrider.domain.zeitreihen.wert.WertMitZeitUndText;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

public class AusHVZDatenbankMitAufluf6sungen {

  /**
   * Strategy for one station and component: reads from source and writes into target, using the
   * station's resolutions to convert and step timestamps.
   */
  private interface ValueImporter {
    void importValues(
        Messstelle messstelle,
        Komponente komponente,
        Connection source,
        Connection target,
        Aufluf6sungen auflösungen)
        throws SQLException;
  }

  /**
   * Incremental strategy: imports from just after the newest value already in the target up to
   * now. It neither changes auto-commit nor commits, so each statement follows the connection's
   * current mode.
   */
  private static class ImportValuesSince implements ValueImporter {
    @Override
    public void importValues(
        Messstelle messstelle,
        Komponente komponente,
        Connection source,
        Connection target,
        Aufluf6sungen auflösungen)
        throws SQLException {
      // The start lies in source time and the end is the current instant; the helpers bind the
      // single value statement to this interval.
      Interval interval = determineImportInterval(messstelle, komponente, target, auflösungen);
      try (PreparedStatement valueStatement =
          source.prepareStatement(komponente.werteAbfragenSQL())) {
        importValuesInRange(messstelle, komponente, target, auflösungen, valueStatement, interval);
      }
    }

    /**
     * Starts at the component's start when the target has no value for this station, or only
     * values older than that start; otherwise it starts one raster step after the newest target
     * value. Either start is then shifted into source time. Example with a 15-minute raster: a
     * newest target value at 10:00 gives nextStep 10:15, which is shifted to 10:30 in source time.
     */
    private static Interval determineImportInterval(
        Messstelle messstelle,
        Komponente komponente,
        Connection target,
        Aufluf6sungen auflösungen)
        throws SQLException {
      DateTime max = getMaxTimeFor(target, messstelle, komponente);
      DateTime start = komponente.start();
      DateTime from;
      if (max == null || max.isBefore(start)) {
        from = pegeldatenToHvz(start, auflösungen);
      } else {
        from = pegeldatenToHvz(nextStep(max, auflösungen), auflösungen);
      }
      return new Interval(from, new DateTime());
    }
  }

  /**
   * Strategy driven by marker rows in hvzdb.messwert_info_ext, which move from flag 0 (not
   * imported) to 1 (in progress) to 2 (imported). Only rows at flag 1 become import intervals.
   * Both connections run in manual transactions so that markers and imported values are committed
   * together.
   */
  private static class ImportValuesViaBellwire
      implements ValueImporter {
    @Override
    public void importValues(
        Messstelle messstelle,
        Komponente komponente,
        Connection source,
        Connection target,
        Aufluf6sungen auflösungen)
        throws SQLException {
      // Auto-commit stays off on both connections after this method returns.
      source.setAutoCommit(false);
      target.setAutoCommit(false);
      try (PreparedStatement valueStatement =
          source.prepareStatement(komponente.werteAbfragenSQL())) {
        // Marking must come before reading, because the read selects rows by the in-progress flag
        // set here.
        markBellWireIntervalsForImport(source, messstelle, komponente);
        List<Interval> bellWireIntervals = bellWireIntervalsMarkedForImport(source, auflösungen);
        for (Interval interval : bellWireIntervals) {
          importValuesInRange(
              messstelle, komponente, target, auflösungen, valueStatement, interval);
        }
        // The imported flag is set only after every interval has been written; the target is
        // committed before the source.
        markBellWireIntervalsImported(source);
        target.commit();
        source.commit();
      } catch (Exception e) {
        e.printStackTrace();
        source.rollback();
        target.rollback();
      }
    }

    /**
     * Binds the component's flag SQL with the new flag (in progress), the old flag (not imported)
     * and the station number, in that parameter order.
     */
    private static void markBellWireIntervalsForImport(
        Connection source, Messstelle messstelle, Komponente komponente) throws SQLException {
      try (PreparedStatement bellWire =
          source.prepareStatement(komponente.klingeldrahtFlagSetzenSQL())) {
        bellWire.setInt(1, flagImportInProgress);
        bellWire.setInt(2, flagNotImported);
        bellWire.setLong(3, messstelle.nummer());
        bellWire.executeUpdate();
      }
    }

    /**
     * Moves every row at flag 1 to flag 2, with no station condition.
     */
    private static void markBellWireIntervalsImported(Connection source) throws SQLException {
      try (PreparedStatement bellWire =
          source.prepareStatement(
              "update hvzdb.messwert_info_ext set mr_messdatflag=? where mr_messdatflag=?")) {
        bellWire.setInt(1, flagImported);
        bellWire.setInt(2, flagImportInProgress);
        bellWire.executeUpdate();
      }
    }

    /**
     * Reads all in-progress marker intervals ordered by start. Each one is merged into the
     * previous interval when it overlaps it or begins no later than one raster step after the
     * previous end. Example with a 15-minute raster: [10:00, 11:00] and [11:15, 12:00] merge to
     * [10:00, 12:00]; a following [12:30, 13:00] stays separate, since 12:15 is before 12:30.
     */
    private static List<Interval> bellWireIntervalsMarkedForImport(
        Connection source, Aufluf6sungen auflösungen) throws SQLException {
      try (PreparedStatement bellWire =
          source.prepareStatement(
              "select mr_von, mr_bis from hvzdb.messwert_info_ext where mr_messdatflag=? order by mr_von"))
      { // NOSONAR
        bellWire.setInt(1, flagImportInProgress);
        try (ResultSet rs = bellWire.executeQuery()) {
          List<Interval> bellWireIntervals = new ArrayList<>();
          Interval previous = null;
          while (rs.next()) {
            DateTime from = new DateTime(rs.getTimestamp("mr_von", calendar), gmtPlusOneZone);
            DateTime to = new DateTime(rs.getTimestamp("mr_bis", calendar), gmtPlusOneZone);
            Interval interval = new Interval(from, to);
            // Because rows come sorted by start, only the last list entry can touch the new
            // interval, so that entry is replaced by the widened interval.
            if (previous != null && !nextStep(previous.getEnd(), auflösungen).isBefore(interval.getStart())) {
              // Sorting already makes the previous start the earlier one; taking max of the ends
              // keeps a longer previous interval from being cut short by a nested one.
              previous = new Interval(min(previous.getStart(), interval.getStart()), max(previous.getEnd(), interval.getEnd()));
              bellWireIntervals.remove(bellWireIntervals.size()-1);
              bellWireIntervals.add(previous);
            } else {
              bellWireIntervals.add(interval);
              previous = interval;
            }
          }
          return bellWireIntervals;
        }
      }
    }
  }

  /**
   * Returns the earlier instant; on equal instants it returns b.
   */
  private static DateTime min(DateTime a, DateTime b) {
    if (a.isBefore(b)) {
      return a;
    }
    return b;
  }

  /**
   * Returns the later instant; on equal instants it returns b.
   */
  private static DateTime max(DateTime a, DateTime b) {
    if (a.isAfter(b)) {
      return a;
    }
      return b;
  }

  /**
   * Shared by both strategies. It finds the source series for station and component through the
   * value statement's own connection and skips the pair when none exists. Otherwise it binds the
   * series id as parameter 1, and the chosen path binds parameters 2 and 3 to the interval.
   */
  private static void importValuesInRange(
      Messstelle messstelle,
      Komponente komponente,
      Connection target,
      Aufluf6sungen auflösungen,
      PreparedStatement valueStatement,
      Interval interval)
      throws SQLException {
    Optional<Messreihe> messreihe = AusHVZDatenbank.messreihe(valueStatement.getConnection(), messstelle, komponente);
    if (messreihe.isEmpty()) {
      return;
    }
    valueStatement.setLong(1, messreihe.get().id());
    // Note components are tested first, so they take the note path whatever their Verlauf; a
    // Verlauf other than continuous or discrete imports nothing.
    if (komponente.parameter() == Parameter.Notiz) {
      importDiscreteNotesFromSystemInRange(
          valueStatement, target, messstelle, komponente, interval);
    } else if (komponente.verlauf() == Verlauf.kontinuierlich) {
      importContinuousValuesFromSystemInRange(
          valueStatement, target, messstelle, komponente, interval, auflösungen);
    } else if (komponente.verlauf() == Verlauf.diskret) {
      importDiscreteValuesFromSystemInRange(
          valueStatement, target, messstelle, komponente, interval);
    }
  }

  /**
   * Reads from the target's station_imports table; the SQL is kept with the list in
   * MessstellenMitSelect, which loadResolutionsForStations receives.
   */
  private static MessstellenMitSelect stations(Connection connection) throws SQLException {
    return stationsFromSql(connection, "select messtellen_nr from station_imports where hvzdb=1");
  }

  /**
   * Stations that have an auxiliary series id, used for the auxiliary-system pass.
   */
  private static MessstellenMitSelect stationsWithTemp(Connection connection) throws SQLException {
    return stationsFromSql(connection, "select messtellen_nr from station_imports where temp_id is not null");
  }

  /**
   * Builds stations from the messtellen_nr column in result order; an empty result gives an empty
   * list.
   */
  private static MessstellenMitSelect stationsFromSql(Connection connection, String sql) throws SQLException {
    try (PreparedStatement stationSelect =
        connection.prepareStatement(sql);
        ResultSet rs = stationSelect.executeQuery()) {
      List<Messstelle> messstellen = new ArrayList<>();
      while (rs.next()) {
        messstellen.add(new Messstelle(rs.getLong("messtellen_nr")));
      }
      return new MessstellenMitSelect(messstellen, sql);
    }
  }

  /**
   * Only the first row is looked at. The result is empty when no row exists or temp_id is SQL
   * NULL; wasNull detects the NULL because getLong returns 0 for it.
   */
  private static Optional<Long> tempSeriesId(Connection connection, Messstelle messstelle) throws SQLException {
    try (PreparedStatement stationSelect =
        connection.prepareStatement("select temp_id from station_imports where messtellen_nr=?")) {
      stationSelect.setLong(1, messstelle.nummer());
      try (ResultSet rs = stationSelect.executeQuery()) {
        if (rs.next()) {
          long id = rs.getLong("temp_id");
          if (!rs.wasNull()) {
            return Optional.of(id);
          }
        }
        return Optional.empty();
      }
    }
  }

  /**
   * Twenty main- and redundant-system components, imported for each station in this order; the
   * auxiliary-system series are handled separately through componentsSupportSystem.
   */
  private static List<Komponente> komponenten() {
    return Arrays.asList(
        Komponente.WasserstandGanglinieHauptsystem,
        Komponente.WasserstandGanglinieRedundanzsystem,
        Komponente.WasserstandTagesmaximaHauptsystem,
        Komponente.WasserstandTagesmaximaRedundanzsystem,
        Komponente.WasserstandSystemwerteHauptsystem,
        Komponente.WasserstandHandwerteHauptsystem,
        Komponente.WasserstandSystemwerteRedundanzsystem,
        Komponente.WasserstandHandwerteRedundanzsystem,
        Komponente.WasserstandAbstichGanglinieHauptsystem,
        Komponente.WasserstandAbstichGanglinieRedundanzsystem,
        Komponente.WasserstandAbstichTagesminimaHauptsystem,
        Komponente.WasserstandAbstichTagesminimaRedundanzsystem,
        Komponente.NotizenHauptsystem,
        Komponente.NotizenRedundanzsystem,
        Komponente.AbflussGanglinieHauptsystem,
        Komponente.AbflussGanglinieRedundanzsystem,
        Komponente.AbflussTagesmaximaHauptsystem,
        Komponente.AbflussTagesmaximaRedundanzsystem,
        Komponente.AbflussSystemwerteHauptsystem,
        Komponente.AbflussHandwerteHauptsystem);
  }

  /**
   * Converts a target timestamp to source time by adding the raster length valid at that
   * timestamp; with 15 minutes, target 10:00 becomes source 10:15.
   */
  private static DateTime pegeldatenToHvz(DateTime timestamp, Aufluf6sungen auflösungen) {
    return timestamp.plusMinutes(auflösungen.rasterMinutenFür(timestamp));
  }

  /**
   * Reverse conversion, subtracting the raster length valid at the source timestamp. Where the
   * raster changes between the two instants, the two conversions are not exact inverses.
   */
  private static DateTime hvzToPegeldaten(DateTime timestamp, Aufluf6sungen auflösungen) {
    return timestamp.minusMinutes(auflösungen.rasterMinutenFür(timestamp));
  }

  /**
   * One raster step later; it computes the same as pegeldatenToHvz but is used for stepping along
   * a series, not for switching between databases.
   */
  private static DateTime nextStep(DateTime timestamp, Aufluf6sungen auflösungen) {
    return timestamp.plusMinutes(auflösungen.rasterMinutenFür(timestamp));
  }

  /**
   * Binds parameters 2 and 3 to the interval bounds and collects rows keyed by target time,
   * tracking the earliest and latest key. Gaps are filled later by loadContinuousValues, which
   * steps from the first key to the last. Rows that shift to the same time overwrite each other,
   * and with no rows both bounds stay null.
   */
  private static KontinuierlicheWerte valuesWithoutGaps(
      PreparedStatement valueStatement,
      Messstelle messstelle,
      Komponente komponente,
      Interval interval,
      Aufluf6sungen auflösungen)
      throws SQLException {
    valueStatement.setTimestamp(
        2, new Timestamp(interval.getStart().toDate().getTime()), calendar);
    valueStatement.setTimestamp(3, new Timestamp(interval.getEnd().toDate().getTime()), calendar);
    Map<DateTime, Wert> valuesWithoutGaps = new HashMap<>();
    DateTime firstStep = null;
    DateTime lastStep = null;
    try (ResultSet rs = valueStatement.executeQuery()) {
      String spaltennameWert = komponente.spaltennameWert();
      while (rs.next()) {
        DateTime timestamp = new DateTime(rs.getTimestamp("zeit", calendar), gmtPlusOneZone);
        // Only continuous values are shifted back by a raster step; discrete values and notes keep
        // their source timestamps.
        timestamp = hvzToPegeldaten(timestamp, auflösungen);
        if (firstStep == null || firstStep.isAfter(timestamp)) {
          firstStep = timestamp;
        }
        if (lastStep == null || lastStep.isBefore(timestamp)) {
          lastStep = timestamp;
        }
        Optional<Double> wert = SqlHelpers.getOptionalDouble(rs, spaltennameWert);
        int status = rs.getInt("status");
        valuesWithoutGaps.put(timestamp, new Wert(wert, status));
      }
    }
    return new KontinuierlicheWerte(messstelle, komponente, valuesWithoutGaps, firstStep, lastStep);
  }

  /**
   * Reads discrete values in source time with no raster shift. The TreeSet orders them by
   * WertMitZeit's ordering and keeps only one of any entries it compares as equal.
   */
  private static DiskreteWerte discreteValues(
      PreparedStatement valueStatement, Messstelle messstelle, Komponente komponente, Interval interval) throws SQLException {
    valueStatement.setTimestamp(2, new Timestamp(interval.getStart().toDate().getTime()), calendar);
    valueStatement.setTimestamp(3, new Timestamp(interval.getEnd().toDate().getTime()), calendar);
    SortedSet<WertMitZeit> data = new TreeSet<>();
    try(ResultSet rs = valueStatement.executeQuery()) {
      String spaltennameWert = komponente.spaltennameWert();
      while (rs.next()) {
        DateTime zeit = new DateTime(rs.getTimestamp("zeit", calendar), gmtPlusOneZone);
        Optional<Double> wert = SqlHelpers.getOptionalDouble(rs, spaltennameWert);
        int status = rs.getInt("status");
        data.add(new WertMitZeit(zeit, wert, status));
      }
    }
    return new DiskreteWerte(messstelle, komponente, data);
  }

  /**
   * Works like discreteValues, but also reads the numeric notiz column and the note text for each
   * row.
   */
  private static Notizen discreteNotes(PreparedStatement valueStatement, Messstelle messstelle, Komponente komponente, Interval interval) throws SQLException {
    valueStatement.setTimestamp(2, new Timestamp(interval.getStart().toDate().getTime()), calendar);
    valueStatement.setTimestamp(3, new Timestamp(interval.getEnd().toDate().getTime()), calendar);
    SortedSet<WertMitZeitUndText> data = new TreeSet<>();
    try(ResultSet rs = valueStatement.executeQuery()) {
      while (rs.next()) {
        DateTime timestamp = new DateTime(rs.getTimestamp("zeit", calendar), gmtPlusOneZone);
        Optional<Double> notiz = SqlHelpers.getOptionalDouble(rs, "notiz");
        data.add(new WertMitZeitUndText(timestamp, notiz, rs.getString("text"), rs.getInt("status")));
      }
    }
    return new Notizen(messstelle, komponente, data);
  }

  /**
   * Binds a main-system insert as station, time, typed value and status; a null status is written
   * as SQL NULL.
   */
  private static void setValuesForInsert(
      PreparedStatement insertValue,
      Messstelle messstelle,
      DateTime step,
      WerteDatentyp werteDatentyp,
      Optional<Double> mean, Integer status) throws SQLException {
    insertValue.setLong(1, messstelle.nummer());
    insertValue.setTimestamp(2, new Timestamp(step.toDate().getTime()), calendar);
    werteDatentyp.setzeWert(insertValue, 3, mean);
    if (status != null) {
      insertValue.setInt(4, status);
    } else {
      insertValue.setNull(4, Types.INTEGER);
    }
  }

  /**
   * Binds an auxiliary insert keyed by the series id; these tables have no status column.
   */
  private static void setValuesForInsertTemp(
      PreparedStatement insertValue,
      long tempSeriesId,
      DateTime step,
      WerteDatentyp werteDatentyp,
      Optional<Double> mean) throws SQLException {
    insertValue.setLong(1, tempSeriesId);
    insertValue.setTimestamp(2, new Timestamp(step.toDate().getTime()), calendar);
    werteDatentyp.setzeWert(insertValue, 3, mean);
  }

  /**
   * Adds an update to the batch only when both value and status exist. The statement fills only
   * rows whose value column is still NULL, so stored values are never replaced.
   */
  private static void setValuesForUpdate(
      PreparedStatement updateValue,
      Messstelle messstelle,
      DateTime step,
      WerteDatentyp werteDatentyp,
      Optional<Double> mean, Integer status) throws SQLException {
    if (mean.isEmpty() || status == null) {
      return;
    }
    werteDatentyp.setzeWert(updateValue, 1, mean);
    updateValue.setInt(2, status);
    updateValue.setLong(3, messstelle.nummer());
    updateValue.setTimestamp(4, new Timestamp(step.toDate().getTime()), calendar);
    updateValue.addBatch();
  }

  /**
   * Auxiliary variant: batches only when a value exists, keyed by series id and time.
   */
  private static void setValuesForUpdateTemp(
      PreparedStatement updateValue,
      long tempSeriesId,
      DateTime step,
      WerteDatentyp werteDatentyp,
      Optional<Double> mean) throws SQLException {
    if (mean.isEmpty()) {
      return;
    }
    werteDatentyp.setzeWert(updateValue, 1, mean);
    updateValue.setLong(2, tempSeriesId);
    updateValue.setTimestamp(3, new Timestamp(step.toDate().getTime()), calendar);
    updateValue.addBatch();
  }

  /**
   * Walks the time grid from first to last step in raster steps. Steps after the newest stored
   * value are inserted, and steps without a source value become empty rows with status 0, which
   * fills gaps. Steps at or before the newest stored value only update rows whose value is still
   * NULL, and only when source data exists. Before startOfHVZImport each step gets the mean of
   * itself and the next three quarter-hour keys. All rows are batched and executed at the end.
   */
  private static void loadContinuousValues(
      Komponente komponente,
      Optional<Long> tempSeriesId,
      KontinuierlicheWerte values,
      DateTime existingValueMaxTime,
      DateTime startOfComponentImport,
      PreparedStatement insertValue,
      PreparedStatement updateValue,
      Aufluf6sungen auflösungen)
      throws SQLException {
    final Map<DateTime, Wert> valuesWithoutGaps = values.werte();
    // Returning here is required: with no rows, firstStep and lastStep are null.
    if (valuesWithoutGaps.isEmpty()) {
      System.out.println("No values to import");
      return;
    }
    DateTime firstStep = values.firstStep();
    // When stored data ends before the fetched data but not before the component start, the walk
    // begins right after the stored data so the gap is inserted as empty rows. Example with 15
    // minutes: stored up to 08:00 and first fetched at 09:00, so the walk starts at 08:15 and
    // 08:15 to 08:45 become empty rows.
    if (existingValueMaxTime != null && existingValueMaxTime.isBefore(firstStep) && !existingValueMaxTime.isBefore(startOfComponentImport)) {
      firstStep = nextStep(existingValueMaxTime, auflösungen);
    }
    DateTime lastStep = values.lastStep();
    WerteDatentyp werteDatentyp = values.komponente().werteDatentyp();
    Optional<Double> value = Optional.empty();
    Integer status = null;
    // A start before startOfHVZImport is truncated to the full hour, for example 09:37 becomes
    // 09:00; later starts are used as they are.
    for (DateTime step =
            firstStep.isBefore(startOfHVZImport)
                ? firstStep.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0)
                : firstStep;
        !step.isAfter(lastStep);
        step = nextStep(step, auflösungen)) {
      // Insert branch: this step lies after the newest stored time, or nothing is stored yet.
      if (existingValueMaxTime == null || step.isAfter(existingValueMaxTime)) {
        if (valuesWithoutGaps.containsKey(step)) {
          if (step.isBefore(startOfHVZImport)) {
            Wert value00 = valuesWithoutGaps.get(step);
            // Keys 15, 30 and 45 minutes after the step; a missing key gives null, which meanOf
            // counts as missing.
            Wert value15 = valuesWithoutGaps.get(step.plusMinutes(15));
            Wert value30 = valuesWithoutGaps.get(step.plusMinutes(30));
            Wert value45 = valuesWithoutGaps.get(step.plusMinutes(45));
            // Example: 2.0 at :00, nothing at :15, 4.0 at :30 and 6.0 at :45 leaves one missing,
            // so the value is 4.0 with the highest of the three statuses. With two missing, the
            // row gets an empty value and status 0.
            final Wert mean = meanOf(Arrays.asList(value00, value15, value30, value45));
            if (mean != null) {
              value = mean.wert();
              status = mean.status();
            } else {
              value = Optional.empty();
              status = 0;
            }
          } else {
            value = valuesWithoutGaps.get(step).wert();
            status = valuesWithoutGaps.get(step).status();
          }
        } else {
          value = Optional.empty();
          status = 0;
        }
        // Auxiliary components write into the series named by temp_id when one was found.
        if (komponente.system() == Hilfssystem && tempSeriesId.isPresent()) {
          setValuesForInsertTemp(insertValue, tempSeriesId.get(), step, werteDatentyp, value);
        } else {
          setValuesForInsert(insertValue, values.messstelle(), step, werteDatentyp, value, status);
        }
        // Inserts are added to the batch here, while the update helpers add their own and may skip
        // a step.
        insertValue.addBatch();
      }
      else {
        // Update branch: the step lies at or before the newest stored time; steps without source
        // data are left alone.
        if (valuesWithoutGaps.containsKey(step)) {
          if (step.isBefore(startOfHVZImport)) {
            Wert value00 = valuesWithoutGaps.get(step);
            Wert value15 = valuesWithoutGaps.get(step.plusMinutes(15));
            Wert value30 = valuesWithoutGaps.get(step.plusMinutes(30));
            Wert value45 = valuesWithoutGaps.get(step.plusMinutes(45));
            final Wert mean = meanOf(Arrays.asList(value00, value15, value30, value45));
            if (mean == null) {
              continue; // too many values missing in this hour
            }
            value = mean.wert();
            status = mean.status();
          } else {
            value = valuesWithoutGaps.get(step).wert();
            status = valuesWithoutGaps.get(step).status();
          }
          if (komponente.system() == Hilfssystem && tempSeriesId.isPresent()) {
            setValuesForUpdateTemp(updateValue, tempSeriesId.get(), step, werteDatentyp, value);
          } else {
            setValuesForUpdate(updateValue, values.messstelle(), step, werteDatentyp, value, status);
          }
        }
      }
    }
    // Inserts run before updates on the same connection; nothing is committed here.
    insertValue.executeBatch();
    updateValue.executeBatch();
  }

  /** Mean of non-null values, but only if at most one value is missing */
  private static Wert meanOf(List<Wert> values) {
    // Averages the present numeric values and takes the highest status of the present entries; if
    // every present value is empty, the resulting value is empty.
    List<Wert> existingValues = stripNulls(values);
    int missing = values.size() - existingValues.size();
    // Example: four entries with one null give missing 1 and a mean is returned; two nulls give
    // missing 2 and null.
    if (missing > 1) {
      return null;
    }
    return new Wert(avg(existingValues), maxStatus(existingValues));
  }

  /**
   * Starts from 0, so an empty list or only negative statuses give 0.
   */
  private static int maxStatus(List<Wert> values) {
    int status = 0;
    for (Wert v : values) {
      if (v.status() > status) {
        status = v.status();
      }
    }
    return status;
  }

  /**
   * Entries with an empty value are neither summed nor counted; if none remain, the result is
   * empty instead of a division by zero.
   */
  private static Optional<Double> avg(List<Wert> werte) {
    double summe = 0;
    int n = 0;
    for (Wert w : werte) {
      if (w.wert().isPresent()) {
        summe += w.wert().get();
        n++;
      }
    }
    if (n == 0) {
      return Optional.empty();
    }
    return Optional.of(summe / n);
  }

  /**
   * Keeps the order; meanOf compares its size with the input to count missing entries.
   */
  private static List<Wert> stripNulls(List<Wert> values) {
    List<Wert> result = new ArrayList<>();
    for (Wert v : values) {
      if (v != null) {
        result.add(v);
      }
    }
    return result;
  }

  /**
   * Binds station, source time, value and status for each entry and runs them as one batch; an
   * empty set prints a message and writes nothing.
   */
  private static void loadDiscreteValues(DiskreteWerte data,
                                         PreparedStatement insertValue) throws SQLException {
    if (data.werte().isEmpty()) {
      System.out.println("No values to import");
      return;
    }
    WerteDatentyp werteDatentyp = data.komponente().werteDatentyp();
    for (WertMitZeit value : data.werte()) {
      insertValue.setLong(1, data.messstelle().nummer());
      insertValue.setTimestamp(2, new Timestamp(value.zeit().toDate().getTime()), calendar);
      werteDatentyp.setzeWert(insertValue, 3, value.wert());
      insertValue.setInt(4, value.status());
      insertValue.addBatch();
    }
    insertValue.executeBatch();
  }

  /**
   * Both bounds are inclusive.
   */
  private static void deleteDiscreteValues(PreparedStatement deleteValue, Messstelle messstelle,
      Interval interval) throws SQLException {
    deleteValue.setLong(1, messstelle.nummer());
    deleteValue.setTimestamp(2, new Timestamp(interval.getStart().toDate().getTime()), calendar);
    deleteValue.setTimestamp(3, new Timestamp(interval.getEnd().toDate().getTime()), calendar);
    deleteValue.execute();
  }

  /**
   * Binds station, time, value, note text and status for each entry as one batch; an empty set
   * prints a message and writes nothing.
   */
  private static void loadDiscreteNotes(Notizen data, PreparedStatement insertValue) throws SQLException {
    if (data.werte().isEmpty()) {
      System.out.println("No values to import");
      return;
    }
    WerteDatentyp werteDatentyp = data.komponente().werteDatentyp();
    for (WertMitZeitUndText value : data.werte()) {
      insertValue.setLong(1, data.messstelle().nummer());
      insertValue.setTimestamp(2, new Timestamp(value.zeit().toDate().getTime()), calendar);
      werteDatentyp.setzeWert(insertValue, 3, value.wert());
      insertValue.setString(4, value.text());
      insertValue.setInt(5, value.status());
      insertValue.addBatch();
    }
    insertValue.executeBatch();
  }

  /**
   * Auxiliary-system tables are keyed by reihen_nr and have no status column; other tables are
   * keyed by messtellen_nr and carry a status.
   */
  private static PreparedStatement insertStatement(Connection target, Komponente komponente) throws SQLException {
    String tabellenname = komponente.tabellenname();
    String spaltennameWert = komponente.spaltennameWert();
    if (komponente.system() == Hilfssystem) {
      return target.prepareStatement(
              "insert into "
                      + tabellenname
                      + " (reihen_nr, zeit, "
                      + spaltennameWert
                      + ") values (?, ?, ?)");
    }
    return target.prepareStatement(
            "insert into "
                    + tabellenname
                    + " (messtellen_nr, zeit, "
                    + spaltennameWert
                    + ", status) values (?, ?, ?, ?)");
  }

  /**
   * Keyed like insertStatement; each update fills only a row whose value column is NULL.
   */
  private static PreparedStatement updateStatement(Connection target, Komponente komponente) throws SQLException {
    String tabellenname = komponente.tabellenname();
    String spaltennameWert = komponente.spaltennameWert();
    if (komponente.system() == Hilfssystem) {
      return target.prepareStatement(
              "update "
                      + tabellenname
                      + " set "
                      + spaltennameWert
                      + "=? where reihen_nr=? and zeit=? and "
                      + spaltennameWert
                      + " is null");
    }
    return target.prepareStatement(
            "update "
                    + tabellenname
                    + " set "
                    + spaltennameWert
                    + "=?, status=? where messtellen_nr=? and zeit=? and "
                    + spaltennameWert
                    + " is null");
  }

  /**
   * Reads the newest stored time again and may move the interval start back to one raster step
   * after it, converted to source time, so the source query also covers the gap. The same max time
   * then decides insert versus update in loadContinuousValues. The temp series id is looked up
   * only for auxiliary components.
   */
  private static void importContinuousValuesFromSystemInRange(
      PreparedStatement valueStatement,
      Connection target,
      Messstelle messstelle,
      Komponente komponente,
      Interval interval,
      Aufluf6sungen auflösungen)
      throws SQLException {
    String tabellenname = komponente.tabellenname();
    System.out.println(
        "Importing interval "
            + interval
            + " for station "
            + messstelle
            + " into "
            + tabellenname);
    DateTime existingValueMaxTime = getMaxTimeFor(target, messstelle, komponente);
    DateTime startOfComponentImport = komponente.start();
    DateTime startOfImport = interval.getStart();
    if (existingValueMaxTime != null && existingValueMaxTime.isBefore(interval.getStart()) && !existingValueMaxTime.isBefore(startOfComponentImport)) {
      startOfImport = pegeldatenToHvz(nextStep(existingValueMaxTime, auflösungen), auflösungen);
    }
    KontinuierlicheWerte values =
        valuesWithoutGaps(
            valueStatement, messstelle, komponente, new Interval(startOfImport, interval.getEnd()), auflösungen);
    Optional<Long> tempSeriesId =
        komponente.system() == Hilfssystem ? tempSeriesId(target, messstelle) : Optional.empty();
    try (PreparedStatement insertValue = insertStatement(target, komponente);
        PreparedStatement updateValue = updateStatement(target, komponente)) {
      loadContinuousValues(
          komponente,
          tempSeriesId,
          values,
          existingValueMaxTime,
          startOfComponentImport,
          insertValue,
          updateValue,
          auflösungen);
    }
  }

  /**
   * Replaces the target's discrete values in the interval. Source rows are fetched, every target
   * row of the station within the inclusive interval is deleted, and the fetched rows are inserted
   * with their source timestamps.
   */
  private static void importDiscreteValuesFromSystemInRange(
      PreparedStatement valueStatement, Connection target, Messstelle messstelle, Komponente komponente, Interval interval) throws SQLException {
    String tabellenname = komponente.tabellenname();
    String spaltenname = komponente.spaltennameWert();
    System.out.println(
        "Importing interval "
            + interval
            + " for station "
            + messstelle
            + " into "
            + tabellenname);
    try (PreparedStatement insertValue =
            target.prepareStatement(
                "insert into "
                    + tabellenname
                    + " (messtellen_nr, zeit, "
                    + spaltenname
                    + ", status) values (?, ?, ?, ?)");
        PreparedStatement deleteValue =
            target.prepareStatement(
                "delete from "
                    + tabellenname
                    + " where messtellen_nr=? and zeit>=? and zeit<=?")) {
      DiskreteWerte data = discreteValues(valueStatement, messstelle, komponente, interval);
      deleteDiscreteValues(deleteValue, messstelle, interval);
      loadDiscreteValues(data, insertValue);
    }
  }

  /**
   * Note variant of the replace: it deletes first and fetches afterwards; in both orders the
   * delete comes before the insert.
   */
  private static void importDiscreteNotesFromSystemInRange(
      PreparedStatement valueStatement,
      Connection target,
      Messstelle messstelle,
      Komponente komponente,
      Interval interval) throws SQLException {
    String tabellenname = komponente.tabellenname();
    System.out.println(
        "Importing interval "
            + interval
            + " for station "
            + messstelle
            + " into "
            + tabellenname);
    String spaltenname = komponente.spaltennameWert();
    try (PreparedStatement insertValue =
            target.prepareStatement(
                "insert into "
                    + tabellenname
                    + " (messtellen_nr, zeit, "
                    + spaltenname
                    + ", notiztext, status) values (?, ?, ?, ?, ?)");
        PreparedStatement deleteValue =
            target.prepareStatement(
                "delete from "
                    + tabellenname
                    + " where messtellen_nr=? and zeit>=? and zeit<=?")) {
      deleteDiscreteValues(deleteValue, messstelle, interval);
      Notizen data = discreteNotes(valueStatement, messstelle, komponente, interval);
      loadDiscreteNotes(data, insertValue);
    }
  }

  /**
   * Opens both connections from environment settings and closes them when the import ends.
   */
  public static void main(String[] args) throws Exception {
    try (Connection source = HVZDatenbank.fromSystemEnvironment().createAsDataSource().getConnection();
        Connection target = PegeldatenDatenbank.fromSystemEnvironment().createAsDataSource().getConnection()) {
      doImport(importerFor(args), source, target, new Aufluf6sungenLader(target));
    }
  }

  /**
   * Main-system components run before the auxiliary series; both passes share the importer and the
   * resolutions loader.
   */
  private static void doImport(ValueImporter importer, Connection source, Connection target, Aufluf6sungenLader auflösungenLader) // NOSONAR
      throws SQLException {
    importComponentSeries(importer, source, target, auflösungenLader);
    importTempSeries(importer, source, target, auflösungenLader);
  }

  private static void importComponentSeries(ValueImporter importer, Connection source, Connection target,
                           Aufluf6sungenLader auflösungenLader) throws SQLException {
    MessstellenMitSelect stations =
            stations(target); // SQL to decide which stations to import values for
    // Resolutions are loaded for the whole station set before resolutionsFor is asked for each
    // station.
    auflösungenLader.loadResolutionsForStations(stations);
    for (Messstelle messstelle : stations.messstellen()) {
      Aufluf6sungen auflösungen = auflösungenLader.resolutionsFor(messstelle);
      for (Komponente komponente : komponenten()) { // which components to import
        importer.importValues(messstelle, komponente, source, target, auflösungen);
      }
    }
  }

  /**
   * Second pass over stations with a temp_id, importing only the two auxiliary components;
   * resolutions are loaded again for this station set.
   */
  private static void importTempSeries(ValueImporter importer, Connection source, Connection target,
                                          Aufluf6sungenLader auflösungenLader) throws SQLException {
    MessstellenMitSelect stations = stationsWithTemp(target);
    auflösungenLader.loadResolutionsForStations(stations);
    for (Messstelle messstelle : stations.messstellen()) {
      Aufluf6sungen auflösungen = auflösungenLader.resolutionsFor(messstelle);
      for (Komponente komponente : componentsSupportSystem()) {
        importer.importValues(messstelle, komponente, source, target, auflösungen);
      }
    }
  }

  /**
   * The auxiliary water-level and discharge curves, whose max-time, insert and update statements
   * use reihen_nr.
   */
  private static List<Komponente> componentsSupportSystem() {
    return List.of(Komponente.WasserstandGanglinieHilfssystem, Komponente.AbflussGanglinieHilfssystem);
  }

  /**
   * For auxiliary components a subselect on station_imports resolves the series number, so the
   * only parameter is still the station number.
   */
  private static PreparedStatement maxStatement(Connection target, Komponente komponente) throws  SQLException {
    String tabellenname = komponente.tabellenname();
    if (komponente.system() == Hilfssystem) {
      return target.prepareStatement(
              "select max(zeit) as max from "
                      + tabellenname
                      + " where reihen_nr=(select temp_id from station_imports where messtellen_nr=?)");
    }
    return target.prepareStatement(
            "select max(zeit) as max from "
                    + tabellenname
                    + " where messtellen_nr=?");
  }

  /**
   * Returns null when the station has no rows, since max over no rows is SQL NULL; callers treat
   * null as nothing stored yet.
   */
  private static DateTime getMaxTimeFor(
      Connection target, Messstelle messstelle, Komponente komponente) throws SQLException {
    try (PreparedStatement maxValue = maxStatement(target, komponente)) {
      maxValue.setLong(1, messstelle.nummer());
      try (ResultSet rs = maxValue.executeQuery()) {
        if (rs.next()) {
          Timestamp timestamp = rs.getTimestamp("max", calendar);
          if (!rs.wasNull()) {
            return new DateTime(timestamp, gmtPlusOneZone);
          }
        }
        return null;
      }
    }
  }

  /**
   * Every JDBC timestamp goes through this calendar, a fixed one-hour offset with no
   * daylight-saving shift, matching gmtPlusOneZone for the Joda values.
   */
  private static final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+1:00"));
  private static final DateTimeZone gmtPlusOneZone = DateTimeZone.forOffsetHours(1);
  /**
   * Continuous steps before this instant are stored as hourly means of quarter-hour values.
   */
  static final DateTime startOfHVZImport =
      new DateTime(2016, 5, 1, 0, 0, 0, 0, gmtPlusOneZone);
  static final DateTime startOfMeasurement = new DateTime(1800, 1, 1, 0, 0, 0, 0, gmtPlusOneZone);

  /**
   * Values of mr_messdatflag: a row moves from 0 to 1 when selected for import and to 2 once its
   * values are committed.
   */
  private static final int flagNotImported = 0;
  private static final int flagImportInProgress = 1;
  private static final int flagImported = 2;

  /**
   * Any argument equal to "--bellwire" selects the marker-driven import; otherwise the incremental
   * import runs.
   */
  private static ValueImporter importerFor(String[] args) {
    if (Arrays.asList(args).contains("--bellwire")) {
      return new ImportValuesViaBellwire();
    }
    return new ImportValuesSince();
  }

}
