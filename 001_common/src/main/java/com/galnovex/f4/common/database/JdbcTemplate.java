/*
 * Runs parameterized SQL on one caller-supplied connection and maps result rows to objects. query
 * binds parameters, executes the statement and hands each row to a RowMapper. pageQuery and
 * selectForUpdate first rewrite the SQL for the product that DBUtil detects, then delegate to
 * query. defRowMapper turns a row into a map keyed by upper-cased column name, and getRSVal picks
 * each value's Java type from its JDBC column type. The connection is never closed or committed
 * here, so the caller owns its lifecycle.
 */
package com.galnovex.f4.common.database;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcTemplate {
    private static Logger log = LoggerFactory.getLogger(JdbcTemplate.class);

    private Connection conn;

    public JdbcTemplate(Connection conn) {
        this.conn = conn;
    }

    public List<Map<String, Object>> query(String sql, Object... params) throws Exception {
        return query(sql, defRowMapper, params);
    }

    /**
     * Parameters are bound positionally from index 1, and results keep row order. Any Throwable,
     * including Errors, is rethrown as a checked Exception with the same message.
     */
    public <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) throws Exception {
        List<T> ret = new LinkedList<T>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            log.debug("SQL:{};    PARAMS:{}", sql, params);
            ps = conn.prepareStatement(sql);
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    // java.sql.Timestamp and java.sql.Date are subclasses of java.util.Date, so
                    // they also take this branch and are rebuilt from their millisecond value.
                    // Timestamp nanoseconds below one millisecond are lost.
                    if (params[i] instanceof Date) {
                        ps.setObject(i + 1, new Timestamp(((Date)params[i]).getTime()));
                    } else {
                        ps.setObject(i + 1, params[i]);
                    }
                }
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                ret.add(mapper.mapper(rs));
            }
            return ret;
        } catch (Throwable t) {
            throw new Exception(t.getMessage(), t);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable e) { }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable e) { }
            }
        }
    }

    public List<Map<String, Object>> pageQuery(String sql, int offset, int limit, Object... params) throws Exception {
        return pageQuery(sql, offset, limit, defRowMapper, params);
    }

    /**
     * Works like DBUtil.genPageQuery, but copies params into a new list instead of changing the
     * caller's SQL or arguments. Example: offset 0 and limit 20 bind 20 then 0 on Oracle or DB2,
     * and 0 then 20 otherwise.
     */
    public <T> List<T> pageQuery(String sql, int offset, int limit, RowMapper<T> mapper, Object... params) throws Exception {
        String ns = sql;
        List np = new LinkedList();
        if (params != null && params.length > 0) np.addAll(Arrays.asList(params));
        if (DBUtil.isOracle(conn)) {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT * FROM ( ");
            sb.append("SELECT A.* ,ROWNUM R FROM ( ");
            sb.append(sql);
            sb.append(") A WHERE ROWNUM <= ? ");
            sb.append(") B WHERE R > ? ");
            ns = sb.toString();
            np.add(offset + limit);
            np.add(offset);
        } else if (DBUtil.isDB2(conn)) {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT * FROM ( ");
            sb.append("SELECT A2.*,ROWNUMBER() OVER() AS ROWID FROM( ");
            sb.append(sql);
            sb.append(") AS A2 ) AS A1 ");
            sb.append("WHERE A1.ROWID <= ? and A1.ROWID > ?");
            ns = sb.toString();
            np.add(offset + limit);
            np.add(offset);
        } else {
            ns += " limit ?, ? ";
            np.add(offset);
            np.add(limit);
        }
        return query(ns, mapper, np.toArray());
    }

    /**
     * Returns the update count from executeUpdate. Binding, Date conversion and error wrapping
     * match query.
     */
    public int execute(String sql, Object... params) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            log.debug("SQL:{};    PARAMS:{}", sql, params);
            ps = conn.prepareStatement(sql);
            if (params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i] instanceof Date) {
                        ps.setObject(i + 1, new Timestamp(((Date)params[i]).getTime()));
                    } else {
                        ps.setObject(i + 1, params[i]);
                    }
                }
            }
            return ps.executeUpdate();
        } catch (Throwable t) {
            throw new Exception(t.getMessage(), t);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable e) { }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (Throwable e) { }
            }
        }
    }

    public List<Map<String, Object>> selectForUpdate(String sql, Object... params) throws Exception {
        return selectForUpdate(sql, defRowMapper, params);
    }

    /**
     * The locks last only for the connection's current transaction. On Oracle, NOWAIT makes the
     * query fail at once instead of waiting when a row is already locked. The clause is appended
     * to the end, so sql must end where a locking clause is allowed.
     */
    public <T> List<T> selectForUpdate(String sql, RowMapper<T> mapper, Object... params) throws Exception {
        String ns = sql;
        if (DBUtil.isOracle(conn)) {
            ns += " FOR UPDATE NOWAIT ";
        } else if (DBUtil.isDB2(conn)) {
            ns += " FOR UPDATE WITH RS USE AND KEEP UPDATE LOCKS ";
        } else {
            ns += " FOR UPDATE ";
        }
        return query(ns, mapper, params);
    }

    /**
     * Called once per row with the cursor already positioned, so an implementation must not call
     * next itself.
     */
    public static interface RowMapper<T> {

        T mapper(ResultSet rs) throws Exception;

    }

    /**
     * Keys come from getColumnName, upper-cased. Two columns with the same upper-cased name leave
     * only the later value, and the HashMap keeps no column order.
     */
    public static final RowMapper<Map<String, Object>> defRowMapper = new RowMapper<Map<String, Object>>() {

        @Override
        public Map<String, Object> mapper(ResultSet rs) throws Exception {
            ResultSetMetaData rsmd = rs.getMetaData();
            Map<String, Object> ret = new HashMap<String, Object>();
            for (int i = 0; i < rsmd.getColumnCount(); i++) {
                ret.put(rsmd.getColumnName(i + 1).toUpperCase(), getRSVal(rs, i + 1));
            }
            return ret;
        }

    };

    /**
     * Reverse lookup from a java.sql.Types constant to its field name, used only to word the
     * unsupported-type error.
     */
    private static Map<Integer, String> jdbcTypes = new HashMap<Integer, String>();
    static {
        try {
            // Every public field of Types is a static int constant, so the argument to get is
            // ignored.
            Field[] fields = Types.class.getFields();
            for (Field fi : fields) {
                jdbcTypes.put((Integer)fi.get(Types.class), fi.getName());
            }
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
        }
    }

    private static int[] _str = new int[] {Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR};
    private static int[] _date = new int[] {Types.TIMESTAMP, Types.DATE, Types.TIME};
    private static int[] _bool = new int[] {Types.BOOLEAN, Types.BIT};
    private static int[] _int = new int[] {Types.TINYINT, Types.INTEGER, Types.SMALLINT};
    private static int[] _long = new int[] {Types.BIGINT};
    private static int[] _float = new int[] {Types.REAL};
    private static int[] _double = new int[] {Types.FLOAT, Types.DOUBLE};
    private static int[] _num = new int[] {Types.NUMERIC, Types.DECIMAL};

    // sorted so that getRSVal can use binary search
    static {
        Arrays.sort(_str);
        Arrays.sort(_date);
        Arrays.sort(_bool);
        Arrays.sort(_int);
        Arrays.sort(_long);
        Arrays.sort(_float);
        Arrays.sort(_double);
        Arrays.sort(_num);
    }

    /**
     * Types are checked in a fixed order and the first matching group decides the getter. For int,
     * long, float, double and boolean columns, SQL NULL comes back as 0 or false, while string,
     * date and large numeric columns keep null.
     */
    public static Object getRSVal(ResultSet rs, int idx) throws Exception {
        int t = rs.getMetaData().getColumnType(idx);
        if (Arrays.binarySearch(_str, t) >= 0) {
            return rs.getString(idx);
        } else if (Arrays.binarySearch(_date, t) >= 0) {
            Timestamp ts = rs.getTimestamp(idx);
            // Covers DATE and TIME as well, so every date-like column comes back as a
            // java.util.Date holding milliseconds.
            return ts == null ? null : new Date(ts.getTime());
        } else if (Arrays.binarySearch(_bool, t) >= 0) {
            return rs.getBoolean(idx);
        } else if (Arrays.binarySearch(_int, t) >= 0) {
            return rs.getInt(idx);
        } else if (Arrays.binarySearch(_long, t) >= 0) {
            return rs.getLong(idx);
        } else if (Arrays.binarySearch(_float, t) >= 0) {
            return rs.getFloat(idx);
        } else if (Arrays.binarySearch(_double, t) >= 0) {
            return rs.getDouble(idx);
        } else if (Arrays.binarySearch(_num, t) >= 0) {
            // Exact numerics are narrowed by declared size. Examples: precision 5, scale 0 gives
            // Integer; precision 12, scale 0 gives Long; precision 6, scale 2 gives Float;
            // precision 12, scale 2 gives Double. Precision 0, negative scale or larger sizes fall
            // through to BigDecimal.
            int precision = rs.getMetaData().getPrecision(idx);
            int scale = rs.getMetaData().getScale(idx);
            if (scale == 0 && precision > 0) {
                if (precision < 10) return rs.getInt(idx);
                else if (precision < 19) return rs.getLong(idx);
            }
            if (scale > 0 && precision > 0) {
                if (precision < 8) return rs.getFloat(idx);
                else if (precision < 16) return rs.getDouble(idx);
            }
            return rs.getBigDecimal(idx);
        }
        // Any type outside the groups above, for example BLOB, ends here with the column name and
        // type name.
        throw new Exception("not support data type: " + rs.getMetaData().getColumnName(idx) + "==>" + jdbcTypes.get(t));
    }
}
