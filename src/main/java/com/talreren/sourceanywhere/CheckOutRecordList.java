package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The CheckOutRecord check-outs of a file.
 */
public class CheckOutRecordList extends ArrayList
{
}
