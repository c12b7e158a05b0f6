/*
 * Binds a possibly missing value to a PreparedStatement parameter. An empty Optional binds SQL
 * NULL of the matching JDBC type. A present value is bound as an int or a double.
 */
package luwa.marlin.waterstrider.domain.komponente;

import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Optional;

public enum WerteDatentyp {
    ganzzahl {
        @Override
        public void setzeWert(PreparedStatement statement, int parameterIndex, Optional<Double> wert) throws SQLException {
            if (wert.isEmpty()) {
                statement.setNull(parameterIndex, JDBCType.INTEGER.getVendorTypeNumber());
                return;
            }
            // Math.round rounds halves up before the cast to int: 2.5 becomes 3 and -2.5 becomes
            // -2.
            statement.setInt(parameterIndex, (int) Math.round(wert.get()));
        }
    },
    kommazahl {
        @Override
        public void setzeWert(PreparedStatement statement, int parameterIndex, Optional<Double> wert) throws SQLException {
            if (wert.isEmpty()) {
                statement.setNull(parameterIndex, JDBCType.DOUBLE.getVendorTypeNumber());
                return;
            }
            // The double is bound unchanged, with no rounding.
            statement.setDouble(parameterIndex, wert.get());
        }
    },
    ;

    public abstract void setzeWert(PreparedStatement statement, int parameterIndex, Optional<Double> wert) throws SQLException;
}
