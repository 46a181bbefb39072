/*
 * Declares tenant lookups: all tenants or only valid ones as nested string maps, a single tenant's
 * map by id, and that tenant's schema, data-source and transaction names.
 */
package com.galnovex.f4.common.database;

import java.util.Map;

public interface TenantService {

    public abstract Map<String, Map<String, String>> getAll();

    public abstract Map<String, Map<String, String>> getValid();

    public abstract Map<String, String> getById(String id);

    public abstract String getSchemaName(String id);

    public abstract String getDataSourceName(String id);

    public abstract String getTxnName(String id);

}
