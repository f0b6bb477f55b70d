// Stand-in for the agenda calendar view library (com.github.tibolte:agendacalendarview, not served).
package com.github.tibolte.agendacalendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.github.tibolte.agendacalendarview.agenda.AgendaView;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Holds the shadow, the calendar strip and the agenda list; init shows the events in range.
 */
public class AgendaCalendarView extends FrameLayout {

    public AgendaCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_agendacalendar, this, true);
    }

    /**
     * Lists the events that start and end within [minDate, maxDate], by start time.
     */
    public void init(List<CalendarEvent> eventList, Calendar minDate, Calendar maxDate, Locale locale,
                     CalendarPickerController calendarPickerController) {
        List<CalendarEvent> shown = new ArrayList<>();
        for (CalendarEvent event : eventList) {
            if (event.getStartTime() >= minDate.getTimeInMillis() && event.getEndTime() <= maxDate.getTimeInMillis()) {
                shown.add(event);
            }
        }
        shown.sort(Comparator.comparingLong(CalendarEvent::getStartTime));
        ((AgendaView) findViewById(R.id.agenda_view)).setEvents(shown, locale, calendarPickerController);
    }
}
