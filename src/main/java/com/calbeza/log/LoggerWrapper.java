package com.calbeza.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDK's one way to a logger, so the logging backend can change in one place.
 */
public class LoggerWrapper {

    public static Logger getLogger(Class<?> logClass) {
        return LoggerFactory.getLogger(logClass);
    }
}
