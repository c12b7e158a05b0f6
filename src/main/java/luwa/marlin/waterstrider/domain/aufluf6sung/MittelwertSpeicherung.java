/*
 * Pairs each constant with an integer database id, 0 or 1, and maps an id back to its constant.
 */
package luwa.marlin.waterstrider.domain.aufluf6sung;

import java.util.Optional;

public enum MittelwertSpeicherung {

   aufEndeDesIntervalls(0),
   aufAnfangDesIntervalls(1);

   private final int datenbankId;

   public int datenbankId() { return datenbankId; }

   MittelwertSpeicherung(int datenbankId) { this.datenbankId = datenbankId; }

   /**
    * Scans all constants linearly; an unknown id such as 2 or -1 yields empty rather than an
    * exception.
    */
   public static Optional<MittelwertSpeicherung> ausDatenbankId(int datenbankId) {
      for (MittelwertSpeicherung wert : MittelwertSpeicherung.values()) {
         if (wert.datenbankId() == datenbankId) {
            return Optional.of(wert);
         }
      }

      return Optional.empty();
   }
}
