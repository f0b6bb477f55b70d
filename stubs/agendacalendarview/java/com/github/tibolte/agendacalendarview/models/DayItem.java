// Stand-in for the agenda calendar view library (com.github.tibolte:agendacalendarview, not served).
package com.github.tibolte.agendacalendarview.models;

/**
 * A day of the calendar strip, which this stand-in keeps hidden.
 */
public class DayItem {
}
