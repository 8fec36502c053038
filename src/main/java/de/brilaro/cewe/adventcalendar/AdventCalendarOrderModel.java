package de.brilaro.cewe.adventcalendar;

/**
 * Order model abstraction of a advent calendar project (see the project's getAbstraction); served by the
 * project's order generator.
 */
public interface AdventCalendarOrderModel {
}
