/*
 * Adapts the servlet container's HttpSession to SessionWrapper, so ActCtx can use it in place of
 * the Redisson-backed store.
 */
package com.galnovex.f4.common.context;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpSessionImpl implements  SessionWrapper{

    private HttpServletRequest request;
    private HttpSession session;

    public HttpSessionImpl(HttpServletRequest request, Map params) throws Exception {
        super();
        // getSession() creates a container session when the request has none, so this wrapper
        // always has one.
        this.session = request.getSession();
        this.request = request;
    }

    public String getId(){
        return session.getId();
    }

    public void setAttribute(String name,Object val){
        // Null values remove the attribute, matching RedisSessionImpl.
        if(val == null){
            session.removeAttribute(name);
        }else{
            session.setAttribute(name, val);
        }
    }

    public Object getAttribute(String name){
        return session.getAttribute(name);
    }

    public Set<String> getAttributeNames(){
        // Names are copied into a new set rather than handing out the container's enumeration.
        Enumeration<String> enu = session.getAttributeNames();
        HashSet<String> keys = new HashSet<String>();
        while(enu.hasMoreElements())
            keys.add(enu.nextElement());
        return keys;
    }

    public void removeAttribute(String name) {
        session.removeAttribute(name);
    }

    public void invalidate() {
        session.invalidate();
    }

}
