package com.galnovex.f4.common.balancer;

import java.util.Set;

/**
 * Provides all resource ids to be spread across nodes, plus the collector's id.
 */
public interface Collector {

    /**
     * 获取所有需要负载均衡的数据
     *
     * @return
     */
    public Set<String> getData();
    
    /**
     * 获取当前Collector的ID
     * @return
     */
    public String getId();
}
