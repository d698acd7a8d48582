/*
 * Reads the system clock on each call. getCurrentDate and getCurrentTime use the JVM default time
 * zone, so changing that zone changes their results.
 */
package com.renrilin.time.impl;

import com.renrilin.time.ITimeService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

public class TimeService implements ITimeService {
    @Override
    public Date getNow() {
        return new Date();
    }

    @Override
    public LocalDate getCurrentDate() {
        return LocalDate.now();
    }

    @Override
    public LocalDateTime getCurrentTime() {
        return LocalDateTime.now();
    }
}
