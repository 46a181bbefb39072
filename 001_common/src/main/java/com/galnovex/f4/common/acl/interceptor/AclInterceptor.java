/*
 * Spring MVC interceptor that decides, before a handler runs, whether the request may go on. It
 * lets URIs that match the exclude pattern pass unchecked. Otherwise it reads the user object and
 * tenant id from the HTTP session under the configured attribute names, and falls back to the
 * anonymous user from AclManager when no user is stored. It then asks AclManager to check that
 * user against the resource that PrepareResource builds from the request. A denial sets 403, any
 * thrown error sets 500, and both return false so the handler is skipped.
 */
package com.galnovex.f4.common.acl.interceptor;

import com.galnovex.f4.common.acl.AclManager;
import com.galnovex.f4.common.acl.AclUser;
import com.galnovex.f4.common.acl.PrepareResource;
import com.galnovex.f4.common.acl.impl.RegexUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class AclInterceptor extends HandlerInterceptorAdapter {

    private final static Logger log = LoggerFactory.getLogger(AclInterceptor.class);

    private String errorPage = null;

    private String aclUserParamName = null;

    private String anonymUID = null;

    private String tenantIdParamName = null;

    private AclManager aclManager;

    private String tenantId = null;

    /**
     * rest url中的exclude部分必须是url的完全匹配，不需要*
     */
    private String exclude = null;
    
    private PrepareResource preRes = null;

    public PrepareResource getPreRes() {
        return preRes;
    }


    public void setPreRes(PrepareResource preRes) {
        this.preRes = preRes;
    }


    public String getExclude() {
        return this.exclude;
    }


    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    public String getErrorPage() {
        return errorPage;
    }

    public void setErrorPage(String errorPage) {
        this.errorPage = errorPage;
    }

    public String getAclUserParamName() {
        return aclUserParamName;
    }

    public void setAclUserParamName(String aclUserParamName) {
        this.aclUserParamName = aclUserParamName;
    }

    public String getAnonymUID() {
        return anonymUID;
    }

    public void setAnonymUID(String anonymUID) {
        this.anonymUID = anonymUID;
    }

    public String getTenantIdParamName() {
        return tenantIdParamName;
    }

    public void setTenantIdParamName(String tenantIdParamName) {
        this.tenantIdParamName = tenantIdParamName;
    }

    public AclManager getAclManager() {
        return aclManager;
    }

    public void setAclManager(AclManager aclManager) {
        this.aclManager = aclManager;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        try {
            if (exclude != null) {
                // Excluded URIs return before any session access or logging, so they need no user
                // at all.
                if (RegexUtil.isExclude(exclude, request.getRequestURI())) {
                    return true;
                }
            }
            log.debug("Entry Interceptor: " + this.getClass().getSimpleName());
            // The attribute must hold an AclUser; any other type throws ClassCastException, which
            // the catch below turns into a 500.
            AclUser usr = (AclUser) request.getSession().getAttribute(aclUserParamName);
            // A missing tenant attribute gives null, which is passed as-is to both getUser and
            // check.
            String tenantId = (String) request.getSession().getAttribute(tenantIdParamName);
            if (usr == null) {
                usr = aclManager.getUser(anonymUID, tenantId);
            }
            // preRes and aclManager must be injected; if either is null the NullPointerException
            // ends up as a 500, not a 403.
            if (!aclManager.check(usr, preRes.prepare(request),tenantId)) {
                response.setStatus(403);
                return false;
            }
            log.info("Acl check success : " + usr + " ==> " + request.getRequestURI());
        } catch (Throwable e) {
            log.error(this.getClass().getSimpleName() + " access denied error! ", e);;
            response.setStatus(500);
            return false;
        } finally {
            log.debug("Exit Interceptor: " + this.getClass().getSimpleName());
        }
        return true;
    }

}
