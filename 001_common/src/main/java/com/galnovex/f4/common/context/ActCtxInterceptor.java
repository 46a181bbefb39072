package com.galnovex.f4.common.context;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * Builds the ActCtx of each request that reaches the handlers, over the configured SessionWrapper
 * (HttpSessionImpl or RedisSessionImpl, built from the request and params), and cleans it when the
 * request ends. Register it before the interceptors that read ActCtx.
 */
public class ActCtxInterceptor extends HandlerInterceptorAdapter {

	private Class<? extends SessionWrapper> sessionClass = HttpSessionImpl.class;

	private Map<String, Object> params = new HashMap<String, Object>();

	public void setSessionClass(Class<? extends SessionWrapper> sessionClass) {
		this.sessionClass = sessionClass;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		SessionWrapper session = sessionClass.getConstructor(HttpServletRequest.class, Map.class).newInstance(request, params);
		new ActCtx(request, response, session);
		return true;
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		ActCtx.clean();
	}
}
