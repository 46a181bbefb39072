/*
 * Per-thread request context: the constructor binds the new instance to the current thread,
 * getInstance returns it anywhere on that thread, and clean unbinds it. Values are read and
 * written either in request scope, as attributes with parameters as a read fallback, or in session
 * scope through a SessionWrapper. Reads convert the stored value to a requested type and fall back
 * to a caller-supplied default. The binding stays on the thread until clean is called.
 */
package com.galnovex.f4.common.context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActCtx {
	private static Logger log = LoggerFactory.getLogger(ActCtx.class);
	private static final ThreadLocal<ActCtx> ctx = new ThreadLocal<ActCtx>();

	public static final String SCOPE_SESSION = "SESSION";
	public static final String SCOPE_REQUEST = "REQUEST";

	/**
	 * Per-instance formatters, so each thread's context uses its own SimpleDateFormat, which is
	 * not thread-safe.
	 */
	private final SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private HttpServletResponse response;
	private HttpServletRequest request;
	private SessionWrapper session;

	protected ActCtx(HttpServletRequest request, HttpServletResponse response, SessionWrapper session){
		this.request = request;
		this.response = response;
		this.session = session;
		// Registering here replaces any context still bound to this thread.
		ctx.set(this);
	}

	public static ActCtx getInstance(){
		return ctx.get();
	}

	public static void clean(){
		ctx.remove();
	}

	public HttpServletRequest getRequest(){
		return request;
	}

	public <T> T getValue(String key, Class<T> clazz, T defVal){
		return getValue(SCOPE_REQUEST, key, clazz, defVal);
	}

	public void setValue(String key, Object value){
		setValue(SCOPE_REQUEST, key, value);
	}

	public <T> T getValue(String scope, String key, Class<T> clazz, T defVal){
		// A null key returns null rather than defVal.
		if(key == null) return null;

		Object objVal = null;
		// An unknown scope, or a missing request or session, leaves objVal null so defVal is
		// returned.
		if(SCOPE_SESSION.equals(scope) && session != null){
			objVal = session.getAttribute(key.trim());
		}else if(SCOPE_REQUEST.equals(scope) && request != null){
			objVal = request.getAttribute(key.trim());
			// Request attributes win over parameters with the same name.
			if(objVal == null)
				objVal = request.getParameter(key.trim());
		}
		if(objVal == null)
			return defVal;
		if(objVal instanceof String){
			if(((String)objVal).trim().equals(""))
				return defVal;
		}
		// A value already of the requested type or a subtype is returned as-is, without
		// conversion.
		if(clazz.isAssignableFrom(objVal.getClass()))
			return (T)objVal;

		try{
			String clazzName = clazz.getName();
			String strVal = objVal.toString().trim();
			// Conversion starts from the trimmed toString of the value; only these wrapper classes
			// are matched by name, so primitive classes such as int.class and any other type give
			// defVal.
			if(clazzName.equals(String.class.getName())){
				objVal = String.valueOf(strVal);
			}else if(clazzName.equals(Integer.class.getName())){
				objVal = Integer.parseInt(strVal);
			}else if(clazzName.equals(Long.class.getName())){
				objVal = Long.parseLong(strVal);
			}else if(clazzName.equals(Float.class.getName())){
				objVal = Float.parseFloat(strVal);
			}else if(clazzName.equals(Double.class.getName())){
				objVal = Double.parseDouble(strVal);
			}else if(clazzName.equals(Boolean.class.getName())){
				// parseBoolean never throws: anything other than "true", in any letter case,
				// becomes false.
				objVal = Boolean.parseBoolean(strVal);
			}else if(clazzName.equals(Date.class.getName())){
				// Strings longer than 10 characters use the date-time pattern, shorter ones the
				// date-only pattern.
				objVal = strVal.length() > 10 ? longFormat.parse(strVal) : shortFormat.parse(strVal);
			}else{
				return defVal;
			}
		}catch(Throwable t){
			// Any conversion failure is logged and replaced by defVal instead of propagating.
			log.warn("Get value failed in scope {} for key {} and type {}, will use default value {}!",
					scope, key, clazz, defVal);
			log.error("Original error is {}", t.getMessage(), t);
			return defVal;
		}
		return (T)objVal;
	}

	public void setValue(String scope, String key, Object value){
		// Unknown scopes are ignored; a null value in session scope removes the attribute in both
		// wrapper implementations.
		if(SCOPE_REQUEST.equals(scope) && request != null){
			request.setAttribute(key, value);
		}else if(SCOPE_SESSION.equals(scope) && session != null){
			session.setAttribute(key, value);
		}
	}

	public Set<String> keySet(String scope){
		HashSet<String> keys = new HashSet<String>();
		// Request scope lists attribute names only, not parameters; an unknown scope yields an
		// empty set.
		if(SCOPE_REQUEST.equals(scope) && request != null){
			Enumeration<String> enu = request.getAttributeNames();
			while(enu.hasMoreElements())
				keys.add(enu.nextElement());
			return keys;
		}
		if(SCOPE_SESSION.equals(scope) && session != null){
			keys.addAll(session.getAttributeNames());
		}
		return keys;
	}

}
