package com.galnovex.f4.common.balancer;

import java.util.Set;

/**
 * Gives the resource ids assigned to the current node for a collector.
 */
public interface Balancer {

    /**
     * 获取当前节点的加载到的数据
     *
     * @param collectorId
     * @return
     */
    public Set<String> getResult(String collectorId);

}
