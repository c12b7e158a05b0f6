/*
 * Starts the waterstrider component. It looks up the network configured for Component.waterstrider
 * and opens the hvz and pegeldaten data sources from the system environment. It then wraps an
 * Import over both sources in a Processor and hands the network, a PasswordExpiration over hvz and
 * that Processor to a WebServer.
 */
package luwa.marlin.waterstrider;

import javax.sql.DataSource;

import luwa.marlin.component.Component;
import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.database.HVZDatenbank;
import luwa.marlin.database.PegeldatenDatenbank;
import luwa.marlin.waterstrider.engine.Import;
import luwa.marlin.waterstrider.engine.generic.Processor;
import luwa.marlin.waterstrider.http.WebServer;
import luwa.marlin.waterstrider.hvz.PasswordExpiration;

public final class Main {

   private Main() { }

   public static void main(String[] arguments) throws Exception {
      ConfiguredNetwork network = ConfiguredNetwork.forService(Component.waterstrider);

      // Both sources are built before the server starts, so an exception here leaves main before
      // anything is served.
      DataSource hvz = HVZDatenbank.fromSystemEnvironment().createAsDataSource();
      DataSource pegeldaten = PegeldatenDatenbank.fromSystemEnvironment().createAsDataSource();

      // hvz is shared by the import and by PasswordExpiration.
      Processor importProcess = new Processor(new Import(hvz, pegeldaten));

      new WebServer().startFor(network, new PasswordExpiration(hvz), importProcess);

   }

}
