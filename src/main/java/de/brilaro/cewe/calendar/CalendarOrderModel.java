package de.brilaro.cewe.calendar;

/**
 * Order model abstraction of a calendar project (see the project's getAbstraction); served by the
 * project's order generator.
 */
public interface CalendarOrderModel {
}
