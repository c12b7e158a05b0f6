/*
 * The system a component belongs to, giving a table name fragment and the mk_ro_2 filter value.
 * Every constant supplies mk_ro_2, so that condition always appears in the component query.
 */
package luwa.marlin.waterstrider.domain.komponente;

import java.util.Optional;

public enum System {
    Hauptsystem {
        @Override
        public String tabellennamenTeil() {
            return "haupt";
        }

        @Override
        public Optional<Integer> mk_ro_2() {
            return Optional.of(0);
        }
    },
    Redundanzsystem {
        @Override
        public String tabellennamenTeil() {
            return "redundanz";
        }

        @Override
        public Optional<Integer> mk_ro_2() {
            return Optional.of(1);
        }
    },
    Hilfssystem {
        @Override
        public String tabellennamenTeil() {
            // Komponente builds statements for this system with reihen_nr in place of
            // messtellen_nr and without status in insert and update.
            return "temp_reihen";
        }

        @Override
        public Optional<Integer> mk_ro_2() {
            return Optional.of(3);
        }
    },
    ;

    public abstract String tabellennamenTeil();

    public abstract Optional<Integer> mk_ro_2();
}
