/*
 * Measuring station identified only by its number: equality, hash and string form all derive from
 * it, so station 2390 prints as "2390".
 */
package luwa.marlin.waterstrider.domain.messstelle;

/**
 * Eine Messstelle, bestimmt durch ihre Nummer.
 */
public class Messstelle {
    private final long nummer;

    public Messstelle(long nummer) {
        this.nummer = nummer;
    }

    public long nummer() {
        return nummer;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Messstelle && ((Messstelle) o).nummer == nummer;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(nummer);
    }

    @Override
    public String toString() {
        return String.valueOf(nummer);
    }
}
