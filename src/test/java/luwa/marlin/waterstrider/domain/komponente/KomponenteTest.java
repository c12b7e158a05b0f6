/*
 * Pins the target table name and the generated SELECT, INSERT and UPDATE statements of several
 * components against exact strings.
 */
package luwa.marlin.waterstrider.domain.komponente;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KomponenteTest {

    @Test
    void tabellennamen() {
        assertEquals("w_haupt", Komponente.WasserstandGanglinieHauptsystem.tabellenname());
        assertEquals("w_redundanzsystem", Komponente.WasserstandGanglinieRedundanzsystem.tabellenname());
        assertEquals("q_redundanz", Komponente.AbflussGanglinieRedundanzsystem.tabellenname());
        assertEquals("w_abstich_min_redundanz", Komponente.WasserstandAbstichTagesminimaRedundanzsystem.tabellenname());
        assertEquals("q_temp_reihen", Komponente.AbflussGanglinieHilfssystem.tabellenname());
        assertEquals("z_pegelnotiz_haupt", Komponente.NotizenHauptsystem.tabellenname());
    }

    @Test
    void sqlBedingungenDerKomponente() {
        // The single placeholder takes the station number; the component-specific conditions on
        // the mk_par, mk_typ and mk_ro_ columns are spelled out, and the notes component omits
        // mk_par and mk_typ.
        assertEquals("SELECT k.mr_id FROM his_komponente k WHERE k.mk_mst=? AND k.mk_par=1 AND k.mk_typ=4 AND k.mk_ro_1=1 AND k.mk_ro_2=1 AND k.mk_ro_3=0 AND k.in_db>0",
                Komponente.WasserstandHandwerteRedundanzsystem.messreiheAbfragenSQL());
        assertEquals("SELECT k.mr_id FROM his_komponente k WHERE k.mk_mst=? AND k.mk_ro_2=0 AND k.mk_ro_3=1 AND k.in_db>0",
                Komponente.NotizenHauptsystem.messreiheAbfragenSQL());
        assertEquals("INSERT INTO w_temp_reihen (reihen_nr, zeit, w) VALUES (?, ?, ?)", Komponente.WasserstandGanglinieHilfssystem.insertSQL());
        // The UPDATE only touches rows whose value is still NULL, so it fills gaps and leaves
        // existing values alone.
        assertEquals("UPDATE q_haupt SET q=?, status=? WHERE messtellen_nr=? AND zeit=? AND q IS NULL", Komponente.AbflussGanglinieHauptsystem.updateSQL());
    }
}
