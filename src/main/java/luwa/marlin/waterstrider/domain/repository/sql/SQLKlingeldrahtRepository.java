/*
 * Moves mr_messdatflag in hvzdb.messwert_info_ext from not imported (0) to pending (1) to imported
 * (2). It reads pending rows back as merged intervals. A run flags rows as pending through SQL
 * supplied by the component, reads all pending rows, then flips every pending row to imported.
 */
package luwa.marlin.waterstrider.domain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import luwa.marlin.waterstrider.domain.AusHVZDatenbank;
import luwa.marlin.waterstrider.domain.komponente.Komponente;
import luwa.marlin.waterstrider.domain.messstelle.ImportEinstellungen;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;
import luwa.marlin.waterstrider.domain.repository.KlingeldrahtRepository;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

public class SQLKlingeldrahtRepository implements KlingeldrahtRepository {
    private final Connection connection;

    private static final int markierungNichtImportiert = 0;
    private static final int markierungZuImportieren = 1;
    private static final int markierungImportiert = 2;
    /**
     * Both zones are a fixed UTC+1 offset without daylight saving, so database timestamps are read
     * and returned as UTC+1 all year.
     */
    private static final TimeZone calendarZeitzoneMEZ = TimeZone.getTimeZone("GMT+1:00");
    private static final DateTimeZone zeitzoneMEZ = DateTimeZone.forOffsetHours(1);

    public SQLKlingeldrahtRepository(Connection connection) {
        this.connection = connection;
    }

    @Override
    public void markiereZuImportierendeZeiträume(Messstelle messstelle, Komponente komponente) throws SQLException {
        // The component's SQL must bind three parameters in this order: the new flag, the expected
        // current flag and the station number.
        try (PreparedStatement stmt = connection.prepareStatement(komponente.klingeldrahtFlagSetzenSQL())) {
            stmt.setInt(1, markierungZuImportieren);
            stmt.setInt(2, markierungNichtImportiert);
            stmt.setLong(3, messstelle.nummer());
            stmt.executeUpdate();
        }
    }

    @Override
    public void markiereZeiträumeAlsImportiert() throws SQLException {
        String sql = "UPDATE hvzdb.messwert_info_ext SET mr_messdatflag=? WHERE mr_messdatflag=?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, markierungImportiert);
            stmt.setInt(2, markierungZuImportieren);
            stmt.executeUpdate();
        }
    }

    @Override
    public List<Interval> zuImportierendeZeiträume(ImportEinstellungen importEinstellungen) throws SQLException {
        String sql = "SELECT mr_von, mr_bis FROM hvzdb.messwert_info_ext WHERE mr_messdatflag=? ORDER BY mr_von";
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            query.setInt(1, markierungZuImportieren);
            try (ResultSet rs = query.executeQuery()) {
                List<Interval> zeiträume = new ArrayList<>();
                Interval previous = null;
                while (rs.next()) {
                    DateTime von = new DateTime(rs.getTimestamp("mr_von", calendar()), zeitzoneMEZ);
                    DateTime bis = new DateTime(rs.getTimestamp("mr_bis", calendar()), zeitzoneMEZ);
                    Interval zeitraum = new Interval(von, bis);
                    // Rows arrive sorted by mr_von, so each interval is compared only with the
                    // last one kept. If one grid step after that interval's end is not before the
                    // new start, the two are merged. With a 10-minute grid, 10:00-10:10 and
                    // 10:20-10:30 merge into 10:00-10:30, because 10:10 plus 10 minutes equals
                    // 10:20. A start of 10:25 would instead begin a new interval.
                    if (previous != null && !nextStep(previous.getEnd(), importEinstellungen).isBefore(zeitraum.getStart())) {
                        // max keeps a longer earlier interval from being cut short by one it
                        // already contains.
                        previous = new Interval(min(previous.getStart(), zeitraum.getStart()), max(previous.getEnd(), zeitraum.getEnd()));
                        // The merged interval replaces the last entry, so the list stays in start
                        // order without overlaps.
                        zeiträume.remove(zeiträume.size() - 1);
                        zeiträume.add(previous);
                    } else {
                        zeiträume.add(zeitraum);
                        previous = zeitraum;
                    }
                }
                return zeiträume;
            }
        }
    }

    private static DateTime min(DateTime a, DateTime b) {
        if (a.isBefore(b))
            return a;
        return b;
    }

    private static DateTime max(DateTime a, DateTime b) {
        if (a.isAfter(b))
            return a;
        return b;
    }

    /**
     * Under default settings, ends before AusHVZDatenbank.startOfHVZImport step one hour instead
     * of 15 minutes, so gaps of up to an hour are bridged there.
     */
    private static DateTime nextStep(DateTime timestamp, ImportEinstellungen importEinstellungen) {
        if (importEinstellungen.istDefault()
                && timestamp.isBefore(AusHVZDatenbank.startOfHVZImport))
            return timestamp.plusHours(1);
        else
            return timestamp.plusMinutes(importEinstellungen.minutenRaster().minuten());
    }

    private static Calendar calendar() {
        return Calendar.getInstance(calendarZeitzoneMEZ);
    }
}
