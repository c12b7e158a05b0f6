/*
 * Resolves a service's host and port from the environment variables formed from the component's
 * service name plus _HOST and _PORT, falling back to localhost and the component's default port.
 */
package luwa.marlin.configuration;

import java.util.Optional;

import luwa.marlin.component.Component;

/**
 * Host und Port eines Dienstes aus der Umgebung, z.B. WATERSTRIDER_HOST und WATERSTRIDER_PORT.
 */
public final class ConfiguredNetwork {

   private final String host;
   public String host() { return host; }

   private final int port;
   public int port() { return port; }

   private ConfiguredNetwork(String host, int port) {
      this.host = host;
      this.port = port;
   }

   public static ConfiguredNetwork forService(Component component) {
      String host = Optional.ofNullable(System.getenv(component.serviceName() + "_HOST")).orElse("localhost");
      // A port variable that is set but not numeric makes Integer.parseInt throw
      // NumberFormatException instead of falling back to the default.
      int port = Optional.ofNullable(System.getenv(component.serviceName() + "_PORT")).map(Integer::parseInt).orElse(component.defaultPort());
      return new ConfiguredNetwork(host, port);
   }
}
