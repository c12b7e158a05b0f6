/*
 * Builds the health JSON by hand: a status name plus a flat object of string details, with keys
 * sorted and every key and value escaped.
 */
package luwa.marlin.web.health;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class Healthcheck {

   public enum Status { good, bad }

   private Healthcheck() { }

   /** der Zustand als ein JSON-Objekt mit Status und Details */
   public static String overallHealthAs(Status status, Map<String, String> details) {
      // Copying into a TreeMap sorts the keys for a stable output order; a null key makes it throw
      // NullPointerException, while null values are allowed.
      String detailsAlsJson = new TreeMap<>(details).entrySet().stream()
                                                    .map(detail -> json(detail.getKey()) + ":" + json(detail.getValue()))
                                                    .collect(Collectors.joining(","));
      // Example: good with details b=x and a=null gives
      // {"status":"good","details":{"a":null,"b":"x"}}.
      return "{\"status\":" + json(status.name()) + ",\"details\":{" + detailsAlsJson + "}}";
   }

   private static String json(String text) {
      if (null == text) {
         return "null";
      }
      StringBuilder json = new StringBuilder("\"");
      for (char zeichen : text.toCharArray()) {
         if (zeichen == '"' || zeichen == '\\') {
            json.append('\\').append(zeichen);
         } else if (zeichen < 0x20) {
            json.append(String.format("\\u%04x", (int) zeichen));
         } else {
            json.append(zeichen);
         }
      }
      return json.append('"').toString();
   }
}
