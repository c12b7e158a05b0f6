/*
 * Kinds of series, each giving its table name fragment, time offset, Verlauf and the filter values
 * for the his_komponente columns mk_typ, mk_ro_1 and mk_ro_3. Komponente combines these with
 * Parameter and System. By default a kind has offset zero, is diskret and has empty filters. An
 * empty Optional leaves that column out of the WHERE clause entirely.
 */
package luwa.marlin.waterstrider.domain.komponente;

import java.util.Optional;

import org.joda.time.Duration;

public enum Art {
    Ganglinie {
        @Override
        public String tabellennamenTeil() {
            // Komponente.tabellenname drops an empty fragment, so Wasserstand, Ganglinie and
            // Hauptsystem give "w_haupt".
            return "";
        }

        @Override
        public Verlauf verlauf() {
            // Only Ganglinie overrides this to kontinuierlich; every other kind keeps diskret.
            return Verlauf.kontinuierlich;
        }

        @Override
        public Optional<Integer> mk_typ() {
            return Optional.of(1);
        }
    },
    Tagesmaxima {
        @Override
        public String tabellennamenTeil() {
            return "max";
        }

        @Override
        public Duration zeitversatz() {
            return maxValueTimeOffset;
        }

        @Override
        public Optional<Integer> mk_typ() {
            return Optional.of(2);
        }
    },
    Tagesminima {
        @Override
        public String tabellennamenTeil() {
            return "min";
        }

        @Override
        public Duration zeitversatz() {
            // Minima use the same offset as maxima, minus one minute.
            return maxValueTimeOffset;
        }

        @Override
        public Optional<Integer> mk_typ() {
            return Optional.of(2);
        }
    },
    Handwerte {
        @Override
        public String tabellennamenTeil() {
            return "hand";
        }

        @Override
        public Optional<Integer> mk_typ() {
            // Handwerte and Systemwerte share mk_typ 4 and mk_ro_3 0, and they differ only in
            // mk_ro_1 (1 here, 0 there).
            return Optional.of(4);
        }

        @Override
        public Optional<Integer> mk_ro_1() {
            return Optional.of(1);
        }

        @Override
        public Optional<Integer> mk_ro_3() {
            return Optional.of(0);
        }
    },
    Systemwerte {
        @Override
        public String tabellennamenTeil() {
            return "system";
        }

        @Override
        public Optional<Integer> mk_typ() {
            return Optional.of(4);
        }

        @Override
        public Optional<Integer> mk_ro_1() {
            return Optional.of(0);
        }

        @Override
        public Optional<Integer> mk_ro_3() {
            return Optional.of(0);
        }
    },
    Notizen {
        @Override
        public String tabellennamenTeil() {
            return "";
        }

        @Override
        public Optional<Integer> mk_typ() {
            // No mk_typ condition is added; note rows are told apart by mk_ro_3=1 instead, and
            // Parameter.Notiz adds no mk_par either.
            return Optional.empty();
        }

        @Override
        public Optional<Integer> mk_ro_3() {
            return Optional.of(1);
        }
    },
    ;

    /**
     * A negative one-minute Joda Duration, returned by both daily-extreme kinds.
     */
    private static final Duration maxValueTimeOffset = Duration.standardMinutes(-1);

    public abstract String tabellennamenTeil();

    public Duration zeitversatz() {
        return Duration.ZERO;
    }

    public Verlauf verlauf() {
        return Verlauf.diskret;
    }

    /**
     * Abstract so that each kind must decide; Optional.empty() means no condition on mk_typ.
     */
    public abstract Optional<Integer> mk_typ();

    public Optional<Integer> mk_ro_1() {
        return Optional.empty();
    }

    public Optional<Integer> mk_ro_3() {
        return Optional.empty();
    }
}
