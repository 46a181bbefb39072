/*
 * Variant of the session-based ACL interceptor that reads the user id and tenant id through
 * ActCtx's "SESSION" scope rather than from HttpSession attributes. Excluded URIs pass unchecked.
 * A stored user id becomes a fresh AclUser that carries only that UID. With no id, the anonymous
 * user is fetched from AclManager for the tenant. AclManager.check then judges the user against
 * the resource that PrepareResource derives from the request. A denial sets 403, any thrown error
 * sets 500, and both return false so the handler is not invoked.
 */
package com.galnovex.f4.common.acl.interceptor;

import com.galnovex.f4.common.acl.AclManager;
import com.galnovex.f4.common.acl.AclUser;
import com.galnovex.f4.common.acl.PrepareResource;
import com.galnovex.f4.common.acl.impl.RegexUtil;
import com.galnovex.f4.common.context.ActCtx;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 使用redis存储session的权限拦截器
 *
 */
public class AclRedisInterceptor extends HandlerInterceptorAdapter {

    /**
     * Logger is named "AclInterceptor", so this class logs under the same category as the plain
     * session interceptor.
     */
    private final static Logger log = LoggerFactory.getLogger("AclInterceptor");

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
                if (RegexUtil.isExclude(exclude, request.getRequestURI())) {
                    return true;
                }
            }
            log.debug("Entry Interceptor: " + this.getClass().getSimpleName());
            ActCtx ac = ActCtx.getInstance();
            // FIXME 只支持SESSION,不支持子属性的写法
            String tenantId = ac.getValue("SESSION",this.tenantIdParamName, String.class,null);
            
            AclUser usr = null;
            // Only the user id string is stored under this key, not a full AclUser object.
            String userId = ac.getValue("SESSION",this.aclUserParamName,String.class,null);
            if (userId!=null){
                // The AclUser built here has only its UID set, so check sees no other user data
                // for logged-in users.
                usr = new AclUser();
                usr.setUID(userId);
            } else {
                // Without a stored user id, the request is checked as the anonymous UID within the
                // session's tenant.
                usr = aclManager.getUser(anonymUID, tenantId);
            }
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
