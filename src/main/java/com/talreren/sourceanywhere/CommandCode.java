/*
 * Names the one-byte command values that identify requests to the server; the constants are plain
 * numbers and carry no behavior. The values are not contiguous, and the names with a CODE_ prefix
 * have no name other than their number. The private constructor keeps the class from being
 * instantiated, so the constants are used statically.
 */
package com.talreren.sourceanywhere;

class CommandCode
{
	/**
	 * Each value must fit a signed byte (-128 to 127). A new command needs a value in that range
	 * that is not already taken, since two names with one value cannot be told apart.
	 */
	public static final byte LOGIN                       = 1;
	public static final byte LIST_SUB_PROJECTS           = 2;
	public static final byte GET_PROJECT_ITEMS           = 3;
	/**
	 * ADD_PROJECTS is the create whose per-project results LabelInfo holds. REMOVE_FILES is the
	 * delete whose per-item results NamedItem holds.
	 */
	public static final byte ADD_PROJECTS                = 4;
	public static final byte REMOVE_FILES                = 5;
	public static final byte RENAME_ITEM                 = 6;
	public static final byte RECOVER_DELETED_ITEMS       = 7;
	public static final byte SHARE_FILE                  = 8;
	public static final byte SHARE_ITEM                  = 9;
	public static final byte PIN_FILE                    = 16;
	public static final byte UNPIN_FILE                  = 17;
	public static final byte BRANCH_FILE                 = 18;
	public static final byte MOVE_ITEM_TO                = 19;
	public static final byte SET_NEW_PASSWORD            = 20;
	public static final byte LIST_CHECK_OUTS             = 21;
	public static final byte LIST_FILES                  = 22;
	public static final byte GET_FILE_PROPERTIES         = 23;
	public static final byte GET_PROJECT_DETAILS         = 24;
	public static final byte LIST_ENTRY_TYPES            = 25;
	public static final byte PURGE_DELETED_ITEMS         = 32;
	public static final byte APPLY_LABEL                 = 33;
	public static final byte GET_FILE_HISTORY            = 34;
	public static final byte GET_PROJECT_HISTORY         = 35;
	public static final byte CODE_36                     = 36;
	public static final byte LIST_WEB_PROJECTS           = 37;
	public static final byte DOWNLOAD_FILES              = 38;
	public static final byte CODE_39                     = 39;
	/**
	 * The add whose per-file records are FileRecord objects. CHECK_BEFORE_ADD further down checks
	 * each path first and reports through StatusFlags records.
	 */
	public static final byte ADD_FILES                   = 40;
	/**
	 * CHECK_OUT and CHECK_OUT_SIMPLE both describe each file with a ProjectState record, which is
	 * filled from the reply.
	 */
	public static final byte CHECK_OUT                   = 42;
	public static final byte UNDO_CHECK_OUT              = 43;
	public static final byte LIST_DATABASES              = 44;
	public static final byte DEPLOY_PROJECT              = 48;
	public static final byte LOGIN_ENCRYPTED             = 49;
	public static final byte CODE_50                     = 50;
	public static final byte CODE_51                     = 51;
	public static final byte PROJECT_EXISTS              = 52;
	public static final byte GET_FILE_TYPES              = 53;
	public static final byte LOCK_PROJECT                = 54;
	public static final byte GET_CHANGES                 = 56;
	public static final byte CODE_58                     = 58;
	public static final byte GET_PROJECT_TREE            = 59;
	public static final byte UNLOCK_PROJECT              = 60;
	public static final byte GET_FILES_BY_VERSION        = 61;
	public static final byte GET_FILES_BY_DATE           = 62;
	public static final byte PUSH_FILES                  = 64;
	public static final byte PULL_FILES                  = 65;
	public static final byte CHECK_BEFORE_ADD            = 66;
	public static final byte GET_FILE_VERSIONS           = 67;
	public static final byte GET_FILE_STATUS             = 68;
	public static final byte CODE_69                     = 69;
	public static final byte GET_FILE_VERSIONS_BY_NUMBER = 70;
	public static final byte GET_FILE_VERSIONS_BY_DATE   = 71;
	public static final byte CHECK_OUT_SIMPLE            = 72;
	public static final byte CODE_73                     = 73;
	/**
	 * A check-in uses both CHECK_IN_BEGIN and CHECK_IN, and each uses FileState records for its
	 * files.
	 */
	public static final byte CHECK_IN_BEGIN              = 80;
	public static final byte CHECK_IN                    = 81;
	public static final byte SESSION_KEY                 = 96;
	public static final byte CHECK_PATHS                 = 97;
		
	private CommandCode()
	{
		
	}
}
