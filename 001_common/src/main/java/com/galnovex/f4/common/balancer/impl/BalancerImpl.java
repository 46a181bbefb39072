/*
 * Spring-managed Balancer that holds a map from collector id to the resource ids assigned to this
 * node. Callers replace the map through setResult and read it through getResult. init hands the
 * application context to a new TaskMng and starts it, so setApplicationContext must have run
 * first. destroy stops the TaskMng if init created one.
 */
package com.galnovex.f4.common.balancer.impl;

import com.galnovex.f4.common.balancer.Balancer;
import com.galnovex.f4.common.balancer.Collector;
import com.galnovex.f4.common.balancer.task.TaskMng;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class BalancerImpl implements Balancer, ApplicationContextAware {

    protected ApplicationContext appCtx;
    
    private  TaskMng taskMng;

    protected Set<Collector> collectors = null;

    // 节点上下线的心跳时间:s
    private int heartbeat = 30;

    // 数据刷新时间:min
    private int maxInterval = 3;

    // 是否为负载节点
    private boolean isMaster = false;

    /**
     * Volatile so a map swapped in by setResult becomes visible whole to threads calling
     * getResult.
     */
    private volatile Map<String, Set<String>> allNodeMap;

    public void setCollectors(Set<Collector> collectors) {
        this.collectors = collectors;
    }

    public Set<Collector> getCollectors() {
        return this.collectors;
    }

    public void setHeartbeat(int heartbeat) {
        // 心跳时间不小于30秒
        if (heartbeat >= 30) {
            this.heartbeat = heartbeat;
        }
    }

    public int getHeartbeat() {
        return heartbeat;
    }

    public void setMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    public int getMaxInterval() {
        return maxInterval;
    }

    public void setMaxInterval(int maxInterval) {
        // Values outside 3 to 10 are ignored; setting 15 keeps the current value, 3 by default.
        if (3 <= maxInterval && maxInterval <= 10) {
            this.maxInterval = maxInterval;
        }
    }

    public boolean isMaster() {
        return isMaster;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.appCtx = applicationContext;
    }

    @Override
    public Set<String> getResult(String collectorId) {
        // The field is read once, so both lookups below use the same map even if setResult
        // replaces it in between.
        Map<String, Set<String>> all = allNodeMap;
        if (all != null && all.get(collectorId) != null) {
            // Returns the stored set itself; only the empty fallback is unmodifiable.
            return all.get(collectorId);
        }
        return Collections.unmodifiableSet(new HashSet<String>());
    }

    public void setResult(Map<String, Set<String>> result) {
        this.allNodeMap = result;
    }

    public void init() {
        this.taskMng = new TaskMng(this.appCtx);
        this.taskMng.start();
    }
    
    public void destroy(){
        // Guards against destroy being called when init never ran.
        if(this.taskMng != null){
            this.taskMng.stop();
        }
    }
}
