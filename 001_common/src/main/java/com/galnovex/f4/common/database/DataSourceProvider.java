/*
 * Declares a factory that builds an untyped data source from JDBC settings, plus a Spring
 * transaction manager for it.
 */
package com.galnovex.f4.common.database;

import org.springframework.transaction.PlatformTransactionManager;

public interface DataSourceProvider {

    public abstract Object buildDataSource(String url, String driver, String user, String password);

    public abstract PlatformTransactionManager buildTransactionManager(Object ds);

}
