package luwa.marlin.web;

import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.undertow.server.HttpServerExchange;

/**
 * Die Query-Parameter einer Anfrage, beim Erzeugen kopiert: der Import, der sie bekommt, läuft später in einem
 * anderen Thread. Ein leerer Wert gilt als nicht angegeben.
 */
public class Parameters {

   private final Map<String, List<String>> werte = new HashMap<>();

   /**
    * Blank values are dropped while copying, so a parameter given only blank values maps to an
    * empty list and reads as absent.
    */
   public Parameters(HttpServerExchange exchange) {
      for (Map.Entry<String, Deque<String>> parameter : exchange.getQueryParameters().entrySet()) {
         werte.put(parameter.getKey(), parameter.getValue().stream()
                                                 .filter(wert -> !wert.isBlank())
                                                 .collect(Collectors.toList()));
      }
   }

   /** alle Zahlen des Parameters, wiederholt oder durch Kommas getrennt angegeben */
   public List<Long> longList(String name) {
      // Both "1, 2" and a repeated parameter yield [1, 2]. A non-numeric entry throws
      // NumberFormatException.
      return werte.getOrDefault(name, List.of()).stream()
                  .flatMap(wert -> Stream.of(wert.split(",")))
                  .map(String::trim)
                  .filter(wert -> !wert.isEmpty())
                  .map(Long::valueOf)
                  .collect(Collectors.toList());
   }

   /** der erste Wert des Parameters */
   public Optional<String> optionalString(String name) {
      // Empty when the parameter is missing or all of its values were blank.
      return werte.getOrDefault(name, List.of()).stream().findFirst();
   }
}
