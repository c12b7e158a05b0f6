package luwa.marlin.waterstrider.domain.repository;

import java.util.List;

import luwa.marlin.waterstrider.domain.messstelle.Messstelle;

/**
 * In the SQL implementation the two lists come from different connections.
 */
public interface MessstellenRepository {
    /**
     * Liest alle Messstellen, die für den Import eingestellt sind
     */
    List<Messstelle> messstellenFürImport() throws Exception;

    /**
     * Liest alle Messstellen, für die ein HVZ-Hilfssystem betrieben wird
     */
    List<Messstelle> messstellenMitHilfssystem() throws Exception;
}
