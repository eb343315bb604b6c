package com.talreren.sourceanywhere;

/**
 * The element of JobStatusList. The plug-in only creates one and hands it to an operation.
 */
public class JobStatus
{
}
