package com.talreren.sourceanywhere;

/**
 * The element type of the unused EventList.
 */
class EventEntry
{
}
