package com.talreren.sourceanywhere;

/**
 * The element type of the unused ErrorInfoList.
 */
class ErrorInfo
{
}
