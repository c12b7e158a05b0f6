/*
 * Bundles two import settings as an immutable pair: a minute grid and how the source stores mean
 * values. SQLKlingeldrahtRepository uses the grid to decide whether pending periods touch, and the
 * 15-minute grid serves as the default.
 */
package luwa.marlin.waterstrider.domain.messstelle;

import luwa.marlin.waterstrider.domain.aufluf6sung.MinutenRaster;
import luwa.marlin.waterstrider.domain.aufluf6sung.MittelwertSpeicherung;

/**
 * Einstellungen, die festlegen, wie importiert wird
 */
public class ImportEinstellungen {
    private final MinutenRaster minutenRaster;
    private final MittelwertSpeicherung mittelwertSpeicherungQuelle;

    public ImportEinstellungen(MinutenRaster minutenRaster, MittelwertSpeicherung mittelwertSpeicherungQuelle) {
        this.minutenRaster = minutenRaster;
        this.mittelwertSpeicherungQuelle = mittelwertSpeicherungQuelle;
    }

    /**
     * liefert das Minutenraster für den Import
     */
    public MinutenRaster minutenRaster() {
        return minutenRaster;
    }

    /**
     * liefert, wie Mittelwerte in der Quelle gespeichert sind
     */
    public MittelwertSpeicherung mittelwertSpeicherungQuelle() {
        return mittelwertSpeicherungQuelle;
    }

    private static final MinutenRaster defaultMinutenRaster = new MinutenRaster(15);
    /**
     * Only the minute grid is compared, via MinutenRaster.equals, so a 15-minute grid counts as
     * default whatever MittelwertSpeicherung is set.
     */
    public boolean istDefault() {
        return minutenRaster.equals(defaultMinutenRaster);
    }

    /**
     * The default pairs the 15-minute grid with means stored at the end of each interval.
     */
    public static ImportEinstellungen defaultEinstellungen() {
        return new ImportEinstellungen(defaultMinutenRaster, MittelwertSpeicherung.aufEndeDesIntervalls);
    }
}
