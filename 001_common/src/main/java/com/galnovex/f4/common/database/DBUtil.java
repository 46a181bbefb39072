/*
 * Offers helpers that detect the database product behind a JDBC connection and rewrite a query for
 * paging. genPageQuery uses the is* checks to pick Oracle ROWNUM wrapping, DB2 ROWNUMBER()
 * wrapping or a trailing limit clause. It then replaces the caller's SQL buffer and appends the
 * paging values to the caller's parameter list.
 */
package com.galnovex.f4.common.database;

import java.sql.Connection;
import java.util.List;

public class DBUtil {

    /**
     * Case-insensitive substring test on the product name, so "Microsoft SQL Server" matches type
     * "sql server".
     */
    public static boolean checkDbType(Connection conn, String type) throws Exception {
        String name = conn.getMetaData().getDatabaseProductName().toLowerCase();
        if (name.indexOf(type.toLowerCase()) >= 0) return true;
        return false;
    }

    /**
     * The paging values go after the caller's own params, so any placeholders already in sql must
     * come first. Example: offset 20 and limit 10 on Oracle add 30 and 20, giving rows 21 to 30.
     */
    public static void genPageQuery(Connection conn, StringBuilder sql, int offset, int limit, List<Object> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (isOracle(conn)) {
            sb.append("SELECT * FROM ( ");
            sb.append("SELECT A.* ,ROWNUM R FROM ( ");
            sb.append(sql);
            sb.append(") A WHERE ROWNUM <= ? ");
            sb.append(") B WHERE R > ? ");
            params.add(offset+limit);
            params.add(offset);
        } else if (isDB2(conn)) {
            sb.append("SELECT * FROM ( ");
            sb.append("SELECT A2.*,ROWNUMBER() OVER() AS ROWID FROM( ");
            sb.append(sql);
            sb.append(") AS A2 ) AS A1 ");
            sb.append("WHERE A1.ROWID <= ? and A1.ROWID > ?");
            params.add(offset+limit);
            params.add(offset);
        } else {
            // Every product not matched as Oracle or DB2 gets the MySQL-style "limit offset,
            // count" form, so the order here is offset then limit.
            sb.append(sql + " limit ?, ? ");
            params.add(offset);
            params.add(limit);
        }
        // The new text is built in a separate buffer first because it embeds sql itself, so sql
        // can only be cleared after that.
        sql.setLength(0);
        sql.append(sb.toString());
    }

    public static boolean isOracle(Connection conn) throws Exception {
       return checkDbType(conn, "oracle");
    }

    public static boolean isDB2(Connection conn) throws Exception {
        return checkDbType(conn, "db2");
    }

    public static boolean isMySql(Connection conn) throws Exception {
        return checkDbType(conn, "mysql");
    }

    public static boolean isMsSql(Connection conn) throws Exception {
        return checkDbType(conn, "sql server");
    }
}
