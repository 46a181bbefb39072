/*
 * Builds a per-thread wrapper around the current servlet request, response, session and servlet
 * context, then reads and writes attributes in one of three named scopes. getActionContext must be
 * called first to create the context and bind it to the calling thread, and clean unbinds it.
 * getValue finds a key in the chosen scope, where request scope falls back to request parameters.
 * It converts the value to the requested wrapper type or Date, and returns the default when the
 * value is missing, blank or cannot be converted. getFile and getFiles parse a multipart body with
 * Commons FileUpload, keeping small items in memory and writing larger ones to the JVM temp
 * directory.
 */
package com.galnovex.f4.mvc.context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取当前请求的相关方法
 */
@Deprecated
public class ActionContext {
    private static final Logger logger = LoggerFactory.getLogger(ActionContext.class);

    public static final String SCOPE_APPLICATION = "APPLICATION";
    public static final String SCOPE_SESSION = "SESSION";
    public static final String SCOPE_REQUEST = "REQUEST";

    // 存值
    private static ThreadLocal<ActionContext> instance = new ThreadLocal<ActionContext>();
    /**
     * Each context has its own formatters, so parsing in one request shares no formatter state
     * with other threads.
     */
    private SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ServletContext app;
    private HttpSession session;
    private HttpServletRequest request;

    private HttpServletResponse response;

    private ActionContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        // getSession() with no argument creates a session when none exists, so building a context
        // always leaves the client with a session.
        session = request.getSession();
        app = request.getSession().getServletContext();
    }

    /**
     * Every call builds a new context, replacing any context already bound to this thread.
     */
    public static ActionContext getActionContext(HttpServletRequest request, HttpServletResponse response) {
        instance.set(new ActionContext(request, response));
        return instance.get();
    }

    public static void clean() {
        instance.remove();
    }

    public String getSessionId() {
        return session.getId();
    }

    /**
     * Request scope is the default, so the lookup also falls back to request parameters.
     */
    public <T> T getValue(String key, Class<T> clazz, T defVal) {
        return getValue(SCOPE_REQUEST, key, clazz, defVal);
    }

    public void setValue(String key, Object value) {
        setValue(SCOPE_REQUEST, key, value);
    }

    /**
     * Example: with key " age ", no attribute, parameter "42" and Integer requested, the key is
     * trimmed and the parameter found. A String is not an Integer, so parseInt gives 42. A
     * parameter of "abc" throws, is logged and yields defVal. An unknown scope leaves objVal null
     * and also returns defVal, but a null key returns null.
     */
    public <T> T getValue(String scope, String key, Class<T> clazz, T defVal) {
        if (key == null)
            return null;

        Object objVal = null;
        if (SCOPE_APPLICATION.equals(scope) && app != null)
            objVal = app.getAttribute(key.trim());
        else if (SCOPE_SESSION.equals(scope) && session != null)
            objVal = session.getAttribute(key.trim());
        else if (SCOPE_REQUEST.equals(scope) && request != null) {
            // Request attributes win over request parameters with the same name.
            objVal = request.getAttribute(key.trim());
            if (objVal == null)
                objVal = request.getParameter(key.trim());
        }

        if (objVal == null)
            return defVal;

        // 自动转换, 成功则返回转换后的值, 否则返回默认值!
        if (objVal instanceof String && ((String) objVal).trim().equals(""))
            return defVal;

        // A value that already has the requested type is returned as is, without trimming.
        if (clazz.isAssignableFrom(objVal.getClass()))
            return (T) objVal;

        try {
            String clazzName = clazz.getName();
            String strVal = objVal.toString().trim();

            // A String result comes only from a non-String value; it is that value's trimmed
            // toString().
            if (clazzName.equals(String.class.getName())) {
                objVal = String.valueOf(strVal);
                return (T) objVal;
            }

            if (clazzName.equals(Integer.class.getName())) {
                objVal = Integer.parseInt(strVal);
                return (T) objVal;
            }

            if (clazzName.equals(Long.class.getName())) {
                objVal = Long.parseLong(strVal);
                return (T) objVal;
            }

            if (clazzName.equals(Float.class.getName())) {
                objVal = Float.parseFloat(strVal);
                return (T) objVal;
            }

            if (clazzName.equals(Double.class.getName())) {
                objVal = Double.parseDouble(strVal);
                return (T) objVal;
            }

            if (clazzName.equals(Boolean.class.getName())) {
                // parseBoolean never throws: only "true", in any case, gives true, and every other
                // text gives false.
                objVal = Boolean.parseBoolean(strVal);
                return (T) objVal;
            }

            if (clazzName.equals(Date.class.getName())) {
                // A value of up to 10 characters is parsed with the yyyy-MM-dd pattern; a longer
                // one needs yyyy-MM-dd HH:mm:ss, or the ParseException sends the call to the
                // default.
                objVal = strVal.length() > 10 ? longFormat.parse(strVal) : shortFormat.parse(strVal);
                return (T) objVal;
            }

        } catch (Throwable t) {
            logger.warn("Get value failed in scope {} for key {} and type {}, will use default value {}!", scope, key,
                    clazz, defVal);
            logger.error("Original error is {}", t.getMessage (),t);
        }

        // Also reached when the requested type is none of the handled types.
        return defVal;
    }

    /**
     * 解析上传请求, 大文件转存到临时目录, 返回第一个文件项
     * 
     * @throws FileUploadException
     */
    public FileItem getFile() throws FileUploadException {
        if (request == null)
            return null;

        try {
            // The encoding is set before parsing so that form field text is decoded as UTF-8;
            // UTF-8 is always supported, so the catch never runs in practice.
            request.setCharacterEncoding("utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setRepository(new File(System.getProperty("java.io.tmpdir")));// 硬盘转存
        factory.setSizeThreshold(1048576);// 超过1MB转存到临时目录 , 小于1MB直接留存在内存中

        ServletFileUpload upload = new ServletFileUpload(factory);
        // Parsing reads the request body, so use getFile or getFiles on a request, not both.
        List<FileItem> files = upload.parseRequest(request);
        // Form fields are skipped, and the first uploaded file in body order is returned; a body
        // with only fields gives null.
        if (files != null && files.size() >= 1) {
            for (FileItem file : files) {
                if (file.isFormField())
                    continue;// 非文件, 不处理
                else
                    return file;
            }
        }
        return null;
    }

    /**
     * 解析上传请求, 大文件转存到临时目录, 返回全部表单项
     * 
     * @throws FileUploadException
     */
    public List<FileItem> getFiles() throws FileUploadException {
        if (request == null)
            return null;

        try {
            request.setCharacterEncoding("utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setRepository(new File(System.getProperty("java.io.tmpdir")));// 硬盘转存
        factory.setSizeThreshold(1048576);// 超过1MB转存到临时目录 , 小于1MB直接留存在内存中

        ServletFileUpload upload = new ServletFileUpload(factory);
        // The list holds form fields as well as files, so callers must check isFormField on each
        // item.
        return upload.parseRequest(request);
    }

    /**
     * 设置属值
     */
    public void setValue(String scope, String key, Object value) {
        // Keys are not trimmed here, unlike in getValue; an unknown scope, or a missing holder for
        // the scope, stores nothing and raises no error.
        if (SCOPE_REQUEST.equals(scope) && request != null)
            request.setAttribute(key, value);
        else if (SCOPE_SESSION.equals(scope) && session != null)
            session.setAttribute(key, value);
        else if (SCOPE_APPLICATION.equals(scope) && app != null)
            app.setAttribute(key, value);
    }
}
