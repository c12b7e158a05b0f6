package luwa.marlin.database;

/**
 * Die Pegeldaten-Datenbank (PostgreSQL), aus PEGELDATEN_DB_URL, PEGELDATEN_DB_USER und PEGELDATEN_DB_PASSWORD.
 */
public final class PegeldatenDatenbank extends Datenbank {

   private PegeldatenDatenbank() { super("PEGELDATEN"); }

   /**
    * Throws IllegalStateException if PEGELDATEN_DB_URL is unset or blank.
    */
   public static PegeldatenDatenbank fromSystemEnvironment() { return new PegeldatenDatenbank(); }
}
