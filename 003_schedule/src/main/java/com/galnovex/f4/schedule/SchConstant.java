/*
 * Holds the scheduler's settings with defaults, plus shared constant keys and names. Most numeric
 * setters keep values inside a fixed range, either by clamping to the nearest bound or by falling
 * back to a default. Flag getters turn the string settings for tenancy and run mode into booleans.
 * The server name is filled in lazily from the node name the first time it is read while unset.
 * printConf renders the current values as one text block.
 */
package com.galnovex.f4.schedule;

import com.galnovex.f4.common.balancer.utils.NodeUtil;

public class SchConstant {
    public static final String LOG_NODE_TASK = "f4.schedule.node.task";
    public static final String LOG_QUARTZ_JOB = "f4.schedule.quartz.job";

    /**
     * server name, generated when not set
     */
    public String serverName;

    /**
     * Kept as a string; isMultiTenant is true only for "true" in any letter case, so null or any
     * other text means false.
     */
    private  String multiTenant;

    /**
     * Compared case-insensitively with "dev", "test" and "prd"; for any other value, including
     * null, all three mode checks return false.
     */
    private String runMode;

    private String webappId;

    private  String webappFilePath;

    private boolean taskOn = true;

  /**
   * Public, so assigning the field directly skips the 60 to 300 range kept by
   * setNodeTaskMaxDuration.
   */
  public long nodeTaskMaxDuration = 60;

    public String taskWrapper;
    /**
     * 事务超时时间
     */
    public int txnTimeout = 300;

    public  int jdbcBatchSize = 500;

    /**
     * Defaults to "tenant" until a setter replaces it.
     */
    public String schBalancerCollectorId ="tenant" ;

    /**
     * Reset to 3500 by setErrorStackLen whenever a value falls outside 1000 to 3500.
     */
    public int errorStackLen = 3500;

    /**
     * Only changed through setMaxThreads, which keeps it between 5 and 1000.
     */
    private  int maxThreads = 30;

    /**
     * Public default of 10; setQtzAgentTaskInterval replaces out-of-range values with 10 instead
     * of clamping them.
     */
    public long qtzAgentTaskInterval = 10L;

    public long healthCheckTaskInterval = 10L;

    // if monitor quartz job misfire
    public boolean isLoggingMisfire = false;


    public boolean isTaskOn() {
        return taskOn;
    }

    public void setTaskOn(boolean taskOn) {
        this.taskOn = taskOn;
    }

    public void setIsLoggingMisfire(boolean flag) {
        this.isLoggingMisfire = flag;
    }

    public boolean isLoggingMisfire() {
        return isLoggingMisfire;
    }

    public int getTxnTimeout() {
        return txnTimeout;
    }

    public void setTxnTimeout(int timeout) {
        this.txnTimeout = timeout;
    }

    public String getTaskWrapper() {
        return this.taskWrapper;
    }

    public void setTaskWrapper(String taskWrapper) {
        this.taskWrapper = taskWrapper;
    }

    public boolean isMultiTenant() {
        return "true".equalsIgnoreCase(this.multiTenant);
    }

    public boolean isDevMode() {
        return "dev".equalsIgnoreCase(this.runMode);
    }

    public boolean isTestMode() {
        return "test".equalsIgnoreCase(this.runMode);
    }

    public boolean isPrdMode() {
        return "prd".equalsIgnoreCase(this.runMode);
    }

    public String getWebappId() {
        return webappId;
    }

    public String getWebappFilePath() {
        return webappFilePath;
    }

    public long getNodeTaskMaxDuration() {
        return this.nodeTaskMaxDuration;
    }

    public String getMultiTenant() {
        return multiTenant;
    }

    public void setMultiTenant(String multiTenant) {
        this.multiTenant = multiTenant;
    }

    public String getRunMode(){
        return this.runMode;
    }

    /**
     * Clamps to the range 60 to 300, so 30 becomes 60, 500 becomes 300, and 120 stays 120.
     */
    public void setNodeTaskMaxDuration(long duration) {
        if (duration < 60) {
            this.nodeTaskMaxDuration = 60;
        } else if (duration > 300) {
            this.nodeTaskMaxDuration = 300;
        } else {
            this.nodeTaskMaxDuration = duration;
        }
    }

    public void setThreadPrefix(String prefix) {
        this.threadPrefix = prefix;
    }

    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    public void setWebappId(String webappId) {
        this.webappId = webappId;
    }

    public void setWebappFilePath(String webappFilePath) {
        this.webappFilePath = webappFilePath;
    }

    /**
     * Clamps to 5 to 1000: for example 2 becomes 5 and 5000 becomes 1000.
     */
    public void setMaxThreads(int maxThreads) {
        if (maxThreads < 5) {
            this.maxThreads = 5;
        } else if (maxThreads > 1000) {
            this.maxThreads = 1000;
        } else {
            this.maxThreads = maxThreads;
        }
    }

    /**
     * A null or empty name is replaced by NodeUtil.getNodeName() and stored in the field, so later
     * calls return the same value without asking again.
     */
    public String getServerName() {
        if (this.serverName == null || this.serverName.equals("")) {
            this.serverName = NodeUtil.getNodeName();
        }
        return this.serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getErrorStackLen() {
        return this.errorStackLen;
    }

    public String getSchBalancerCollectorId() {
        return schBalancerCollectorId;
    }

    public void setSchBalancerCollectorId(String schBalancerCollectorId) {
        this.schBalancerCollectorId = schBalancerCollectorId;
    }

    /**
     * default name: globalSingletonTaskLogSchema
     */
    public static String SCH_GS_TASK_SCHEMA_NAME = "globalSingletonTaskLogSchema";

    public int getMaxThreads() {
        return this.maxThreads;
    }

    public int getJdbcBatchSize() {
        return this.jdbcBatchSize;
    }

    /**
     * Clamps to 10 to 1000, so a size of 0 becomes 10 and 2000 becomes 1000.
     */
    public void setJdbcBatchSize(int size) {
        if (size < 10) {
            this.jdbcBatchSize = 10;
        } else if (size > 1000) {
            this.jdbcBatchSize = 1000;
        } else {
            this.jdbcBatchSize = size;
        }
    }

    /**
     * Unlike the clamping setters, any value outside 1000 to 3500 falls back to 3500, so 800 gives
     * 3500 rather than 1000.
     */
    public void setErrorStackLen(int length) {
        if (length < 1000 || length > 3500) {
            this.errorStackLen = 3500;
        } else {
            this.errorStackLen = length;
        }
    }

    /**
     * Default prefix, replaced through setThreadPrefix.
     */
    private String threadPrefix = "F4Schedule";

    public static final int MAX_EXP_NUM_SQLIN = 1000;

  public static final long TASK_DURATION_DEF = 300;

    public static final String TASK_ERROR_MSG_KEY = "ERROR_MSG";
    public static final String TASK_EXECUTE_RESULT_KEY ="EXECUTE_RESULT";
    public static final String TASK_APP_CTX_DATAMAP_KEY = "SPRING_APP_CTX";
    public static final String TASK_REAL_DURATION_KEY = "TASK_REAL_DURATION";
    public static final String TASK_START_TIME_KEY = "TASK_START_TIME";

    public static final int SCH_MONITOR_TASK_INTERVAL = 60;

    public static final String TASK_CONTEXT_TRIGGER_INFO_KEY = "TriggerInfo";
    public static final String TASK_LOG_ID = "TASK_LOG_ID";

    public static final String TASK_TENANT_ID = "TASK_TENANT_ID";

public String getThreadPrefix(){
        return this.threadPrefix;
    }

    public long getQtzAgentTaskInterval() {
        return this.qtzAgentTaskInterval;
    }

    /**
     * Values from 10 to 300 are kept; anything else, such as 5 or 400, becomes 10.
     */
    public void setQtzAgentTaskInterval(long qtzAgentTaskInterval) {
        if ((qtzAgentTaskInterval >= 10) && (qtzAgentTaskInterval <= 300)) {
            this.qtzAgentTaskInterval = qtzAgentTaskInterval;
        } else {
            this.qtzAgentTaskInterval = 10;
        }
    }

    public long getHealthCheckTaskInterval() {
        return this.healthCheckTaskInterval;
    }

    /**
     * Same rule as setQtzAgentTaskInterval: 10 to 300 is kept, otherwise 10.
     */
    public void setHealthCheckTaskInterval(long healthCheckTaskInterval) {
        if ((healthCheckTaskInterval >= 10) && (healthCheckTaskInterval <= 300)) {
            this.healthCheckTaskInterval = healthCheckTaskInterval;
        } else {
            this.healthCheckTaskInterval = 10;
        }
    }

    /**
     * Reads the serverName field directly instead of calling getServerName, so it prints null
     * until the name has been set or first read. Other values come through their getters.
     */
    public String printConf() {
        return "f4.schedule Configuration:" + "\n {" +
          "serverName=" + this.serverName + " , webappId=" + this.webappId + " , webappFilePath=" + this.webappFilePath + " \n " +
          "runMode=" + this.runMode + ", multiTenant=" + this.multiTenant + "\n " +
          "taskWrapper=" + this.taskWrapper + ", schBalancerCollectorId=" + this.schBalancerCollectorId + ", " +
          "maxThreads=" + this.getMaxThreads() + ", \n " +
          "nodeTaskMaxDuration=" + this.getNodeTaskMaxDuration() + ", " +
          "qtzAgentTaskInterval=" + this.getQtzAgentTaskInterval() + ", " +
          "healthCheckTaskInterval=" + this.getHealthCheckTaskInterval() + ", " +
          "errorStackLen=" + this.getErrorStackLen() + ", " +
          "isTaskOn=" + this.isTaskOn() +
          "}";
    }

}
