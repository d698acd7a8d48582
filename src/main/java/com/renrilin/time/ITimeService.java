/*
 * Gives the current time in three forms from one replaceable object; TimeService reads the system
 * clock for each.
 */
package com.renrilin.time;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/** The clock, behind a seam. */
public interface ITimeService {
    Date getNow();

    /** Today in the system time zone. */
    LocalDate getCurrentDate();

    /** Now in the system time zone. */
    LocalDateTime getCurrentTime();
}
