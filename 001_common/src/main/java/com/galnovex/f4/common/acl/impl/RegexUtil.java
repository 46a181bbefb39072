/*
 * Tests whether a whole string matches a regular expression, case-insensitively, keeping the last
 * compiled Pattern in a static field shared by all callers. initPattern and isExclude both replace
 * that field; isExclude reuses it only while the same pattern string is passed again. For example,
 * the main method's pattern matches /f4backend/f4/tenant/tenant.html and the .JS and .HTML URIs,
 * but not one ending in .HTMHTML, since matches needs the whole string to fit.
 */
package com.galnovex.f4.common.acl.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用来判断字符串和正则表达式是否匹配
 */
public class RegexUtil {
    
    /**
     * Shared by every thread and caller; holds whichever pattern was compiled last.
     */
    private static Pattern pattern = null;
    
    private static final Logger log = LoggerFactory.getLogger("RegexUtil");
    
    public static void initPattern(String patternStr) {
        pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * 用来判断字符串和正则表达式是否匹配
     * 
     * @param patternStr
     *            正则表达式
     * @param reqUri
     *            被正则表达式判断的字符串
     * @return true 匹配 false 不匹配
     */
    public static boolean isExclude(String patternStr, String reqUri) {
        // Compiled again whenever patternStr differs from the last one, and matched case-insensitively.
        Pattern p = pattern;
        if (p == null || !p.pattern().equals(patternStr)) {
            p = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
            pattern = p;
        }
        Matcher m = p.matcher(reqUri);
        // matches tests the whole string, not a substring, so a pattern such as .*\.js needs the
        // leading .* to accept a full path.
        boolean ff = m.matches();
        log.debug("pattern {} , reqUri {} ; matches {}.", patternStr, reqUri, ff);
        return ff;
    }
    
    /**
     * Runs the pattern against sample paths; results appear only in the debug log.
     */
    public static void main(String[] args) {
        String regex = ".*\\.(js|css|jpg|htm|html){1}";
        String reqUri = "/f4backend/f4/tenant/tenant.html";
        String uri1 = "http://blog.example/article/details/8536090.css";
        String uri2 = "http://blog.example/article/details/8536090.js";
        String uri3 = "http://blog.example/article/details/8536090.JS";
        String uri4 = "http://blog.example/article/details/8536090.HTML";
        String uri5 = "http://blog.example/article/details/8536090.HTMHTML";
        isExclude(regex, reqUri);
        isExclude(regex, uri1);
        isExclude(regex, uri2);
        isExclude(regex, uri3);
        isExclude(regex, uri4);
        isExclude(regex, uri5);
    }
    
}
