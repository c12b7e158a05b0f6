/*
 * Identifies one measurement series by a numeric id together with its Messstelle and Komponente;
 * it holds no values itself.
 */
package luwa.marlin.waterstrider.domain.zeitreihen;

import luwa.marlin.waterstrider.domain.komponente.Komponente;
import luwa.marlin.waterstrider.domain.messstelle.Messstelle;

public class Messreihe {

  public Messreihe(long id, Messstelle messstelle, Komponente komponente) {
    this.id = id;
    this.messstelle = messstelle;
    this.komponente = komponente;
  }

  private long id;
  private Messstelle messstelle;
  private Komponente komponente;

  public long id() { return id; }
  public Messstelle messstelle() { return messstelle; }
  public Komponente komponente() { return komponente; }

  @Override
  public String toString() {
    // The text embeds the toString of Messstelle and Komponente, so its content depends on those
    // classes.
    return "Messreihe{" +
        "id=" + id +
        ", messstelle=" + messstelle +
        ", komponente=" + komponente +
        '}';
  }
}
