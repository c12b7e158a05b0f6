package luwa.marlin.waterstrider.domain.komponente;

/**
 * Separates continuous series (only Art.Ganglinie) from discrete ones (every other Art).
 */
public enum Verlauf {
    kontinuierlich,
    diskret,
    ;
}
