/*
 * Reads the expiry date of one fixed database user and returns it as a local date-time. It returns
 * empty when no row matches or the column is null.
 */
package luwa.marlin.waterstrider.hvz;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

import javax.sql.DataSource;

public class PasswordExpiration {

    private final DataSource hvz;

    public PasswordExpiration(DataSource hvz) {
        this.hvz = hvz;
    }

    public Optional<LocalDateTime> asDateTime() throws Exception {
        // A fresh connection is taken for each call and closed when the block ends, so every
        // health request queries the database again.
        try(Connection source = hvz.getConnection()) {
            PreparedStatement dateSelect = source.prepareStatement("SELECT expiry_date FROM user_users WHERE username='MESSDATEN_DBL'");
            try(ResultSet data = dateSelect.executeQuery()) {
                // No matching row yields empty instead of an exception.
                if(!data.next()) {
                    return Optional.empty();
                }
                // A null column becomes empty through ofNullable. Other values are read at a fixed
                // GMT+1 offset, whatever the JVM's default zone is.
                Date expiryDate = data.getDate("expiry_date");

                // java.sql.Date does not support toInstant(), so go through the epoch millis
                return Optional.ofNullable(expiryDate).map(d -> Instant.ofEpochMilli(d.getTime()).atZone(ZoneId.of("GMT+1")).toLocalDateTime());
            }
        }
    }
}
