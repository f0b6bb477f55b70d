// Stand-in for the agenda calendar view library (com.github.tibolte:agendacalendarview, not served).
package com.github.tibolte.agendacalendarview.agenda;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.github.tibolte.agendacalendarview.CalendarPickerController;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The agenda list: one row per event, its title and start; a tap selects the event.
 */
public class AgendaView extends ListView {

    public AgendaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEvents(List<CalendarEvent> events, Locale locale, CalendarPickerController controller) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        for (CalendarEvent event : events) {
            adapter.add(event.getTitle() + "\n" + format.format(new Date(event.getStartTime())));
        }
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> controller.onEventSelected(events.get(position)));
    }
}
