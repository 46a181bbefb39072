/*
 * Declares the contract for opening and closing connections and transactions, either by
 * data-source name or by id, plus tenant accessors and getters for the default data-source,
 * transaction and schema names. Only the getters, clean, isTenantMode and putTenant declare no
 * checked exception.
 */
package com.galnovex.f4.common.database;

import java.sql.Connection;

public interface DBService {

    public abstract void beginTxn() throws Exception;

    public abstract void beginTxn(String dsName) throws Exception;

    public abstract void beginTxn(String dsName, int timeout) throws Exception;

    public abstract void beginTxnById(String txnId, int timeout) throws Exception;

    /**
     * A single commit flag decides how the transaction is finished, so callers choose between
     * commit and rollback here.
     */
    public abstract void endTxn(boolean commit) throws Exception;

    public abstract Connection openConn() throws Exception;

    public abstract Connection openConn(String dsName) throws Exception;

    public abstract Connection openConnById(String dsId) throws Exception;

    public abstract void closeConn() throws Exception;

    public abstract void closeConn(String dsName) throws Exception;

    public abstract void closeConnById(String dsId) throws Exception;

    public abstract void clean();

    public abstract boolean isTenantMode();

    public abstract String getDefDs();

    public abstract String getDefTxn();

    public abstract String getDefSchema();

    /**
     * Unlike openConn, getConn declares no checked exception, so callers can use it without
     * try/catch.
     */
    public abstract Connection getConn();

    public abstract Connection getConn(String dsName);

    public abstract void putTenant(String tenantId);

    public abstract String getTenant();

}
