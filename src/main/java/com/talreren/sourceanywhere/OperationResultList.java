package com.talreren.sourceanywhere;

import java.util.ArrayList;

/**
 * The OperationResult records of an operation, for the message view.
 */
public class OperationResultList extends ArrayList
{
}
