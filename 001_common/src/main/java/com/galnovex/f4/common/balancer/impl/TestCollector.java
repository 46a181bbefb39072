/*
 * Collector whose data is a lazily built fixed set of 50 ids. Each id is the bean id, then "--",
 * then a number from 0 to 49.
 */
package com.galnovex.f4.common.balancer.impl;

import java.util.HashSet;
import java.util.Set;

public class TestCollector extends AbstractCollector {

    private Set<String> ids;

    @Override
    public synchronized Set<String> getData() {
        if(ids == null){
            ids  = new HashSet<String>();
            for(int i=0;i<50;i++){
                ids.add(id+"--"+i);
            }
        }
        return ids;
    }

}
