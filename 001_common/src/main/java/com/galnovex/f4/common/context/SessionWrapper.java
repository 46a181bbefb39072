/*
 * Session storage contract that ActCtx uses, implemented over the container session and over a
 * Redisson map.
 */
package com.galnovex.f4.common.context;

import java.util.Set;

public interface SessionWrapper {

    public String getId();

    public void setAttribute(String name,Object val);

    public Object getAttribute(String name);

    public Set<String> getAttributeNames();

    public void removeAttribute(String name);

    public void invalidate();

}
