package com.talreren.sourceanywhere;

/**
 * The element of EntryList. The plug-in only creates one and hands it to an operation.
 */
public class JobStatus
{
}
