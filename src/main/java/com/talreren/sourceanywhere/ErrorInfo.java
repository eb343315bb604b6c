package com.talreren.sourceanywhere;

/**
 * The element type of the unused ChunkItemList.
 */
class ErrorInfo
{
}
