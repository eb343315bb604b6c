package com.talreren.sourceanywhere;

/**
 * One node of a project's sub-item tree (command 3). Entry 0 is the project itself. firstProject
 * is the index of the first sub-project, firstFile that of the first file and nextSibling that of
 * the next sibling; -1 ends a chain.
 */
class SubItemNode
{
	String name = "";
	boolean isProject;
	int firstProject;
	int firstFile;
	int nextSibling;
}
