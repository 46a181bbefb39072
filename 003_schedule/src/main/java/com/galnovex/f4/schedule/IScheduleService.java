package com.galnovex.f4.schedule;

public interface IScheduleService {
    void init();

    void destory();

    /**
     * Gives access to the trigger and task management operations.
     */
    ISchMngService getMngService();
}
