/*
 * One microservice node of an upstream group: its server, its id and a drain flag, kept as plain
 * mutable fields with getters and setters and no validation.
 */
package com.galnovex.f4.common.msreg.center;

/**
 * upstream组中的一个微服务节点
 */
public class MicroServiceInfo {
	private String server;
	private String id;
	private boolean drain;

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isDrain() {
		return drain;
	}

	public void setDrain(boolean drain) {
		this.drain = drain;
	}
}
