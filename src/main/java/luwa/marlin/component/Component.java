/*
 * Lists the program's components, pairing each with an upper-case service name and a default port
 * number.
 */
package luwa.marlin.component;

public enum Component {

   /**
    * stammdaten is the only entry outside the 6010 to 6160 range, where each following entry is 10
    * above the previous one.
    */
   stammdaten("STAMMDATEN",443),
   arroyo        ("ARROYO",        6010),
   captain       ("CAPTAIN",       6020),
   dockside      ("DOCKSIDE",      6030),
   eel           ("EEL",           6040),
   feeder_river  ("FEEDER_RIVER",  6050),
   fisherman     ("FISHERMAN",     6060),
   fluyt         ("FLUYT",         6070),
   freighter     ("FREIGHTER",     6080),
   grinder       ("GRINDER",       6090),
   rivulet       ("RIVULET",       6100),
   ship_library  ("SHIP_LIBRARY",  6110),
   waterfall     ("WATERFALL",     6120),
   waterlevel    ("WATERLEVEL",    6130),
   waterlock     ("WATERLOCK",     6140),
   waterstrider  ("WATERSTRIDER",  6150),
   zeitreihen_api("ZEITREIHEN_API",6160);

   private final String serviceName;
   public String serviceName() { return serviceName; }

   private final int defaultPort;
   public int defaultPort() { return defaultPort; }

   /**
    * Both values are fixed per constant at class load and are exposed only through the two
    * accessors.
    */
   Component(String serviceName, int defaultPort) {
      this.serviceName = serviceName;
      this.defaultPort = defaultPort;
   }
}
