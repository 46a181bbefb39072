package com.galnovex.f4.schedule.db;

import com.galnovex.f4.schedule.exception.SchDaoException;

import java.sql.PreparedStatement;

/**
 * Binds one data item to the '?' parameters of a prepared statement
 * @param <T> data item type
 */
public interface ParameterPreparedStatementSetter<T> {

    /**
     * Binds one item; the prepared statement is reused for every item, so every parameter must be
     * set each call.
     */
    void setParam(PreparedStatement ps, T data) throws SchDaoException;
}
