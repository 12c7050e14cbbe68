/*
 * Reads typed SystemParameter values over a JDBC connection supplied to the constructor. The
 * overloads that take an enum constant turn it into a table Id and all end up in the public string
 * overload, which runs a parameterized query. That query returns the "value" column of the
 * matching row, or null when there is none. Each typed overload turns a missing value or a failure
 * into the constant's default.
 */
package se.dravavia.dm80.common.database.systemparameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.dravavia.dm80.common.logger.SttLogger;

public class SystemParameterDelegate {

    private final Connection con;

    private SttLogger logger = SttLogger.getLogger(SystemParameterDelegate.class);

    public SystemParameterDelegate(Connection con) {
        this.con = con;
    }

    /**
     * Reading order: a null value gives the default, then a case-insensitive "true"/"false" check,
     * and otherwise an integer parse. Example: "1" gives true and "2" gives false; "yes" fails the
     * parse, which is logged, and gives the default.
     */
    public boolean SystemParameter(SystemParameter.Bool sysParam) {
        String value = null;
        try {
            value = this.SystemParameter(sysParam.getParamId());
        } catch (SQLException e) {
            logger.error("Failed reading SystemParameter " + sysParam, e);
        }
        if (value == null) {
            return sysParam.def();
        } else if (value.equalsIgnoreCase("true")) {
            return true;
        } else if (value.equalsIgnoreCase("false")) {
            return false;
        } else {
            // getInteger queries the same Id a second time and parses that result. The boolean
            // default is passed in as 1 or 0, so a parse failure keeps the default's truth value.
            return 1 == getInteger(sysParam.getParamId(), sysParam.def() ? 1 : 0);
        }
    }

    /**
     * Only an SQLException gives the default; a missing row returns null.
     */
    public java.lang.String SystemParameter(SystemParameter.String sysParam) {
        try {
            return this.SystemParameter(sysParam.getParamId());
        } catch (SQLException e) {
            logger.error("Failed reading SystemParameter " + sysParam, e);
            return sysParam.def();
        }
    }

    public int SystemParameter(SystemParameter.Int sysParam) {
        return getInteger(sysParam.getParamId(), sysParam.def());
    }

    private java.lang.String SystemParameter(int value) throws SQLException {
        return SystemParameter(value + "");
    }

    /**
     * A missing row gives a null string, and Integer.parseInt(null) throws NumberFormatException,
     * so that case also logs and returns def.
     */
    private int getInteger(int sysParam, int def) {
        try {
            return Integer.parseInt(this.SystemParameter(sysParam));
        } catch (NumberFormatException nfe) {
            logger.error("Failed reading SystemParameter " + sysParam, nfe);
        } catch (SQLException nfe) {
            logger.error("Failed reading SystemParameter " + sysParam, nfe);
        }
        return def;
    }

    /**
     * The Id is bound as a string parameter, and only the first matching row is used. The
     * try-with-resources blocks close the statement and result set on every path.
     */
    public java.lang.String SystemParameter(java.lang.String value) throws SQLException {
        java.lang.String sqlQuery = "select * from SystemParameter where Id = ?";
        try (PreparedStatement stmt = con.prepareStatement(sqlQuery)) {
            stmt.setString(1, value);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("value");
                }
            }
        }
        return null;
    }
}
