/*
 * The measured quantity of a component: table name fragment, result column, how values are bound
 * (WerteDatentyp) and the mk_par filter value. Notiz differs from the others: it has no mk_par,
 * uses integer values and joins his_notiz to add the note text.
 */
package luwa.marlin.waterstrider.domain.komponente;

import java.util.Optional;

public enum Parameter {
    Wasserstand {
        @Override
        public String tabellennamenTeil() {
            return "w";
        }

        @Override
        public String spalteFürWert() {
            return "w";
        }

        @Override
        public WerteDatentyp werteDatentyp() {
            return WerteDatentyp.kommazahl;
        }

        @Override
        public Optional<Integer> mk_par() {
            return Optional.of(1);
        }
    },
    Abfluss {
        @Override
        public String tabellennamenTeil() {
            return "q";
        }

        @Override
        public String spalteFürWert() {
            return "q";
        }

        @Override
        public WerteDatentyp werteDatentyp() {
            return WerteDatentyp.kommazahl;
        }

        @Override
        public Optional<Integer> mk_par() {
            return Optional.of(3);
        }
    },
    WasserstandAbstich {
        @Override
        public String tabellennamenTeil() {
            return "w_abstich";
        }

        // Abstich tables get their own name fragment but share the value column name "w" with
        // Wasserstand.
        @Override
        public String spalteFürWert() {
            return "w";
        }

        @Override
        public WerteDatentyp werteDatentyp() {
            return WerteDatentyp.kommazahl;
        }

        @Override
        public Optional<Integer> mk_par() {
            return Optional.of(330);
        }
    },
    Notiz {
        @Override
        public String tabellennamenTeil() {
            return "z_pegelnotiz";
        }

        @Override
        public String spalteFürWert() {
            return "notiz";
        }

        @Override
        public WerteDatentyp werteDatentyp() {
            // Note values in mr_mw are ids matched against his_notiz.id, so they are bound as
            // integers.
            return WerteDatentyp.ganzzahl;
        }

        @Override
        public Optional<Integer> mk_par() {
            // Empty, so no mk_par condition; note series are picked out by Art.Notizen's mk_ro_3
            // instead.
            return Optional.empty();
        }

        @Override
        public String optionaleZusätzlicheSpalteBeiSelect() {
            // The leading comma is there because this is appended right after the status column in
            // werteAbfragenSQL.
            return ", p.text AS text";
        }

        @Override
        public String optionalesZusätzlichesJoin() {
            // Joins the note whose von–bis period contains the measurement time; being an inner
            // join, measurements with no matching note are left out.
            return " INNER JOIN his_notiz p ON (n.mr_mw=p.id AND n.mr_datzeit>=p.von AND n.mr_datzeit<=p.bis)";
        }
    },
    ;

    public abstract String tabellennamenTeil();

    public abstract String spalteFürWert();

    public abstract WerteDatentyp werteDatentyp();

    public abstract Optional<Integer> mk_par();

    /**
     * Empty by default, so the other parameters produce the plain query.
     */
    public String optionaleZusätzlicheSpalteBeiSelect() {
        return "";
    }

    public String optionalesZusätzlichesJoin() {
        return "";
    }
}
