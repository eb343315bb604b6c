package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The SessionInfo check-outs of a file.
 */
public class SessionInfoList extends ArrayList
{
}
