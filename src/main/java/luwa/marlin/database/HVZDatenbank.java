package luwa.marlin.database;

/**
 * Die HVZ-Datenbank (Oracle), aus HVZ_DB_URL, HVZ_DB_USER und HVZ_DB_PASSWORD.
 */
public final class HVZDatenbank extends Datenbank {

   private HVZDatenbank() { super("HVZ"); }

   /**
    * Throws IllegalStateException if HVZ_DB_URL is unset or blank.
    */
   public static HVZDatenbank fromSystemEnvironment() { return new HVZDatenbank(); }
}
