package com.talreren.sourceanywhere;

/**
 * The element type of the unused ChannelList.
 */
class ServerReply
{
}
