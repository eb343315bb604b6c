package com.talreren.sourceanywhere;

/**
 * The element type of the unused ServerReplyList.
 */
class ServerReply
{
}
