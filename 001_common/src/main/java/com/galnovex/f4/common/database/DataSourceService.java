/*
 * Declares lookups of data sources and Spring transaction managers by name, singly or as whole
 * maps. Data sources are typed as Object.
 */
package com.galnovex.f4.common.database;

import java.util.Map;

import org.springframework.transaction.PlatformTransactionManager;

public interface DataSourceService {

    public abstract PlatformTransactionManager getTxn(String name);

    public abstract Object getDs(String name);

    public abstract Map<String, Object> getAllDs();

    public abstract Map<String, PlatformTransactionManager> getAllTxn();

}
