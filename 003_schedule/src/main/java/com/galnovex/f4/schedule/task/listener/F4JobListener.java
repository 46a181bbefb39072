/*
 * Quartz job listener that only writes an info log line with the current time when a job is about
 * to run, is vetoed, or has run; it reads nothing from the context or the job exception.
 */
package com.galnovex.f4.schedule.task.listener;

import com.galnovex.f4.schedule.utils.DateTimeUtil;
import com.galnovex.f4.schedule.utils.LogUtil;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;

/**
 * 任务级监听器,目前预留
 */
public class F4JobListener implements JobListener{
    private static final Logger log = LogUtil.getLogger("F4JobListener");

    /**
     * Quartz identifies the listener by this fixed name.
     */
    @Override
    public String getName() {
        return "F4JobListener";
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext job) {
        log.info("job To Be Executed {}.", DateTimeUtil.getCurTime());
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext job) {
        log.info("job execution vetoed {}.", DateTimeUtil.getCurTime());
    }

    @Override
    public void jobWasExecuted(JobExecutionContext job,
            JobExecutionException jobException) {
        log.info("job was executed {}.", DateTimeUtil.getCurTime());
    }

}
