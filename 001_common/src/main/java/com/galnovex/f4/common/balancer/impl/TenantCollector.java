/*
 * Collector whose data is the key set of TenantService.getValid(); the tenant service must be
 * injected before getData runs.
 */
package com.galnovex.f4.common.balancer.impl;

import com.galnovex.f4.common.database.TenantService;

import java.util.Set;

public class TenantCollector extends AbstractCollector {

    private TenantService tenantService;

    @Override
    public Set<String> getData() {
        return tenantService.getValid().keySet();
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }


}
