package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The FileHistoryEntry rows of a file's history.
 */
public class FileHistoryList extends ArrayList
{
}
