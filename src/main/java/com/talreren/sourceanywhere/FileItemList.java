/*
 * The FileItem files handed to one transfer worker.
 */
package com.talreren.sourceanywhere;

import java.util.ArrayList;

class FileItemList extends ArrayList<FileItem>
{
}
