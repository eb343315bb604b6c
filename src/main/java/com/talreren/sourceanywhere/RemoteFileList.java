package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The RemoteFile rows of a file's history.
 */
public class RemoteFileList extends ArrayList
{
}
