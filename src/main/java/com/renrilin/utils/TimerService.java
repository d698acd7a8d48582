package com.renrilin.utils;

/** The platform tier's timer service; the platform module makes it as an eager singleton. */
public class TimerService {
}
