/*
 * Base collector whose id is its Spring bean name, set through BeanNameAware, so subclasses only
 * implement getData.
 */
package com.galnovex.f4.common.balancer.impl;

import com.galnovex.f4.common.balancer.Collector;

import org.springframework.beans.factory.BeanNameAware;

public abstract class AbstractCollector implements Collector,BeanNameAware{
	protected  String id;
	
	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public void setBeanName(String name) {
		this.id = name;
	}

}
