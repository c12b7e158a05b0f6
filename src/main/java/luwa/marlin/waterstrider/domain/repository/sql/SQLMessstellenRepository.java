/*
 * Reads station numbers from two databases. Stations set up for import come from station_imports
 * over the target connection, and stations with an auxiliary system come from his_komponente over
 * the source connection. One shared helper maps each row's messtellen_nr to a Messstelle.
 */
package luwa.marlin.waterstrider.domain.repository.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import luwa.marlin.waterstrider.domain.messstelle.Messstelle;
import luwa.marlin.waterstrider.domain.repository.MessstellenRepository;

public class SQLMessstellenRepository implements MessstellenRepository {
    private final Connection quelle;
    private final Connection ziel;

    public SQLMessstellenRepository(Connection quelle, Connection ziel) {
        this.quelle = quelle;
        this.ziel = ziel;
    }

    @Override
    public List<Messstelle> messstellenFürImport() throws SQLException {
        return messstellenAusSQLAbfrage(ziel, "SELECT messtellen_nr FROM station_imports WHERE hvzdb=1");
    }

    @Override
    public List<Messstelle> messstellenMitHilfssystem() throws SQLException {
        // The alias messtellen_nr lets the shared helper read both result sets by the same column
        // name.
        return messstellenAusSQLAbfrage(quelle,
                "SELECT mk_mst AS messtellen_nr FROM his_komponente k   WHERE k.mk_ro_2=3 AND k.mk_typ=1 AND k.mk_par IN (1, 3) AND k.in_db>0");
    }

    private static List<Messstelle> messstellenAusSQLAbfrage(Connection connection, String sql) throws SQLException {
        try (
                PreparedStatement query = connection.prepareStatement(sql);
                ResultSet rs = query.executeQuery();
        ) {
            List<Messstelle> messstellen = new ArrayList<>();

            while(rs.next()) {
                // Duplicates are kept: a station listed in several rows appears that many times.
                messstellen.add(new Messstelle(rs.getLong("messtellen_nr")));
            }

            return messstellen;
        }
    }
}
