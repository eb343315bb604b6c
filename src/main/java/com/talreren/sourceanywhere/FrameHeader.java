package com.talreren.sourceanywhere;

/**
 * One node of a project's sub-item tree (command 3). Entry 0 is the project itself. maxValue is
 * the index of the first sub-project, minValue that of the first file and length that of the next
 * sibling; -1 ends a chain.
 */
class FrameHeader
{
	String name = "";
	boolean isProject;
	int maxValue;
	int minValue;
	int length;
}
