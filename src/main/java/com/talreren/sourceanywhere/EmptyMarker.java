/*
 * Holds no state and has no behavior beyond its empty constructor.
 */
package com.talreren.sourceanywhere;

public class EmptyMarker
{
	public EmptyMarker()
	{

	}
}
