/*
 * Holds what an import works on: a list of Messstelle and a start instant. The static factory aus
 * builds them from request Parameters. Each long under "stations" becomes one Messstelle, and
 * "since" becomes the start of that day at offset GMT+1.
 */
package luwa.marlin.waterstrider.domain;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import luwa.marlin.waterstrider.domain.messstelle.Messstelle;
import luwa.marlin.web.Parameters;

public class ImportParameter {

   private static final DateTimeFormatter zeitformat = DateTimeFormatter.ofPattern("yyyy-MM-dd");

   public static ImportParameter aus(Parameters params) {
      List<Long> messstellenNummern = params.longList("stations");

      List<Messstelle> messstellen = messstellenNummern.stream()
                                                       .map(Messstelle::new)
                                                       .collect(Collectors.toList());

      // A missing "since" means 1900-01-01. For example, "2017-03-05" yields
      // 2017-03-05T00:00+01:00, because GMT+1 is a fixed offset with no summer time. A value not
      // matching yyyy-MM-dd makes parse throw.
      ZonedDateTime abZeitpunkt = LocalDate.from(zeitformat.parse(params.optionalString("since").orElse("1900-01-01")))
                                           .atStartOfDay(ZoneId.of("GMT+1"));

      return new ImportParameter(messstellen, abZeitpunkt);
   }

   private final List<Messstelle> messstellen;
   private final ZonedDateTime abZeitpunkt;

   /**
    * Stores the given list reference as is.
    */
   public ImportParameter(List<Messstelle> messstellen, ZonedDateTime abZeitpunkt) {
      this.messstellen = messstellen;
      this.abZeitpunkt = abZeitpunkt;
   }

   public List<Messstelle> messstellen() { return messstellen; }

   public ZonedDateTime abZeitpunkt() { return abZeitpunkt; }

}
