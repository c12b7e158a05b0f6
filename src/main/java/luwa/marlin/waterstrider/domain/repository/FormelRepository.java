/*
 * Read contract returning the formula periods stored for one measuring station.
 */
package luwa.marlin.waterstrider.domain.repository;

import java.util.List;

import luwa.marlin.waterstrider.domain.formel.FormelZeitraum;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;

public interface FormelRepository {
    List<FormelZeitraum> formelZeiträume(Messstelle messstelle);
}
