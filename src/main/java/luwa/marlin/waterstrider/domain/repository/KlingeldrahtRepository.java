/*
 * Contract for the import flag: flag a station's component periods as pending, list the pending
 * periods merged under the given settings, then flag pending periods as imported.
 */
package luwa.marlin.waterstrider.domain.repository;

import java.util.List;

import luwa.marlin.waterstrider.domain.komponente.Komponente;
import luwa.marlin.waterstrider.domain.messstelle.ImportEinstellungen;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;

import org.joda.time.Interval;

public interface KlingeldrahtRepository {
    void markiereZuImportierendeZeiträume(Messstelle messstelle, Komponente komponente) throws Exception;
    void markiereZeiträumeAlsImportiert() throws Exception;
    List<Interval> zuImportierendeZeiträume(ImportEinstellungen importEinstellungen) throws Exception;
}
