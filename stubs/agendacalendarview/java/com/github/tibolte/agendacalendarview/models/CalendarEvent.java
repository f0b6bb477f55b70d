// Stand-in for the agenda calendar view library (com.github.tibolte:agendacalendarview, not served).
package com.github.tibolte.agendacalendarview.models;

/**
 * An agenda entry; times are epoch milliseconds.
 */
public interface CalendarEvent {
    long getId();

    String getTitle();

    long getStartTime();

    long getEndTime();
}
