/*
 * Lists every supported combination of Parameter, Art and System, each with a start DateTime, and
 * turns it into table names and SQL text. On the read side, messreiheAbfragenSQL finds the series
 * ids in his_komponente using the combination's filters, and werteAbfragenSQL reads one series'
 * values from hdb_messwert for a time range. On the write side, deleteSQL, insertSQL and updateSQL
 * address the table named by tabellenname. Callers bind the ? placeholders in the order they
 * appear, and Hilfssystem statements use reihen_nr and no status column.
 */
package luwa.marlin.waterstrider.domain.komponente;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import luwa.marlin.waterstrider.domain.AusHVZDatenbank;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public enum Komponente {
    /**
     * Each constant passes parameter, art, system and a start taken from AusHVZDatenbank, either
     * startOfHVZImport or startOfMeasurement.
     */
    WasserstandGanglinieHauptsystem(
            Parameter.Wasserstand,
            Art.Ganglinie,
            System.Hauptsystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    WasserstandGanglinieRedundanzsystem(
            Parameter.Wasserstand,
            Art.Ganglinie,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    WasserstandGanglinieHilfssystem(
            Parameter.Wasserstand,
            Art.Ganglinie,
            System.Hilfssystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    WasserstandTagesmaximaHauptsystem(
            Parameter.Wasserstand,
            Art.Tagesmaxima,
            System.Hauptsystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    WasserstandTagesmaximaRedundanzsystem(
            Parameter.Wasserstand,
            Art.Tagesmaxima,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    WasserstandSystemwerteHauptsystem(
            Parameter.Wasserstand,
            Art.Systemwerte,
            System.Hauptsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    WasserstandSystemwerteRedundanzsystem(
            Parameter.Wasserstand,
            Art.Systemwerte,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    WasserstandHandwerteHauptsystem(
            Parameter.Wasserstand,
            Art.Handwerte,
            System.Hauptsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    WasserstandHandwerteRedundanzsystem(
            Parameter.Wasserstand,
            Art.Handwerte,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    WasserstandAbstichGanglinieHauptsystem(
            Parameter.WasserstandAbstich,
            Art.Ganglinie,
            System.Hauptsystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    WasserstandAbstichGanglinieRedundanzsystem(
            Parameter.WasserstandAbstich,
            Art.Ganglinie,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    WasserstandAbstichTagesminimaHauptsystem(
            Parameter.WasserstandAbstich,
            Art.Tagesminima,
            System.Hauptsystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    WasserstandAbstichTagesminimaRedundanzsystem(
            Parameter.WasserstandAbstich,
            Art.Tagesminima,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    WasserstandAbstichSystemwerteHauptsystem(
            Parameter.WasserstandAbstich,
            Art.Systemwerte,
            System.Hauptsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    WasserstandAbstichSystemwerteRedundanzsystem(
            Parameter.WasserstandAbstich,
            Art.Systemwerte,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    WasserstandAbstichHandwerteHauptsystem(
            Parameter.WasserstandAbstich,
            Art.Handwerte,
            System.Hauptsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    WasserstandAbstichHandwerteRedundanzsystem(
            Parameter.WasserstandAbstich,
            Art.Handwerte,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    NotizenHauptsystem(
            Parameter.Notiz,
            Art.Notizen,
            System.Hauptsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    NotizenRedundanzsystem(
            Parameter.Notiz,
            Art.Notizen,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    AbflussGanglinieHauptsystem(
            Parameter.Abfluss,
            Art.Ganglinie,
            System.Hauptsystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    AbflussGanglinieRedundanzsystem(
            Parameter.Abfluss,
            Art.Ganglinie,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    AbflussGanglinieHilfssystem(
            Parameter.Abfluss,
            Art.Ganglinie,
            System.Hilfssystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    AbflussTagesmaximaHauptsystem(
            Parameter.Abfluss,
            Art.Tagesmaxima,
            System.Hauptsystem,
            AusHVZDatenbank.startOfHVZImport
    ),
    AbflussTagesmaximaRedundanzsystem(
            Parameter.Abfluss,
            Art.Tagesmaxima,
            System.Redundanzsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    AbflussSystemwerteHauptsystem(
            Parameter.Abfluss,
            Art.Systemwerte,
            System.Hauptsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    AbflussHandwerteHauptsystem(
            Parameter.Abfluss,
            Art.Handwerte,
            System.Hauptsystem,
            AusHVZDatenbank.startOfMeasurement
    ),
    ;

    private final DateTime start;

    private final Parameter parameter;

    private final Art art;

    private final System system;

    /**
     * The constructor parameter order (start last) differs from the field order, but only the
     * constants in this enum call it.
     */
    Komponente(Parameter parameter, Art art, System system, DateTime start) {
        this.start = start;
        this.parameter = parameter;
        this.art = art;
        this.system = system;
    }

    public Parameter parameter() {
        return parameter;
    }

    public Art art() {
        return art;
    }

    public System system() {
        return system;
    }

    /**
     * Fragments are joined with "_" after empty ones are dropped. Examples: Wasserstand,
     * Tagesmaxima and Redundanzsystem give "w_max_redundanz"; Notiz, Notizen and Hauptsystem give
     * "z_pegelnotiz_haupt"; Abfluss, Ganglinie and Hilfssystem give "q_temp_reihen".
     */
    public String tabellenname() {
        List<String> namensteile = Arrays.asList(
                parameter().tabellennamenTeil(),
                art().tabellennamenTeil(),
                system().tabellennamenTeil() + systemPostfix()
        );
        return namensteile.stream()
                .filter(teil -> !"".equals(teil)) // leere Namensteile auslassen
                .collect(Collectors.joining("_"));
    }

    /**
     * Only this exact combination gets the suffix, appended straight to "redundanz" without "_",
     * so WasserstandGanglinieRedundanzsystem maps to "w_redundanzsystem" while
     * AbflussGanglinieRedundanzsystem stays "q_redundanz".
     */
    private String systemPostfix() {
        if (parameter() == Parameter.Wasserstand && art() == Art.Ganglinie && system() == System.Redundanzsystem) {
            return "system";
        }
        return "";
    }

    public DateTime start() {
        return start;
    }

    public Verlauf verlauf() {
        return art().verlauf();
    }

    public WerteDatentyp werteDatentyp() {
        return parameter().werteDatentyp();
    }

    public String spaltennameWert() {
        return parameter().spalteFürWert();
    }

    public Duration zeitversatz() {
        return art().zeitversatz();
    }

    /**
     * Has one placeholder, the Messstelle number for k.mk_mst.
     */
    public String messreiheAbfragenSQL() {
        return "SELECT k.mr_id FROM his_komponente k WHERE " + whereBedingungenFürKomponente();
    }

    public String werteAbfragenSQL() {
        // Placeholders in order: mr_id, then the start and end time as text in 'YYYY-MM-DD
        // HH24:MI:SS', both ends inclusive, with rows in ascending time. The value column is
        // aliased to the parameter's column name, so rows come back as zeit, w/q/notiz, status
        // and, for Notiz, text.
        return "SELECT n.mr_datzeit AS zeit, n.mr_mw AS " + parameter().spalteFürWert() + ", n.mr_pv AS status" + parameter().optionaleZusätzlicheSpalteBeiSelect() + " " +
                "FROM hdb_messwert n" + parameter().optionalesZusätzlichesJoin() + " " +
                "WHERE n.mr_id=? AND " +
                "n.mr_datzeit>=to_timestamp(?, 'YYYY-MM-DD HH24:MI:SS') AND " +
                "n.mr_datzeit<=to_timestamp(?, 'YYYY-MM-DD HH24:MI:SS') " +
                "ORDER BY n.mr_datzeit ASC";
    }

    /**
     * Placeholders: new flag, expected old flag, then the Messstelle number for mk_mst. Only rows
     * still holding the old flag change, so running it again with the same pair changes nothing
     * more.
     */
    public String klingeldrahtFlagSetzenSQL() {
        return "UPDATE hvzdb.messwert_info_ext SET mr_messdatflag=? WHERE mr_messdatflag=? AND mr_id IN (SELECT k.mr_id FROM his_komponente k WHERE " + whereBedingungenFürKomponente() + ")";
    }

    /**
     * Placeholders: messtellen_nr, then the range start and end, both inclusive.
     */
    public String deleteSQL() {
        return "DELETE FROM " + tabellenname() + " WHERE messtellen_nr=? AND zeit>=? AND zeit<=?";
    }

    /**
     * Hilfssystem tables are keyed by reihen_nr and have no status column, giving three
     * placeholders; all others take four, in the order of the column list.
     */
    public String insertSQL() {
        if (system == System.Hilfssystem) {
            return "INSERT INTO " + tabellenname() + " (reihen_nr, zeit, " + spaltennameWert() + ") VALUES (?, ?, ?)";
        }
        return "INSERT INTO " + tabellenname() + " (messtellen_nr, zeit, " + spaltennameWert() + ", status) VALUES (?, ?, ?, ?)";
    }

    /**
     * The IS NULL condition only fills empty values and never overwrites an existing one. The new
     * value (and status) is bound first, then the key and zeit.
     */
    public String updateSQL() {
        if (system == System.Hilfssystem) {
            return "UPDATE " + tabellenname() + " SET " + spaltennameWert() +  "=? WHERE reihen_nr=? AND zeit=? AND " + spaltennameWert() +  " IS NULL";
        }
        return "UPDATE " + tabellenname() + " SET " + spaltennameWert() +  "=?, status=? WHERE messtellen_nr=? AND zeit=? AND " + spaltennameWert() +  " IS NULL";
    }

    /**
     * Example for WasserstandHandwerteRedundanzsystem: "k.mk_mst=? AND k.mk_par=1 AND k.mk_typ=4
     * AND k.mk_ro_1=1 AND k.mk_ro_2=1 AND k.mk_ro_3=0 AND k.in_db>0". Each fragment starts with
     * its own space, so absent ones leave no gaps.
     */
    private String whereBedingungenFürKomponente() {
        return "k.mk_mst=?" +
                mk_par() +
                mk_typ() +
                mk_ro_1() +
                mk_ro_2() +
                mk_ro_3() + " " +
                "AND k.in_db>0";
    }

    private String mk_par() {
        return optionaleAndVerknüpfung("mk_par", parameter().mk_par());
    }

    private String mk_typ() {
        return optionaleAndVerknüpfung("mk_typ", art().mk_typ());
    }

    private String mk_ro_1() {
        return optionaleAndVerknüpfung("mk_ro_1", art().mk_ro_1());
    }

    private String mk_ro_2() {
        return optionaleAndVerknüpfung("mk_ro_2", system().mk_ro_2());
    }

    private String mk_ro_3() {
        return optionaleAndVerknüpfung("mk_ro_3", art().mk_ro_3());
    }

    /**
     * The value is an enum-supplied integer written into the SQL as a literal rather than bound;
     * an empty Optional adds nothing.
     */
    private String optionaleAndVerknüpfung(String spaltenname, Optional<Integer> optionalerWert) {
        return optionalerWert.map(wert -> " AND k." + spaltenname + "=" + wert).orElse("");
    }
}
