// Stand-in for the agenda calendar view library (com.github.tibolte:agendacalendarview, not served).
package com.github.tibolte.agendacalendarview.models;

/**
 * A plain agenda entry. The list shows title and start only, so color, description, location,
 * allDay and duration are not kept.
 */
public class BaseCalendarEvent implements CalendarEvent {
    private final long id;
    private final String title;
    private final long startTime;
    private final long endTime;

    public BaseCalendarEvent(long id, int color, String title, String description, String location,
                             long startTime, long endTime, int allDay, String duration) {
        this.id = id;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        return title;
    }
}
