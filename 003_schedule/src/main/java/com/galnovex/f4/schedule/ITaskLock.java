package com.galnovex.f4.schedule;

/**
 * Job task lock
 */
public interface ITaskLock {
    /**
     * Returns whether the lock was taken; call unlock only after true.
     */
    boolean lock() throws Exception;

    void unlock() throws Exception;
}
