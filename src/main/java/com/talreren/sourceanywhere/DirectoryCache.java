/*
 * Keeps an in-memory, case-insensitive tree of remote directories and their file entries, and
 * saves it to a locked text cache file. Each directory node can be reached two ways: from its
 * parent's subdirs map, and from the flat directories map keyed by its lower-case full path. The
 * methods that add, remove or rename directories update both. Callers run initLock, then lock,
 * then writeCacheFile or reloadIfChanged, then unlock. reloadIfChanged rebuilds the tree through
 * reset and loadCacheFile only when the file's modification time differs from the one last
 * recorded. The file holds a version line, the current path, display-name pairs and a blank line,
 * then the tree written depth-first by writeTree and parsed back by readTree.
 */
package com.talreren.sourceanywhere;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class DirectoryCache
{
	/**
	 * Values for the number line that follows each directory name in the cache file; only the 0x02
	 * bit is read back, as the directory's read-only mark.
	 */
	private final int NO_FLAGS = 0;
	private final int READ_ONLY_FLAG = 0x02;
	
	/**
	 * Its lower-case form is the root's key in directories, and readRootDir accepts a file only
	 * when its first tree line matches this text ignoring case.
	 */
	private String rootDir = "$/";
	/**
	 * Flat index of every cached directory, root included, keyed by the lower-case full path such
	 * as "$/a/b"; the same DirNode objects are also linked through each parent's subdirs.
	 */
	private NodeMap directories = new NodeMap();
	/**
	 * Keyed by lower-case directory path; resolvePath uses the nearest entry at or above a path.
	 */
	private DisplayNameMap displayNames = new DisplayNameMap();
	/**
	 * Saved as the cache file's second line and read back as it stands, without checking that it
	 * names a cached directory.
	 */
	private String currentPath = "$/";
	/**
	 * Set by readHeader; true only for a 5.2 file, and it selects the short entry layout in
	 * readDirectory.
	 */
	private boolean legacyFormat = false;
	
	/**
	 * One-entry memo for getNode; createRoot fills it with the root.
	 */
	private LookupCache lastLookup = new LookupCache();
	/**
	 * Timestamp of the cache file when it was last loaded or released; 0 means nothing has been
	 * recorded yet, so isFileModified reports a change.
	 */
	private long lastKnownModified = 0;
	private String lineSeparator = System.getProperty("line.separator");
	/**
	 * Created by initLock; lock needs it to acquire the file.
	 */
	private CacheFileLock fileLock = null;
	/**
	 * Replaced by a new handle on each lock call; its randomAccessFile is read and written and its
	 * file supplies timestamps.
	 */
	private FileHandle openCache = null;
	/**
	 * Lower-case keys gathered by collectChanged and consumed by applyChanges around a reload.
	 */
	private StringList dirtyDirs = new StringList();
	private StringList modifiedDirs = new StringList();

	/**
	 * Current path held across a reload; applyChanges walks it up to the nearest directory that
	 * still exists.
	 */
	private String pendingPath = "$/";
	
	/**
	 * Converts between Calendar and the default locale's medium date-time text, the form used for
	 * every date in cache file entries.
	 */
	private static class DateFormats
	{
		public static Calendar parseDate(String value)
		{
			SimpleDateFormat fmt = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			// Starts as the current time and is overwritten only when parsing succeeds, so
			// unparseable text yields now instead of an error.
			Calendar res = Calendar.getInstance();
			
			try {
				Date d = fmt.parse(value);
				res.setTime(d);
			}
			catch(ParseException e) {				
			}
			
			return res;
		}

		public static String formatDate(Calendar date)
		{
			Date d = date.getTime();
			SimpleDateFormat fmt = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			return fmt.format(d);
		}
	}
	
	/**
	 * Raw HashMap with typed accessors; removeKey reports whether a name was present.
	 */
	private class DisplayNameMap extends HashMap
	{
		private static final long serialVersionUID = 1L;
		
		@SuppressWarnings("unchecked")
		public void putDisplayName(String dir, String name)
		{
			super.put(dir, name);
		}
		
		String getDisplayName(String dir)
		{
			return(String)super.get(dir);
		}
		
		boolean removeKey(String dir)
		{
			String name = (String)super.remove(dir);
			boolean res = (name != null);
			name = null;
			return res;
		}
	}
	
	/**
	 * Holds a file's cached FileInfo; putFileEntry copies new values into entry in place and, on a
	 * rename, moves the same holder to its new key.
	 */
	private class FileHolder
	{
		FileInfo entry = new FileInfo();
	}
	
	/**
	 * File holders keyed by lower-case file name.
	 */
	private class FileMap extends HashMap
	{
		private static final long serialVersionUID = 1L;
		
		@SuppressWarnings("unchecked")
		public void putFile(String name, FileHolder holder)
		{
			super.put(name, holder);
		}
		
		FileHolder getFile(String name)
		{
			return(FileHolder)super.get(name);
		}
		
		boolean removeFile(String name)
		{
			FileHolder holder = (FileHolder)super.remove(name);
			boolean res = holder != null;
			holder = null;
			
			return res;
		}
	}
	
	/**
	 * info keeps the name in its original case, while subdirs and files are keyed by lower-case
	 * names, which makes every child lookup case-insensitive.
	 */
	private class DirNode
	{
		RemoteItem info = new RemoteItem();
		NodeMap subdirs;
		FileMap files;
		
		public DirNode()
		{
			files = new FileMap();
			subdirs = new NodeMap();
		}
	}
	
	/**
	 * Used both for a node's subdirs, keyed by lower-case bare name, and for the flat directories
	 * index, keyed by lower-case full path.
	 */
	private class NodeMap extends HashMap
	{
		private static final long serialVersionUID = 1L;
		
		@SuppressWarnings("unchecked")
		public void putNode(String name, DirNode node)
		{
			super.put(name, node);
		}
		
		public DirNode getNode(String name)
		{
			return(DirNode)super.get(name);
		}
		
		boolean removeNode(String name)
		{
			DirNode node = (DirNode)super.remove(name);
			
			boolean res = node != null;
			node = null;
			return res;
		}
	}
	
	/**
	 * Holds the last path getNode resolved and its node.
	 */
	private class LookupCache
	{
		String path = "";
		DirNode node = null;
	}
	
	/**
	 * Clears the lookup memo and display names, then each indexed node's subdirs and files, then
	 * the index itself; afterwards getNode returns null for every path until createRoot runs.
	 */
	private void clearCache()
	{
		Object[] keys;
		int i;
		
		lastLookup.node = null;
		lastLookup.path = "";
		displayNames.clear();
		
		keys = directories.keySet().toArray();
		for(i = 0; i < keys.length; i++) {
			String key = (String)keys[i];
			DirNode node = directories.getNode(key);
			node.subdirs.clear();
			node.files.clear();
		}
		
		directories.clear();
	}
	
	/**
	 * Registers a fresh root under the lower-case rootDir and fills the lookup memo with it;
	 * readRootDir and readTree rely on this root existing before a load.
	 */
	private void createRoot()
	{
		DirNode root = new DirNode();
		root.info.name = rootDir;
		
		String rootKey = rootDir.toLowerCase();
		
		directories.putNode(rootKey, root);
		
		lastLookup.path = rootDir;
		lastLookup.node = root;
	}
	
	/**
	 * clearCache must come first because it empties directories; createRoot then adds the only
	 * node, and the current path returns to the root.
	 */
	public void reset()
	{
		clearCache();
		
		currentPath = rootDir;
		createRoot();
	}
	
	/**
	 * Copies only these five RemoteItem fields; any other field of dest keeps its value.
	 */
	private void copyInfo(RemoteItem src, RemoteItem dest)
	{
		dest.isReadOnly = src.isReadOnly;
		dest.isChanged = src.isChanged;
		dest.isContentChanged = src.isContentChanged;
		dest.name = src.name;
		dest.comment = src.comment;
	}
	
	/**
	 * Clears dest, then appends a fresh copy of each item in src order.
	 */
	private void copyInfos(RemoteItemList src, RemoteItemList dest)
	{
		int i, size;
		
		dest.clear();
		
		size = src.size();
		for(i = 0; i < size; i++)
		{
			RemoteItem item = (RemoteItem)src.get(i);
			RemoteItem copy = new RemoteItem();
			
			copyInfo(item, copy);
			dest.addItem(copy);
		}
	}
	
	/**
	 * Copies exactly 16 hash bytes, so both hash arrays must hold at least 16; dest's attributes
	 * are replaced, not merged.
	 */
	private void copyEntry(FileInfo src, FileInfo dest)
	{
		dest.name = src.name;
		dest.path = src.path;
		dest.created = src.created;
		dest.comment = src.comment;
		dest.type = src.type;
		dest.size = src.size;
		dest.flags = src.flags;
		dest.modified = src.modified;
		dest.accessed = src.accessed;
		
		System.arraycopy(src.hash, 0, dest.hash, 0, 16);
		dest.version = src.version;
		
		dest.attributes.clear();
		dest.attributes.putAll(src.attributes);
	}
	
	/**
	 * Clears dest, then appends a fresh FileInfo copy of each entry in src order.
	 */
	private void copyEntries(FileInfoList src, FileInfoList dest)
	{
		int i, size;
		
		dest.clear();
		
		size = src.size();
		for(i = 0; i < size; i++)
		{
			FileInfo entry = (FileInfo)src.get(i);
			FileInfo copy = new FileInfo();
			
			copyEntry(entry, copy);
			dest.add(copy);
		}
	}
	
	/**
	 * Case-insensitive lookup by full path. A memo hit returns at once; otherwise the memo is
	 * cleared and refilled only when the path is found, so a miss leaves it empty. Example: after
	 * getNode("$/A") finds the node keyed "$/a", getNode("$/a") is answered from the memo.
	 */
	private DirNode getNode(String path)
	{
		DirNode node;
		
		if(path.compareToIgnoreCase(lastLookup.path) == 0) {
			if(lastLookup.node != null) return lastLookup.node;
		}
		
		lastLookup.node = null;
		lastLookup.path = "";
		
		if(directories.isEmpty()) return null;		
		
		String key = path.toLowerCase();		
		node = directories.getNode(key);
		
		if(node != null) {
			lastLookup.node = node;
			lastLookup.path = path;
		}
		
		return node;
	}
	
	/**
	 * Case-insensitive test against the node's subdirectory keys; a null node gives false.
	 */
	private boolean containsDirectory(DirNode node, String name)
	{
		if(node == null) {
			assert(false);
			return false;
		}
		
		if(node.subdirs.isEmpty()) return false;
		
		String key = name.toLowerCase();
		DirNode dir = node.subdirs.getNode(key);
		
		return dir != null;
	}
	
	/**
	 * Case-insensitive test against the node's file keys; a null node gives false.
	 */
	private boolean containsFile(DirNode node, String name)
	{
		if(node == null) {
			assert(false);
			return false;
		}
		
		if(node.files.isEmpty()) return false;
		
		String key = name.toLowerCase();
		
		FileHolder entry = node.files.getFile(key);
		
		return entry != null;
	}
	
	/**
	 * Stores a copy of info under its lower-case name. A name already present ignoring case is
	 * refused with false, and the existing entry is kept: with "Readme.txt" cached, adding
	 * "README.TXT" fails.
	 */
	private boolean addFileEntry(DirNode node, FileInfo info)
	{
		if(node == null) {
			assert(false);
			return false;
		}
		
		FileHolder entry = new FileHolder();
		if(entry == null) return false;
		
		copyEntry(info, entry.entry);
		
		if(containsFile(node, info.name)) {
			assert(false);

			entry = null;
			return false;
		}
		
		String key = info.name.toLowerCase();
		node.files.putFile(key, entry);
		
		return true;
	}
	
	/**
	 * Returns true whether or not the name was present.
	 */
	private boolean removeFileEntry(DirNode node, String name)
	{
		if(node == null) {
			assert(false);
			return false;
		}
		
		String key = name.toLowerCase();
		
		if(node.files.containsKey(key)) {
			node.files.removeFile(key);
			return true;
		}
		
		assert(false);
		return true;
	}
	
	/**
	 * Removes by a snapshot of the keys so the map is not changed while its key set is iterated;
	 * subdirectories are left untouched.
	 */
	private boolean removeAllFiles(DirNode node)
	{
		if(node == null) {
			assert(false);
			return false;
		}
		
		Object[] fileKeys = node.files.keySet().toArray();
		int i;
		
		for(i = 0; i < fileKeys.length; i++) {
			String key = (String)fileKeys[i];
			node.files.removeFile(key);
		}
		
		return true;
	}
	
	/**
	 * A child's name is only its bare name, while the root's is the full root text. Its
	 * directories key joins path and name with exactly one '/': "$/" plus "a" gives "$/a", and
	 * "$/a" plus "b" gives "$/a/b".
	 */
	private boolean addChildDirectory(DirNode node, String path, String name)
	{
		if(node == null) {
			assert(false);
			return false;
		}
		
		DirNode child = new DirNode();
		if(child == null) return false;
		
		if(containsDirectory(node, name)) {
			assert(false);
			return false;
		}
		
		child.info.name = name;
		
		String key = name.toLowerCase();
		// The parent's key is the lower-case bare name, while child.info.name keeps the caller's
		// case for listings and for writeHeader.
		node.subdirs.putNode(key, child);
		
		String fullKey = (path + (path.endsWith("/") ? "" : "/") + name).toLowerCase();
		directories.putNode(fullKey, child);
		
		return true;
	}
	
	/**
	 * Removes the subdirectory name of node together with its subtree. Its files are dropped, each
	 * grandchild is removed recursively using this child's full path, and then the child is
	 * unlinked from node, from the flat index and from displayNames. A name not found under node
	 * still returns true.
	 */
	private boolean removeTree(DirNode node, String path, String name)
	{
		if(node == null) {
			assert(false);
			return false;
		}
		
		String key = name.toLowerCase();
		
		DirNode child = node.subdirs.getNode(key);
		
		if(child != null) {
			if(!removeAllFiles(child)) return false;
			
			// For recursive calls name is the lower-case subdirs key; the index keys are
			// lower-case either way.
			String fullPath = path + (path.endsWith("/") ? "" : "/") + name;
			
			if(!child.subdirs.isEmpty()) {
				Object[] subkeys = child.subdirs.keySet().toArray();
				int i;
				
				for(i = 0; i < subkeys.length; i++) {
					String childName = (String)subkeys[i];
					if(!removeTree(child, fullPath, childName)) {
						return false;
					}
				}

				subkeys = null;
			}
			
			node.subdirs.removeNode(key);
			
			key = fullPath.toLowerCase();
			directories.removeNode(key);
			displayNames.removeKey(key);
		}
		else {
			assert(false);
		}

		return true;
	}
	
	// Re-keys every cached directory below oldPath so that it lies below newPath
	private boolean moveChildren(String oldPath, String newPath)
	{
		if(directories.isEmpty()) {
			assert(false);
			return false;
		}
		
		int len = oldPath.length();
		// Iterates a snapshot because entries are removed and added inside the loop.
		Object[] keys = directories.keySet().toArray();
		int i;
		
		for(i = 0; i < keys.length; i++) {
			String key = (String)keys[i];
			DirNode node = directories.getNode(key);
			
			// A key moves only when it is longer than oldPath, has '/' right after that prefix,
			// and its prefix equals oldPath ignoring case. With oldPath "$/a" and newPath "$/b",
			// "$/a/c" becomes "$/b/c", while "$/ab" and "$/a" itself are skipped; updateDirInfo
			// re-keys the renamed directory on its own.
			if(key.length() <= len || key.substring(len, len + 1).compareTo("/") != 0
				|| key.substring(0, len).compareToIgnoreCase(oldPath) != 0) {
				continue;
			}
			
			String movedPath = newPath + key.substring(len);
			directories.removeNode(key);
			
			String newKey = movedPath.toLowerCase();
			directories.putNode(newKey, node);
			
			String displayName = displayNames.getDisplayName(key);
			if(displayName != null) {
				displayNames.removeKey(key);
				displayNames.putDisplayName(newKey, displayName);
			}
		}
		
		return true;
	}
	
	/**
	 * Nine fixed lines in the order readDirectory expects, then four lines per attribute ("map",
	 * key, the task's version and modified). The entry's accessed and version fields are not saved.
	 */
	private boolean writeEntry(RandomAccessFile file, FileHolder entry, TransferSettings settings) throws IOException
	{
		String text = "";
		int i;
		
		if(entry == null || settings == null) {
			assert(false);
			return false;
		}
		
		// Each field takes exactly one line because readDirectory reads them back line by line, so
		// no value may contain a line break.
		String line = entry.entry.name;
		
		text = text + line;
		text += lineSeparator;
	
		line = entry.entry.path;		
		text = text + line;
		text += lineSeparator;
		
		line = DateFormats.formatDate(entry.entry.created);
		text = text + line;
		text += lineSeparator;
		
		text += entry.entry.type;
		text += lineSeparator;
		
		text += entry.entry.comment;
		text += lineSeparator;
		
		text += entry.entry.size;
		text += lineSeparator;
		
		text += entry.entry.flags;
		text += lineSeparator;
		
		text += DateFormats.formatDate(entry.entry.modified);
		text += lineSeparator;
		
		// hash line is always written empty
		text += "0x00000000000000000000000000000000";
		text += lineSeparator;
		
		// Attributes come out in the map's own key order; readDirectory stores them by key, so
		// that order carries no meaning.
		Object[] attrKeys = entry.entry.attributes.keySet().toArray();
		for(i = 0; i < attrKeys.length; i++) {
			String key = (String)attrKeys[i];
			TaskInfo value = entry.entry.attributes.getTask(key);
			
			text += "map";
			text += lineSeparator;
			
			text += key;
			text += lineSeparator;
			
			text += value.version;
			text += lineSeparator;
			
			text += DateFormats.formatDate(value.modified);
			text += lineSeparator;
		}
		
		file.write(text.getBytes());
		
		text = null;
		
		return true;
	}
	
	/**
	 * Writes one entry block per file in the map's iteration order; an entry that fails to write
	 * stops the rest.
	 */
	private boolean writeNames(RandomAccessFile file, DirNode node, TransferSettings settings) throws IOException
	{
		if(node == null || settings == null) {
			assert(false);
			return false;
		}
		
		Object[] fileKeys = node.files.keySet().toArray();
		int i;
		for(i = 0; i < fileKeys.length; i++) {
			String key = (String)fileKeys[i];
			FileHolder entry = node.files.getFile(key);
			
			if(!writeEntry(file, entry, settings)) {
				return false;
			}				
		}
		
		return true;
	}
	
	/**
	 * Writes the two-line header, then each subdirectory's block recursively, then a blank line,
	 * the file entries and another blank line. A root with one empty child "a" yields "$/", flags,
	 * "a", flags and then four blank lines: two for the child, two for the root.
	 */
	private boolean writeTree(RandomAccessFile file, DirNode node, TransferSettings settings) throws IOException
	{
		if(node == null || settings == null) {
			assert(false);
			return false;
		}
		
		writeHeader(file, node, settings);
		
		Object[] subkeys = node.subdirs.keySet().toArray();
		int i;
		
		for(i = 0; i < subkeys.length; i++) {
			String key = (String)subkeys[i];
			DirNode child = node.subdirs.getNode(key);
			
			if(!writeTree(file, child, settings)) {
				return false;
			}
		}
		
		file.writeBytes(lineSeparator);
		
		if(!writeNames(file, node, settings)) {
			return false;
		}
		
		file.writeBytes(lineSeparator);
		
		return true;
	}
	
	/**
	 * Reports through readFlag whether bit 0x02 is set, so "2" and "3" mean read-only and "0" and
	 * "1" do not. A non-numeric line throws NumberFormatException, which loadCacheFile turns into
	 * the status text.
	 */
	private boolean readFlag(RandomAccessFile file, TransferSettings readFlag, TransferSettings readStatus) throws IOException, Exception
	{
		if(readFlag == null || readStatus == null) {
			assert(false);
			return false;
		}
		
		// readLine maps each byte to one char, so getBytes("ISO-8859-1") recovers the raw bytes
		// and new String decodes them with the default charset, the same charset the writers'
		// getBytes used.
		String line = new String(file.readLine().getBytes("ISO-8859-1"));

		if(line == null) {
			readStatus.setStringValue("Wrong directory cache file format");
			return false;
		}
		
		Integer flags = new Integer(line);
		boolean readOnly = false;
		
		if((flags.intValue() & READ_ONLY_FLAG) == READ_ONLY_FLAG) readOnly = true;
		
		readFlag.setBoolValue(readOnly);
		readStatus.setStringValue("Completed");
		
		return true;
	}
	
	/**
	 * Two lines: the name stored in info, then the flags number, which is 0, or 2 when the
	 * directory is read-only.
	 */
	private boolean writeHeader(RandomAccessFile file, DirNode node, TransferSettings settings) throws IOException
	{
		if(node == null && settings == null) {
			assert(false);
			return false;
		}
		
		String header = "";
		String name = node.info.name;
		int flags = NO_FLAGS;
		
		if(node.info.isReadOnly) flags |= READ_ONLY_FLAG;
		
		header = header + name;
		header += lineSeparator;
		
		header += flags;
		header += lineSeparator;
		
		file.write(header.getBytes());
		settings.setStringValue("Completed");
		
		return true;
	}
	
	/**
	 * Accepts the three known version lines ignoring case. 5.2 switches readDirectory to the short
	 * entry layout, while 5.3 and 5.3.1 use the full one; any other first line fails.
	 */
	private boolean readHeader(RandomAccessFile file, TransferSettings readStatus) throws IOException
	{
		if(readStatus == null) {
			assert(false);
			return false;
		}
		
		String line = new String(file.readLine().getBytes("ISO-8859-1"));
		
		if(line == null) {
			readStatus.setStringValue("Wrong directory cache file format");
			return false;
		}

		final String version52 = "$$$Version: 5.2";
		final String version53 = "$$$Version: 5.3";
		final String version531 = "$$$Version: 5.3.1";
		
		if(line.compareToIgnoreCase(version53) == 0) {
			legacyFormat = false;
		}
		else if(line.compareToIgnoreCase(version52) == 0) {
			legacyFormat = true;
		}
		else if(line.compareToIgnoreCase(version531) == 0) {
			legacyFormat = false;
			readStatus.setStringValue("Completed");
			return true;
		}
		else {
			readStatus.setStringValue("Wrong directory cache file format");
			return false;
		}
		
		readStatus.setStringValue("Completed");
		return true;
	}
	
	/**
	 * Files are always saved with the 5.3.1 marker and full entries, whatever version was read.
	 */
	private boolean writeVersion(RandomAccessFile file, TransferSettings writeStatus) throws IOException
	{
		if(writeStatus == null) {
			assert(false);
			return false;
		}
		
		file.writeBytes("$$$Version: 5.3.1" + lineSeparator);
		writeStatus.setStringValue("Completed");
		
		return true;
	}
	
	private boolean writeCurrentPath(RandomAccessFile file, TransferSettings writeStatus) throws IOException
	{
		if(writeStatus == null) {
			assert(false);
			return false;
		}
		
		file.write(currentPath.getBytes());
		file.writeBytes(lineSeparator);
		writeStatus.setStringValue("Completed");
		
		return true;
	}
	
	/**
	 * Writes each mapping as a key line then a name line; writeCacheFile adds the blank line that
	 * ends this section for readNames.
	 */
	private boolean writeDisplayNames(RandomAccessFile file, TransferSettings writeStatus) throws IOException
	{
		if(writeStatus == null) {
			assert(false);
			return false;
		}
		
		Object[] keys = displayNames.keySet().toArray();
		String names = "";
		int i;
		
		for(i = 0; i < keys.length; i++) {
			String key = (String)keys[i];
			String name = displayNames.getDisplayName(key);
			
			names = names + key + lineSeparator + name + lineSeparator;
		}
		
		file.write(names.getBytes());
		writeStatus.setStringValue("Completed");
		
		return true;
	}
	
	/**
	 * The first tree line must equal rootDir ignoring case and be followed by a flags line. The
	 * root's read-only mark is then set on the node that reset created before the load.
	 */
	private boolean readRootDir(RandomAccessFile file, TransferSettings readStatus) throws IOException, Exception
	{
		String line = null;
		
		if(readStatus == null) {
			assert(false);
			return false;
		}
		
		line = new String(file.readLine().getBytes("ISO-8859-1"));
		
		if(line == null) {
			readStatus.setStringValue("Wrong directory cache file format");
			return false;
		}
		
		if(line.compareToIgnoreCase(rootDir) != 0) {
			readStatus.setStringValue("Wrong directory cache file format");
			return false;
		}
		
		TransferSettings readFlag = new TransferSettings();
		boolean res = readFlag(file, readFlag, readStatus);
		if(!res) return false;
		
		DirNode root = getNode(rootDir);
		
		root.info.isReadOnly = readFlag.getBoolValue();
		
		readStatus.setStringValue("Completed");
		
		return true;
	}
	
	/**
	 * Stores the line unchecked; only applyChanges, after a reload with restoreMarks, moves it to
	 * an existing directory.
	 */
	private boolean readCurrentPath(RandomAccessFile file, TransferSettings readStatus) throws IOException
	{
		if(readStatus == null) {
			assert(false);
			return false;
		}
		
		String line = new String(file.readLine().getBytes("ISO-8859-1"));
		
		if(line == null) {
			readStatus.setStringValue("Wrong directory cache file format");
			return false;
		}
		
		currentPath = line;
		readStatus.setStringValue("Completed");
		
		return true;
	}
	
	/**
	 * Reads the file entries of path until a blank line and rejects any name containing '/'. Each
	 * entry goes through addFile, so of two names equal ignoring case only the first is kept. A
	 * number line that is not an integer throws, and loadCacheFile turns that into the status
	 * text.
	 */
	private boolean readDirectory(RandomAccessFile file, String path, TransferSettings readStatus) throws IOException, Exception
	{
		String line = null;

		line = new String(file.readLine().getBytes("ISO-8859-1"));
		if(line == null) {
			readStatus.setStringValue("Wrong directory cache file format");
			return false;
		}
		
		FileInfo info = null;
		String pathLine = "";
		String createdLine = "";
		String typeLine = "";
		
		while(line.compareTo("") != 0) {
			boolean isSlash = false;
			
			int i = 0;
			for(i = 0; i < line.length(); i++) {
				if(line.charAt(i) == '/') {
					isSlash = true;
					break;
				}
			}

			if(isSlash) {
				readStatus.setStringValue("Wrong directory cache file format");
				return false;
			}

			info = new FileInfo();
			info.name = line;
			
			line = new String(file.readLine().getBytes("ISO-8859-1"));			
			pathLine = line;
			if(line == null) break;
			info.path = line;
			
			line = new String(file.readLine().getBytes("ISO-8859-1"));
			createdLine = line;
			if(line == null) break;			
			info.created = DateFormats.parseDate(line);
			
			line = new String(file.readLine().getBytes("ISO-8859-1"));
			typeLine = line;
			if(line == null) break;
			info.type = new Integer(line);

			String saveType = line;
			
			line = new String(file.readLine().getBytes("ISO-8859-1"));
			if(saveType == null) break;
			info.comment = line;
			
			// A 5.2 entry ends here, so the next line is the next entry's name or the blank line.
			line = legacyFormat ? new String(file.readLine().getBytes("ISO-8859-1")) : "";
			
			// In the full layout the "" placeholder is replaced by the size line read next.
			if(!legacyFormat) {
				line = new String(file.readLine().getBytes("ISO-8859-1"));
				if(line == null) break;
				info.size = new Integer(line);
				
				line = new String(file.readLine().getBytes("ISO-8859-1"));
				if(line == null) break;
				info.flags = new Integer(line);
				
				line = new String(file.readLine().getBytes("ISO-8859-1"));
				if(line == null) break;
				info.modified = DateFormats.parseDate(line);
				
				// hash line, not used
				line = new String(file.readLine().getBytes("ISO-8859-1"));
				if(line == null) break;
				
				line = new String(file.readLine().getBytes("ISO-8859-1"));
				
				info.attributes.clear();
				
				// Attribute groups follow the hash line, each starting with a "map" line; the
				// first line that is not "map" is the next entry's name or the blank line that
				// ends the block.
				while(line.compareToIgnoreCase("map") == 0) {
					TaskInfo task = new TaskInfo();
					
					String key = new String(file.readLine().getBytes("ISO-8859-1"));
					String value = new String(file.readLine().getBytes("ISO-8859-1"));
					if(key == null || value == null) break;
					task.version = Integer.parseInt(value);

					value = new String(file.readLine().getBytes("ISO-8859-1"));
					if(line == null) break;
					task.modified = DateFormats.parseDate(value);
					info.attributes.putTask(key, task);
					
					line = new String(file.readLine().getBytes("ISO-8859-1"));
				}
			}

			addFile(path, info);
		}
		
		if(line == null || pathLine == null ||
			createdLine == null || typeLine == null) {			
			readStatus.setStringValue("Wrong directory cache file format");
			return false;
		}
		
		readStatus.setStringValue("Completed");
				
		return true;
	}
	
	/**
	 * Reads key and name line pairs until a blank key line and stores the keys in lower case,
	 * mirroring writeDisplayNames plus the blank line that writeCacheFile adds.
	 */
	private boolean readNames(RandomAccessFile file, TransferSettings readStatus) throws IOException
	{
		String line = null;
		String name = "";
		
		if(readStatus == null) {
			assert(false);
			return false;
		}
		
		line = new String(file.readLine().getBytes("ISO-8859-1"));
		if(line == null) {
			readStatus.setStringValue("Wrong directory cache file format");
			return false;			
		}
		
		while(line.compareTo("") != 0) {
			name = new String(file.readLine().getBytes("ISO-8859-1"));
			if(name == null) break;
			
			String nameKey = line.toLowerCase();			
			displayNames.putDisplayName(nameKey, name);
			
			line = new String(file.readLine().getBytes("ISO-8859-1"));	
			if(line == null) break;
		}
		
		if(line == null || name == null) {			
			readStatus.setStringValue("Wrong directory cache file format");
			return false;
		}
		
		readStatus.setStringValue("Completed");
		
		return true;
	}
	
	/**
	 * Rebuilds the tree from writeTree's depth-first layout, with parent tracking the directory
	 * being filled. A name line creates a subdirectory of parent, reads its flags and descends
	 * into it. A blank line means parent has no more subdirectories, so its file block is read and
	 * parent climbs one level. Reading stops after the root's file block.
	 */
	private boolean readTree(RandomAccessFile file, TransferSettings readStatus) throws IOException, Exception
	{
		if(readStatus == null) {
			assert(false);
			return false;
		}
		
		boolean res = readRootDir(file, readStatus);

		if(!res) return false;
	
		String parent = this.rootDir;
		String line = "";		
		TransferSettings readFlag, parentSettings;
		boolean isParentRoot = false;
	
		while(!isParentRoot) {
			line = new String(file.readLine().getBytes("ISO-8859-1"));
			if(line == null) {
				readStatus.setStringValue("Wrong directory cache file format");
				return false;
			}
			
			if(line.compareTo("") == 0) {
				res = readDirectory(file, parent, readStatus);
				if(!res) return false;
				
				// For the layout "$/", flags, "a", flags: the first blank line reads the files of
				// "$/a" and climbs to "$/"; the next blank line reads the root's files and ends
				// the loop.
				if(parent.compareToIgnoreCase(this.rootDir) == 0) {
					isParentRoot = true;
					continue;
				}
				
				parentSettings = new TransferSettings();
				splitPath(parent, parentSettings, new TransferSettings());
				
				parent = parentSettings.getStringValue();
				continue;
			}

			boolean isSlash = false;
			for(int i = 0; i < line.length(); i++) {
				if(line.charAt(i) == '/') {
					isSlash = true;
					break;
				}
			}
			
			if(isSlash) {
				readStatus.setStringValue("Wrong directory cache file format");
				return false;
			}
			
			String dirName = line;
			
			createDirectory(parent, line);			
			
			readFlag = new TransferSettings();
			res = readFlag(file, readFlag, readStatus);
			
			if(!res) return false;
			
			// Descends using the name as written; getNode ignores case, so it finds the node
			// createDirectory just added.
			parent = parent + (parent.endsWith("/") ? "" : "/") + dirName;
			
			DirNode node = getNode(parent);
			node.info.isReadOnly = readFlag.getBoolValue();
		}
		
		readStatus.setStringValue("Completed");		
		return true;
	}
	
	/**
	 * Splits at the last '/': "$/a/b" gives "$/a" and "b". "$/a" gives "$/" and "a", because a
	 * bare "$" parent becomes "$/" again. "$/" itself gives "$/" and "". A path with no '/' gives
	 * two empty strings.
	 */
	private void splitPath(String path, TransferSettings parent, TransferSettings name)
	{
		assert(parent != null);
		assert(name != null);
		
		String parentPath = "";
		String fileName = "";
		
		int slash = path.lastIndexOf('/');
		if(slash == -1) {
			assert(false);
			parent.setStringValue(parentPath);
			name.setStringValue(fileName);
			return;
		}
		
		parentPath = path.substring(0, slash);
		if(parentPath.compareTo("$") == 0) {
			parentPath = "$/";
		}
		
		if(slash == path.length() - 1) {
			fileName = "";
		}
		else {
			fileName = path.substring(slash + 1);
		}
		
		parent.setStringValue(parentPath);
		name.setStringValue(fileName);
	}
	
	/**
	 * Looks for a display name on the path, then on each ancestor, stopping at "$/", and appends
	 * the rest of the path with File.separator. Example where the separator is '/': with "$/proj"
	 * named "/srv/work/", "$/proj/src/x" climbs to "$/proj" and returns "/srv/work/src/x". An
	 * uncached path, or one with no name on it or on any ancestor, gives "".
	 */
	public String resolvePath(String path)
	{
		String res = "";
		
		if(!exists(path)) {
			assert(false);
			return res;
		}
		
		TransferSettings parentSettings = null;
		
		String key = path.toLowerCase();		
		String basePath = key;
		
		String displayPath = displayNames.getDisplayName(key);
		
		while(displayPath == null && basePath.compareTo("$/") != 0) {
			parentSettings = new TransferSettings();
			splitPath(basePath, parentSettings, new TransferSettings());
			
			displayPath = displayNames.getDisplayName(parentSettings.getStringValue());
			basePath = parentSettings.getStringValue();			
		}

		parentSettings = null;
		
		if(displayPath == null) return res;
				
		// Zero means the name was found on the path itself, and it is returned unchanged.
		int baseLength = (path.length() - basePath.length());
		

		if(baseLength == 0) {
			return displayPath;
		}
		
		String middlePath = path.substring(basePath.length());
		
		while(middlePath.startsWith("/") && middlePath.length() > 0) {
			middlePath = middlePath.substring(1);
		}
		
		while(displayPath.endsWith(File.separator) && displayPath.length() > 0) {
			displayPath = displayPath.substring(0, displayPath.length() - 1);
		}	
		
		displayPath = displayPath + File.separator + middlePath;
		
		// Any remaining '/' separators, including those inside the display name, become the
		// platform separator.
		displayPath = displayPath.replace('/', File.separatorChar);
		
		return displayPath;
	}
	
	public String getRootDir()
	{
		return rootDir;
	}
	
	public String getCurrentPath()
	{
		return currentPath;
	}

	public void setCurrentPath(String path)
	{
		currentPath = path;
	}

	/**
	 * Rewrites the whole locked file in the order loadCacheFile reads it. setLength(0) truncates
	 * the file, and because the pointer then exceeds the new length it also moves the pointer to
	 * 0. An IOException leaves its message in writeStatus and returns false.
	 */
	public boolean writeCacheFile(TransferSettings writeStatus)
	{
		assert(openCache != null);
		
		if(writeStatus == null) {
			assert(false);
			return false;
		}
		
		try
		{
			openCache.randomAccessFile.setLength(0);
						
			if(!writeVersion(openCache.randomAccessFile, writeStatus)) return false;
			
			if(!writeCurrentPath(openCache.randomAccessFile, writeStatus)) return false;
			if(!writeDisplayNames(openCache.randomAccessFile, writeStatus)) return false;
			
			// Blank line that ends the display-name section for readNames.
			openCache.randomAccessFile.writeBytes(lineSeparator);
			
			DirNode root = getNode(rootDir);
			if(!writeTree(openCache.randomAccessFile, root, writeStatus)) return false;
		}
		catch (IOException e)
		{
			writeStatus.setStringValue(e.getMessage());
			return false;
		}
		
		writeStatus.setStringValue("Completed");
		
		return true;
	}
	
	/**
	 * Reads the sections in writeCacheFile's order, starting at the handle's current position,
	 * into a tree that reset has just emptied. Any exception, including a number that fails to
	 * parse, becomes the status text and a false result.
	 */
	private boolean loadCacheFile(FileHandle handle, TransferSettings readStatus)
	{
		if(readStatus == null) {
			assert(false);
			return false;
		}
		
		try
		{
			if(!readHeader(handle.randomAccessFile, readStatus)) return false;
			if(!readCurrentPath(handle.randomAccessFile, readStatus)) return false;
			if(!readNames(handle.randomAccessFile, readStatus)) return false;
			if(!readTree(handle.randomAccessFile, readStatus)) return false;
		}
		catch (IOException e)
		{
			readStatus.setStringValue(e.getMessage());
			return false;
		}
		catch (Exception e)
		{
			readStatus.setStringValue(e.getMessage());
			return false;
		}
		
		readStatus.setStringValue("Completed");
		
		return true;
	}
	
	private FileHolder getFileHolder(String path, String name)
	{
		DirNode node = getNode(path);
		if(node == null) return null;
		
		String key = name.toLowerCase();
		
		return node.files.getFile(key);
	}
	
	/**
	 * Overwrites a cached entry with a copy of info. When info.name differs from name ignoring
	 * case, the holder first moves to the new key, and the call fails if another file already has
	 * that name. Example: renaming "a.txt" to "B.txt" re-keys the holder as "b.txt"; a case-only
	 * change keeps the key and updates the stored name.
	 */
	public boolean putFileEntry(String path, String name, FileInfo info)
	{
		FileHolder entry = getFileHolder(path, name);
		
		if(entry == null) {
			assert(false);
			return false;
		}
		
		if(name.compareToIgnoreCase(info.name) != 0) {
			DirNode node = getNode(path);
			
			if(node == null) {
				assert(false);
				return false;
			}
			
			String oldKey = name.toLowerCase();
			String newKey = info.name.toLowerCase();
			
			if(node.files.containsKey(newKey)) {
				assert(false);
				return false;
			}
			
			node.files.removeFile(oldKey);
			node.files.putFile(newKey, entry);
		}
		
		copyEntry(info, entry.entry);
		
		return true;
	}
	
	/**
	 * Splits path with splitPath, so "$/a/f.txt" removes file "f.txt" from directory "$/a"; like
	 * removeFile, it reports true when nothing was cached.
	 */
	public boolean removeFileByPath(String path)
	{
		TransferSettings resultParent = new TransferSettings();
		TransferSettings resultName = new TransferSettings();
		
		splitPath(path, resultParent, resultName);
		String parent = resultParent.getStringValue();
		String name = resultName.getStringValue();
	
		return removeFile(parent, name);
	}
	
	public boolean hasFileByPath(String path)
	{
		TransferSettings resultParent = new TransferSettings();
		TransferSettings resultName = new TransferSettings();
		
	
		splitPath(path, resultParent, resultName);		
		String parent = resultParent.getStringValue();
		String name = resultName.getStringValue();
		
		return hasFile(parent, name);
	}
	
	/**
	 * Gives an empty FileInfo when the file is not cached, as getFileEntry does.
	 */
	public FileInfo getFileEntryByPath(String path)
	{
		TransferSettings resultParent = new TransferSettings();
		
	
		TransferSettings resultName = new TransferSettings();
		
	
		splitPath(path, resultParent, resultName);		
		String parent = resultParent.getStringValue();
		String name = resultName.getStringValue();
		
		return getFileEntry(parent, name);
	}
	
	public boolean putFileEntryByPath(String path, FileInfo info)
	{
		TransferSettings resultParent = new TransferSettings();
		TransferSettings resultName = new TransferSettings();
		
		splitPath(path, resultParent, resultName);		
		String parent = resultParent.getStringValue();
		String name = resultName.getStringValue();		
		
		return putFileEntry(parent, name, info);
	}
	
	/**
	 * Clears files, then fills it with fresh FileInfo copies of the directory's entries in map
	 * order; an unknown path or null list gives false.
	 */
	public boolean listFiles(String path, FileInfoList files)
	{
		boolean res = false;
		
		if(files == null) {
			assert(false);
			return res;
		}
		
		DirNode node = getNode(path);
		
		if(node == null) {
			assert(false);
			return res;
		}
		
		FileInfoList list = new FileInfoList();
		
		Object[] fileKeys = node.files.keySet().toArray();
		int i;
		for(i = 0; i < fileKeys.length; i++) {
			String name = (String)fileKeys[i];
			FileHolder entry = node.files.getFile(name);
			list.add(entry.entry);
		}
		
		copyEntries(list, files);
		list = null;
		
		res = true;
		return res;
	}
	
	/**
	 * Returns copies sorted with items as its own comparator.
	 */
	public boolean listDirectories(String path, RemoteItemList items)
	{
		boolean res = false;
		RemoteItemList newList = new RemoteItemList();
		
		if(items == null) {
			assert(false);
			return res;
		}
		
		DirNode node = getNode(path);
		
		if(node == null) {
			assert(false);
			return res;
		}
		
		newList.clear();
		
		Object[] dirKeys = node.subdirs.keySet().toArray();
		int i;
		for(i = 0; i < dirKeys.length; i++) {
			String name = (String)dirKeys[i];			
			DirNode childNode = node.subdirs.getNode(name);
			newList.addItem(childNode.info);
		}

		// The copies carry only the five fields copyInfo handles.
		copyInfos(newList, items);

		Collections.sort(items, items);
		
		newList = null;
		
		res = true;
		return res;
	}
	
	/**
	 * Fails when path is not cached or already has a subdirectory with that name ignoring case.
	 */
	public boolean createDirectory(String path, String name)
	{
		DirNode dir = getNode(path);
		
		if(dir == null) {
			assert(false);
			return false;
		}
		
		return addChildDirectory(dir, path, name);
	}
	
	/**
	 * The new entry has an empty path and comment and type 0; other fields keep FileInfo's
	 * defaults.
	 */
	public boolean createFile(String path, String name)
	{
		DirNode dir = getNode(path);
		if(dir == null) {
			assert(false);
			return false;
		}
		
		FileInfo newEntry = new FileInfo();
		newEntry.name = name;
		newEntry.path = "";
		newEntry.comment = "";
		newEntry.type = 0;

		return addFileEntry(dir, newEntry);
	}
	
	/**
	 * addFileEntry copies again, so the cache never stores info itself.
	 */
	public boolean addFile(String path, FileInfo info)
	{
		DirNode dir = getNode(path);
		
		if(dir == null) {
			assert(false);
			return false;
		}
		
		FileInfo newEntry = new FileInfo();
		copyEntry(info, newEntry);
		
		return addFileEntry(dir, newEntry);
	}
	
	/**
	 * Reports true even when the directory or the file is not cached.
	 */
	public boolean removeFile(String path, String name)
	{
		DirNode dir = getNode(path);
		if(dir == null) {
			assert(false);
			return true;
		}
		
		return removeFileEntry(dir, name);
	}
	
	public boolean removePath(String path, String name)
	{
		DirNode dir = getNode(path);
		if(dir == null) {
			assert(false);
			return false;
		}
		
		return removeTree(dir, path, name);
	}
	
	/**
	 * The root cannot be removed. Any other path is split into parent and name, and that directory
	 * is removed with its whole subtree: "$/a/b" removes b from "$/a".
	 */
	public boolean removeDirectoryPath(String dirPath)
	{
		if(dirPath.compareToIgnoreCase(rootDir) == 0) {
			assert(false);
			return false;
		}
		
		TransferSettings folderName = new TransferSettings();
		TransferSettings dirName = new TransferSettings();
		
	
		splitPath(dirPath, folderName, dirName);
		return removePath(folderName.getStringValue(), dirName.getStringValue());
	}
	
	/**
	 * Drops the directory's file entries but keeps its subdirectories.
	 */
	public boolean clearFiles(String path)
	{
		DirNode dir = getNode(path);
		if(dir == null) {
			assert(false);
			return false;
		}
		
		return removeAllFiles(dir);
	}

	/**
	 * An unknown directory simply gives false.
	 */
	public boolean hasFile(String path, String name)
	{
		DirNode node = getNode(path);
		if(node == null) return false;
		
		FileHolder holder = null;
		String key = name.toLowerCase();
														
		holder = node.files.getFile(key);		
		if(holder == null) return false;
		
		return true;
	}
	
	public boolean hasDirectory(String path, String name)
	{
		DirNode node = getNode(path);
		if(node == null) return false;
		
		return containsDirectory(node, name);
	}
	
	public boolean exists(String path)
	{
		DirNode node = getNode(path);
		if(node == null) return false;
		
		return true;
	}
	
	public FileInfo getFileEntry(String path, String name)
	{
		FileHolder holder = getFileHolder(path, name);
		FileInfo res = new FileInfo();
		
		if(holder == null) {
			assert(false);
			return res;
		}
		
		copyEntry(holder.entry, res);
		
		return res;
	}
	
	/**
	 * Returns a new RemoteItem, so changing it does not reach the cache unless it is passed to
	 * updateDirInfo.
	 */
	public RemoteItem getDirInfo(String path)
	{
		DirNode node = getNode(path);
		RemoteItem res = new RemoteItem();
		
		if(node == null) {
			assert(false);
			return res;
		}
		
		copyInfo(node.info, res);
		
		return res;
	}
	
	/**
	 * Trims the name. An empty result removes the mapping, and so does an unknown path, which also
	 * returns false.
	 */
	public boolean setDisplayName(String path, String displayName)
	{
		DirNode node = getNode(path);
		String key = path.toLowerCase();
		
		if(node == null) {
			assert(false);
			displayNames.removeKey(key);
			return false;
		}
		
		String name = displayName.trim();
		if(name.compareTo("") == 0) {
			displayNames.removeKey(key);
			return true;
		}
		
		displayNames.putDisplayName(key, name);
		return true;
	}
	
	public boolean clearReadOnly(String path)
	{
		DirNode node = getNode(path);
		if(node == null) {
			assert(false);
			return false;
		}
		
		node.info.isReadOnly = false;
		return true;
	}
	
	public boolean setReadOnly(String path)
	{
		DirNode node = getNode(path);
		if(node == null) {
			assert(false);
			return false;
		}
		
		node.info.isReadOnly = true;
		return true;
	}
	
	public boolean clearChanged(String path)
	{
		DirNode node = getNode(path);
		if(node == null) {
			assert(false);
			return false;
		}
		
		node.info.isChanged = false;
		return true;
	}
	
	public boolean markChanged(String path)
	{
		DirNode node = getNode(path);
		if(node == null) {
			assert(false);
			return false;
		}
		
		node.info.isChanged = true;
		return true;
	}
	
	public boolean isChanged(String path)
	{
		DirNode node = getNode(path);
		if(node == null) {
			assert(false);
			return false;
		}
		
		return node.info.isChanged;
	}
	
	/**
	 * Looks each path up directly in the flat index by lower-case key, bypassing the lookup memo;
	 * unknown paths are skipped.
	 */
	public void markContentChanged(StringList paths)
	{
		int i, size;
		
		size = paths.size();
		for(i = 0; i < size; i++) {
			String key = ((String)paths.get(i)).toLowerCase();
			DirNode node = directories.getNode(key);
			
			if(node == null) continue;
			
			node.info.isContentChanged = true;
		}
	}
	
	/**
	 * Stores info itself as the node's info. For a non-root directory whose name changes beyond
	 * case, the node is re-keyed in its parent's subdirs, in directories and in displayNames, and
	 * moveChildren moves each descendant. A sibling already using the new name restores the old
	 * info and fails. Example: giving "$/a" the name "b" moves "$/a/c" to "$/b/c".
	 */
	public boolean updateDirInfo(String path, RemoteItem info)
	{
		DirNode node = getNode(path);
		if(node == null) {
			assert(false);
			return false;
		}
		
		RemoteItem oldInfo = node.info;
		node.info = info;
		
		if(path.compareToIgnoreCase(rootDir) == 0) return true;

		TransferSettings resultParent = new TransferSettings();
		TransferSettings resultName = new TransferSettings();
		
		
		splitPath(path, resultParent, resultName);
		
		String parent = resultParent.getStringValue();
		
		// A case-only rename keeps every key, since keys are lower-case; only the stored name
		// changes.
		if(resultName.getStringValue().compareToIgnoreCase(info.name) == 0) return true;
		
		String oldKey = resultName.getStringValue().toLowerCase();
		String newKey = info.name.toLowerCase();
		
		DirNode parentNode = getNode(parent);
		
		if(parentNode == null) {
			assert(false);
			return false;
		}
		
		if(parentNode.subdirs.containsKey(newKey)) {
			node.info = oldInfo;
			assert(false);
			return false;
		}

		parentNode.subdirs.removeNode(oldKey);
		parentNode.subdirs.putNode(newKey, node);
		
		oldKey = path.toLowerCase();
		directories.removeNode(oldKey);
		
		String newPath = parent + (parent.endsWith("/") ? "" : "/") + info.name;
		newKey = newPath.toLowerCase();
		directories.putNode(newKey, node);		
		String displayName = displayNames.getDisplayName(oldKey);
		if(displayName != null) {
			displayNames.removeKey(oldKey);
			displayNames.putDisplayName(newKey, displayName);
		}

		moveChildren(path, newPath);
		
		return true;
	}
	
	public void initLock(String lockFileBaseName, String lockFolderName, String lockName)
	{
		fileLock = new CacheFileLock(lockFileBaseName, lockFolderName, lockName);
		return;
	}
	
	/**
	 * Each call starts a new FileHandle; a failed acquire replaces whatever status acquireLock set
	 * with a retry message.
	 */
	public boolean lock(TransferSettings settings)
	{
		if(fileLock == null) {
			assert(false);
			settings.setStringValue("Invalid parameter on lock()");
			return false;
		}
		
		openCache = new FileHandle();
		
		if(!fileLock.acquireLock(openCache, settings)) {
			settings.setStringValue("Failed to update cache file. Please try again later");
			return false;
		}
		
		settings.setStringValue("Completed");
		return true;
	}
	
	/**
	 * Releases only when both the lock and a handle exist.
	 */
	public void unlock()
	{
		if(fileLock != null && openCache != null) {
			fileLock.release();
			lastKnownModified = openCache.file.lastModified();
			return;
		}
		
		assert(false);
	}
	
	/**
	 * Reports the lock object's own locked field.
	 */
	public boolean isLocked()
	{
		if(fileLock == null) {
			assert(false);
			return false;
		}
		
		return fileLock.locked;
	}
		
	/**
	 * Any timestamp differing from the recorded one counts as a change, whether it is older or
	 * newer.
	 */
	private boolean isFileModified(FileHandle file)
	{
		if(lastKnownModified == 0) return true;
		
		if(file.file.lastModified() == lastKnownModified) return false;
		
		return true;
	}
	
	/**
	 * lastKnownModified is recorded after every successful load and at unlock, so the cache's own
	 * writes do not trigger a reload. With restoreMarks, the isChanged and isContentChanged marks and
	 * the current path are captured before reset() throws the nodes away. They are reapplied only
	 * if the load succeeds. On failure the cache is left holding just an empty root.
	 */
	public boolean reloadIfChanged(boolean restoreMarks, TransferSettings settings)
	{
		boolean res = false;
		
		assert(openCache != null);
		
		boolean isModified = isFileModified(openCache);
		if(!isModified) return true;
		
		if(restoreMarks) {
			collectChanged();
			reset();
			
			if(loadCacheFile(openCache, settings)) {
				applyChanges();
				lastKnownModified = openCache.file.lastModified();
				return true;
			}
			
			return false;
		}
		
		// Without restoreMarks the current path is the one read from the file, and the change
		// marks are not restored, since the file does not store them.
		reset();
		res = loadCacheFile(openCache, settings);
		if(res) lastKnownModified = openCache.file.lastModified();
		
		return res;
	}
	
	/**
	 * Returns true without acting when filename is not an existing regular file. With isReadOnly
	 * the file is only marked read-only. Otherwise it is copied to a temporary file, deleted,
	 * recreated empty, filled again from the copy and given back its old modification time. An
	 * IOException at any step returns false.
	 */
	protected boolean refreshFile(String filename, boolean isReadOnly)
	{
		boolean res = true;
		
		File file = new File(filename);
		
		if(!file.exists() || !file.isFile()) return res;
		
		if(isReadOnly) {
			file.setReadOnly();
			return res;
		}
		
		try
		{
			long fileDate = file.lastModified();
			long timestamp = System.currentTimeMillis();
			
			File tmpFile = File.createTempFile("~~~saw"+timestamp+"", ".TMP");
			copyFile(file, tmpFile);
			file.delete();
			file.createNewFile();
			copyFile(tmpFile, file);
			tmpFile.delete();
			file.setLastModified(fileDate);
		}
		catch(IOException e) {
			res = false;
		}
		
		return res;
	}
	
	/**
	 * Copies in 1048576-byte blocks, then the remainder; a 2,500,000-byte file takes two full
	 * blocks (2,097,152 bytes) and a 402,848-byte tail.
	 */
	private void copyFile(File src, File dest) throws IOException
	{
		FileInputStream in = new FileInputStream(src);
		FileOutputStream out = new FileOutputStream(dest);
		int blockSize = 1048576;
		byte[] buffer = new byte[blockSize];
		int i;
		
		for(i = 0; i < src.length() / blockSize; i++) {
			in.read(buffer);
			out.write(buffer);
		}
		
		int rest = (int)(src.length() % blockSize);
		if(rest > 0) {
			byte[] tail = new byte[rest];
			in.read(tail);
			out.write(tail);
		}
		
		in.close();
		out.close();
	}
	
	/**
	 * Saves, by lower-case key, which directories have isChanged or isContentChanged set, plus the
	 * current path, so applyChanges can restore them after a reload.
	 */
	private void collectChanged()
	{
		dirtyDirs.clear();
		modifiedDirs.clear();
		
		Object[] keys = directories.keySet().toArray();
		int i;
		
		for(i = 0; i < keys.length; i++) {
			String key = (String)keys[i];
			DirNode node = directories.getNode(key);
			
			if(node.info.isChanged) {
				dirtyDirs.add(key);
			}
			
			if(node.info.isContentChanged) {
				modifiedDirs.add(key);
			}
		}
		
		pendingPath = currentPath;
	}
	
	/**
	 * Puts the saved marks back only on directories that still exist after the reload. It then
	 * moves pendingPath up with splitPath until it names a cached directory and makes that the
	 * current path: if "$/a/b" vanished but "$/a" remains, the current path becomes "$/a".
	 */
	private void applyChanges()
	{
		int i;
		
		for(i = 0; i < dirtyDirs.size(); i++) {
			String path = (String)dirtyDirs.get(i);
			
			if(exists(path)) {
				markChanged(path);
			}
		}
	
		dirtyDirs.clear();
		// markContentChanged skips vanished paths itself.
		markContentChanged(modifiedDirs);
		modifiedDirs.clear();
		
		while(!exists(pendingPath)) {
			TransferSettings parentSettings = new TransferSettings();
			TransferSettings dirSettings = new TransferSettings();
			
			splitPath(pendingPath, parentSettings, dirSettings);
			
			pendingPath = parentSettings.getStringValue();
		}
		
		currentPath = pendingPath;
	}

    public DirectoryCache()
    {
    	this("$/");
    }
	
    /**
     * Starts with a tree holding only a root named rootFolder, which is also the current path.
     */
    public DirectoryCache(String rootFolder)
    {
    	rootDir = rootFolder;
    	currentPath = rootDir;
    	createRoot();
    }

    /**
     * Empties the node maps and the index when the object is collected.
     */
    protected void finalize()
    {
    	clearCache();
    }
}
