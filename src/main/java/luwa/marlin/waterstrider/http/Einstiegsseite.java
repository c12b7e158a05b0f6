/*
 * Serves a fixed HTML start page with two forms, a POST to /import and a GET to /import-all
 * carrying the query parameters stations and since, plus a link to /health.
 */
package luwa.marlin.waterstrider.http;

import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Einstiegsseite {

  /**
   * The trailing empty element makes the join end the page with a newline.
   */
  private static final String seite = String.join("\n",
      "<!DOCTYPE html>",
      "<html lang=\"de\">",
      "<head><meta charset=\"utf-8\"><title>waterstrider</title></head>",
      "<body>",
      "<h1>waterstrider</h1>",
      "<p>Importiert Zeitreihen der Pegel (W, Q, Tagesextreme, Hand- und Systemwerte, Pegelnotizen) aus der HVZ-Datenbank in die Pegeldaten-Datenbank.</p>",
      "<h2>Import über Klingeldraht</h2>",
      "<form method=\"post\" action=\"/import\"><button type=\"submit\">Import starten</button></form>",
      "<h2>Import ab einem Datum</h2>",
      "<form method=\"get\" action=\"/import-all\">",
      "<label>Messstellen (durch Kommas getrennt, leer für alle zum Import eingestellten) <input name=\"stations\"></label><br>",
      "<label>Ab (yyyy-MM-dd) <input name=\"since\" placeholder=\"1900-01-01\"></label><br>",
      "<button type=\"submit\">Import starten</button>",
      "</form>",
      "<p><a href=\"/health\">Zustand des Dienstes</a></p>",
      "</body>",
      "</html>",
      "");

  public String contentType() {
    return "text/html";
  }

  /**
   * Must stay in line with the UTF-8 encoding that writeTo uses for the bytes.
   */
  public String charset() {
    return "utf-8";
  }

  /**
   * Writes the page without flushing or closing, so the caller keeps ownership of the stream; an
   * IOException is rethrown unchecked.
   */
  public void writeTo(OutputStream out) {
    try {
      out.write(seite.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
