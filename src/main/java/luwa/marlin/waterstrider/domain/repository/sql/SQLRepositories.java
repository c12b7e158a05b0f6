/*
 * Builds the SQL repositories over two shared connections and creates a new repository object on
 * every call.
 */
package luwa.marlin.waterstrider.domain.repository.sql;

import java.sql.Connection;

import luwa.marlin.waterstrider.domain.repository.FormelRepository;
import luwa.marlin.waterstrider.domain.repository.KlingeldrahtRepository;
import luwa.marlin.waterstrider.domain.repository.MessstellenRepository;
import luwa.marlin.waterstrider.domain.repository.Repositories;

public class SQLRepositories implements Repositories {
    private final Connection hvzConnection;
    private final Connection pegeldatenConnection;

    public SQLRepositories(Connection hvzConnection, Connection pegeldatenConnection) {
        this.hvzConnection = hvzConnection;
        this.pegeldatenConnection = pegeldatenConnection;
    }


    @Override
    public MessstellenRepository messstellenRepository() {
        // HVZ is passed as source and Pegeldaten as target, so import settings come from
        // Pegeldaten and auxiliary-system stations from HVZ.
        return new SQLMessstellenRepository(hvzConnection, pegeldatenConnection);
    }

    @Override
    public KlingeldrahtRepository klingeldrahtRepository() {
        return new SQLKlingeldrahtRepository(hvzConnection);
    }

    @Override
    public FormelRepository formelRepository() {
        // Formula periods are read from the Pegeldaten connection, while import flags use HVZ.
        return new SQLFormelRepository(pegeldatenConnection);
    }
}
