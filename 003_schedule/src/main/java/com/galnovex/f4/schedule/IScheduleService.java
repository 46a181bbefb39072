/*
 * Lifecycle of the scheduler: init and destory, access to the management service, and monitor
 * states by key.
 */
package com.galnovex.f4.schedule;

import com.galnovex.f4.schedule.node.MonitorVO;

import java.util.Map;

public interface IScheduleService {
    void init();

    void destory();

    ISchMngService getMngService();

    Map<String, MonitorVO> getBaseTaskState();
}
