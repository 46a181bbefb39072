/*
 * Builds c3p0 pooled data sources from connection settings and wraps a DataSource in a Spring
 * DataSourceTransactionManager, for data sources made at run time. When c3p0 rejects the driver
 * class, buildDataSource logs a warning and returns null, so callers have to check the result.
 */
package com.galnovex.f4.common.database.impl;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.galnovex.f4.common.database.DataSourceProvider;

import java.beans.PropertyVetoException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

public class DataSourceProviderImpl implements DataSourceProvider {
	private static final Logger logger = LoggerFactory.getLogger(DataSourceProviderImpl.class);
	
    @Override
    public Object buildDataSource(String url, String driver, String user, String password) {
        ComboPooledDataSource ds = new ComboPooledDataSource();
        ds.setJdbcUrl(url);
        try {
			ds.setDriverClass(driver);
		} catch (PropertyVetoException e) {
			logger.warn("JDBC driver error: {}", e.getMessage(), e);
			return null;
		}
        ds.setUser(user);
        ds.setPassword(password);
        return ds;
    }

	@Override
	public PlatformTransactionManager buildTransactionManager(Object dataSource) {
		// The argument has to be a javax.sql.DataSource, or this cast throws ClassCastException.
		return new DataSourceTransactionManager((DataSource)dataSource);
	}

}
