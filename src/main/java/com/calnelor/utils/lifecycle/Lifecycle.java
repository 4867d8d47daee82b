package com.calnelor.utils.lifecycle;

/**
 * A component that is initialised before use and destroyed afterwards.
 */
public interface Lifecycle {

    void init() throws Exception;

    void destroy() throws Exception;
}
