/*
 * Loads a station's formula periods from q_verkettung, ordered by von. Each row becomes a
 * FormelZeitraum that carries the formula, the factor and the station whose peak values apply.
 */
package luwa.marlin.waterstrider.domain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import luwa.marlin.sql.SqlHelpers;
import luwa.marlin.waterstrider.domain.formel.FormelZeitraum;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;
import luwa.marlin.waterstrider.domain.repository.FormelRepository;

public class SQLFormelRepository implements FormelRepository {
    private final Connection connection;

    public SQLFormelRepository(Connection pegeldatenConnection) {
        this.connection = pegeldatenConnection;
    }

    @Override
    public List<FormelZeitraum> formelZeiträume(Messstelle messstelle) {
        String sql = "SELECT von, bis, formel, faktor, scheitel FROM q_verkettung WHERE messtellen_nr=? ORDER BY von ASC";
        try (PreparedStatement query = connection.prepareStatement(sql)) {
            List<FormelZeitraum> zeiträume = new ArrayList<>();
            query.setLong(1, messstelle.nummer());
            try (ResultSet rs = query.executeQuery()) {
                while (rs.next()) {
                    // JDBC getLong yields 0 for SQL NULL, so wasNull is what tells an empty
                    // scheitel column apart from station 0.
                    long messstelleFürScheitelwerte = rs.getLong("scheitel");
                    // With no scheitel entry, the station uses its own peak values, so its own
                    // number replaces the 0.
                    if (rs.wasNull())
                        messstelleFürScheitelwerte = messstelle.nummer();

                    zeiträume.add(new FormelZeitraum(
                            messstelle,
                            SqlHelpers.getDateTime(rs, "von"),
                            SqlHelpers.getDateTime(rs, "bis"),
                            rs.getString("formel"),
                            rs.getDouble("faktor"),
                            new Messstelle(messstelleFürScheitelwerte)
                    ));
                }
            }

            // An empty list means that no formula periods are stored for the station.
            return zeiträume;
        } catch (Exception e) {
            throw new RuntimeException("Formeln für Messstelle " + messstelle.nummer() + " konnten nicht aus SQL-Datenbank geladen werden");
        }
    }
}
