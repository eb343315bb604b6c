package com.talreren.sourceanywhere;
import java.io.IOException;

public abstract class SAWHighLevel extends SAWLowLevelInner {
	private int status;
	protected DirectoryCache cache = new DirectoryCache();
	private static final int ERROR_30014 = 30014;
	private static final int ERROR_30024 = 30024;

	/**
	 * Builds the argument vector passed to Runtime.exec for a two-file diff, or returns null after
	 * reporting when the configured tool file is missing. An empty command selects the bundled
	 * MergeHero.jar, a path ending in MergeHero.jar is run through "java -jar", and one ending in
	 * MergeHero.exe is run directly.
	 */
	private String[] buildDiffCommand(String command, String mergeHeroPath, String filePath1, String filePath2,
			String label1, String label2, String ignoreEOL, String ignoreCase, String showIdentical, String textDiff,
			String pattern1, String pattern2, String pattern3, String pattern4, String pattern5, boolean isMergeHero) {
		String[] result;
		if (command.compareToIgnoreCase("") == 0) {
			TransferSettings symbolSettings = new TransferSettings();
			try {
				if (!this.hasMergeHeroJar(symbolSettings)) {
					this.showMessage("Diff tool " + symbolSettings.getStringValue() + " not found", false);
					return null;
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (!isMergeHero) {
				result = (new String[] { "java", "-jar", "MergeHero.jar", "-diff", filePath1, filePath2, "-LeftLabel",
						label1, "-RightLabel", label2, ignoreEOL, ignoreCase, showIdentical, null, null });

			} else {
				result = (new String[] { "java", "-jar", "MergeHero.jar", "-diff", filePath1, filePath2, "-LeftLabel",
						label1, "-RightLabel", label2, textDiff });
			}
			return result;
		}
		if (command.endsWith("MergeHero.jar")) {
			TransferSettings symbolSettings = new TransferSettings();
			if (!this.checkExists(command, symbolSettings)) {
				this.showMessage("Diff tool " + symbolSettings.getStringValue() + " not found", false);
				return null;
			}
			if (!isMergeHero) {
				result = (new String[] { "java", "-jar", command, "-diff", filePath1, filePath2, "-LeftLabel", label1,
						"-RightLabel", label2, ignoreEOL, ignoreCase, showIdentical });
			} else {
				result = (new String[] { "java", "-jar", command, "-diff", filePath1, filePath2, "-LeftLabel", label1,
						"-RightLabel", label2, textDiff });
			}
			return result;
		}
		if (command.endsWith("MergeHero.exe")) {
			TransferSettings symbolSettings = new TransferSettings();
			if (!this.checkExists(command, symbolSettings)) {
				this.showMessage("Diff tool " + symbolSettings.getStringValue() + " not found", false);
				return null;
			}

			if (!isMergeHero) {
				result = (new String[] { command, "-diff", filePath1, filePath2, "-LeftLabel", label1, "-RightLabel",
						label2, ignoreEOL, ignoreCase, showIdentical });
			} else {
				result = (new String[] { command, "-diff", filePath1, filePath2, "-LeftLabel", label1, "-RightLabel",
						label2, textDiff });
			}
			return result;
		}

		StringUtils stringUtils = new StringUtils();
		// Any other tool is taken from the mergeHeroPath template split at each single space, so
		// no token can hold a space. Each token gets only the first of pattern1..pattern5 it
		// contains replaced, once. A token holding both pattern2 and pattern3 receives filePath1
		// only.
		String[] segments = mergeHeroPath.split(" ");
		String[] resultArgs = new String[segments.length];
		for (int i = 0; i < segments.length; i++) {
			resultArgs[i] = segments[i];
			if (resultArgs[i].indexOf(pattern1) != -1)
				resultArgs[i] = StringUtils.replaceOnce(resultArgs[i], pattern1, command);
			else if (resultArgs[i].indexOf(pattern2) != -1)
				resultArgs[i] = StringUtils.replaceOnce(resultArgs[i], pattern2, filePath1);
			else if (resultArgs[i].indexOf(pattern3) != -1)
				resultArgs[i] = StringUtils.replaceOnce(resultArgs[i], pattern3, filePath2);
			else if (resultArgs[i].indexOf(pattern4) != -1)
				resultArgs[i] = StringUtils.replaceOnce(resultArgs[i], pattern4, label1);
			else if (resultArgs[i].indexOf(pattern5) != -1)
				resultArgs[i] = StringUtils.replaceOnce(resultArgs[i], pattern5, label2);
		}
		return resultArgs;
	}

	private static final int ERROR_30008 = 30008;

	/**
	 * Fetches the given version into a temp file and diffs it against label. It returns 30015
	 * without a temp directory, the transfer code if nonzero, and 30008 if the bundled tool cannot
	 * be run.
	 */
	public int diffFileVersion(String filePath, int versionNumber, String label, int flags, int txDepth,
			TransferSettings symbolSettings, TransferSettings messageSettings) {
		disconnect();
		String filePathTmp;
		String parentDirPath;
		String fileName;
		int result = 0;
		// Cleared first so that only the transfer below can set the flag that skips the diff.
		symbolSettings.setBoolValue(false);
		filePathTmp = super.getProxyServer();
		if (filePathTmp == null || filePathTmp.compareToIgnoreCase("") == 0) {
			this.showMessage("Temp directory is not available", false);
			messageSettings.setStringValue("Temp directory is not available");
			return 30015;
		}

		fileName = this.extractProjectName(filePath);
		filePathTmp = this.buildTempPath(filePathTmp, fileName);
		parentDirPath = this.getParentPath(filePath);
		int res = this.transferFileWithTag(parentDirPath, fileName, versionNumber, filePathTmp, true, 2, flags, txDepth,
				symbolSettings, messageSettings);
		if (res != 0) {
			return res;
		}
		// A set flag ends the call with the zero transfer result, and no diff tool is started.
		if (symbolSettings.getBoolValue()) {
			return res;
		}
		/* start diff tool */
		COption preference = new COption();
		preference.load();
		// An empty tool preference uses the bundled jar. This branch waits for the process,
		// deletes the temp file and returns before "Completed" is reported.
		if (preference.getDiffMergeTool().trim().compareToIgnoreCase("") == 0) {
			preference.load();
			String[] cmd = { "java", "-jar", "MergeHero.jar", "-diff", filePathTmp, label, "-LeftLabel",
					"File : " + filePath + (versionNumber == 0 ? "" : "Version : " + versionNumber),
					"-RightLabel", "File : " + label,
					preference.isIgnoreEOL() ? "-IgnoreEOL" : "", preference.isIgnoreCase() ? "-IgnoreCase" : "",
					preference.isShowIdenticalFiles() ? "-ShowIdenticalFiles" : "" };
			Runtime rt = Runtime.getRuntime();
			try {

				TransferSettings symbolSettings2 = new TransferSettings();
				if (!this.hasMergeHeroJar(symbolSettings2)) {
					// A missing jar is only reported, and exec is still attempted.
					this.showMessage("Diff tool " + symbolSettings2.getStringValue() + " not found", false);
				}
				Process proc = rt.exec(cmd);
				proc.waitFor();
				result = 0;
				deleteFile(filePathTmp);

			} catch (IOException e) {
				e.printStackTrace();
				result = ERROR_30008;
			} catch (InterruptedException e) {
				e.printStackTrace();
				result = ERROR_30008;
			}
			return result;
		} else {
			result = this.runDiffTool(filePathTmp, label, versionNumber == 0 ? filePath: filePath + "Version : " + versionNumber, label, false);
			this.deleteFile(filePathTmp);
		}
		messageSettings.setStringValue("Completed");
		this.showMessage("Completed", true);
		return result;

	}

	private static final int ERROR_30011 = 30011;

	/**
	 * Every name is validated before any server call, so one bad name (30024) creates nothing.
	 */
	private int createProjects(StringList projectNames, String configuration, TransferSettings result,
			TransferSettings messages) {
		SessionList sessionList = new SessionList();
		int resultCode = 0;
		for (int i = 0; i < projectNames.size(); i++) {
			String projectName = (String) projectNames.get(i);
			LabelInfo versionInfo = new LabelInfo();
			versionInfo.name = projectName;
			if (!this.validateProjectName(versionInfo.name, messages)) {
				this.showMessage("Creating project " + versionInfo.name + "...", true);
				this.showMessage(messages.getStringValue(), false);
				resultCode = ERROR_30024;
				return resultCode;
			}
			sessionList.add(versionInfo);
		}
		resultCode = super.deleteFiles(sessionList, configuration, result, messages);
		if (resultCode != 0) {
			this.showMessage(messages.getStringValue(), false);
			return resultCode;
		}
		boolean isSlash=true;
		resultCode = this.updateCacheFile(messages);
		if (resultCode != 0) {
			this.showMessage(messages.getStringValue(), false);
			return resultCode;
		}
		for (int i = 0; i < sessionList.size(); i++) {
			this.showMessage("Creating project " + projectNames.get(i) + "...", true);
			LabelInfo projectInfo = (LabelInfo) sessionList.get(i);
			// Status 0 means created. Status 3 commits the cache and stops with 30006. Status 2
			// reports the message and goes on as a success.
			switch (projectInfo.count) {
			case 0:
				isSlash = true;
				this.showMessage("Completed", true);
				break;
            case 3:
                isSlash = false;
                this.showMessage(projectInfo.operation, false);
                break;
            case 2:
                isSlash = true;
                this.showMessage(projectInfo.operation, true);
			default:
				break;
			}
			if (!isSlash) {
				this.commitCache(messages);
				return 30006;
			}
			// "$/a/b" gives parent "$/a" and label "b". "$/a" gives parent "$", which the cache
			// knows as "$/".
			int lastSlash = projectInfo.name.lastIndexOf('/');
			String parentPath = projectInfo.name.substring(0, lastSlash);
			if (parentPath.compareToIgnoreCase("$") == 0)
				parentPath = "$/";
			String projectLabel = projectInfo.name.substring(lastSlash+1, projectInfo.name.length());
			if (cache.exists(parentPath)) {
				if (!cache.exists(projectInfo.name))
					cache.createDirectory(parentPath, projectLabel);
			} else {
				// Even on this early return, changes already made to the cache are committed.
				assert (false);
				this.commitCache(messages);
				return 30002;
			}
		}
		resultCode = this.commitCache(messages);
		if (resultCode != 0) {
			this.showMessage(messages.getStringValue(), false);
			return resultCode;
		}
		return resultCode;
	}

	/**
	 * A name must start with "$/" and contain no "//".
	 */
	private boolean validateProjectName(String name, TransferSettings messages) {
		assert (messages != null);
		name.trim();
		if (name.length() < 2 || !name.startsWith("$/")) {
			messages.setStringValue("Invalid project name: " + name);
			return false;
		}
		if (name.indexOf("//") != -1) {
			messages.setStringValue("Invalid project name: " + name);
			return false;
		}
		String path = name.substring(2);
		// The trailing slash makes the loop also check the last segment. For example, "$/a/b"
		// becomes "a/b/", which gives segments "a" and "b".
		path = path + "/";

		int startPosition = 0;
		while (path.indexOf("/", startPosition) != -1) {
			int lastSlash = path.indexOf("/", startPosition);
			String projectName = path.substring(startPosition, lastSlash);
			// isDot stays true only for a segment ending in '.' or an empty one. Such a segment
			// must be exactly "." or "..", so "$/" alone and "a." are rejected.
			boolean isDot = true;
			for (int i = 0; i < projectName.length(); i++) {
				if (projectName.endsWith(".")) {
					continue;
				}
				isDot = false;
				break;
			}
			if (isDot == false) {
				if (this.containsAnyChar(projectName, new char[] { '\\', '/', ':', ';', '*', '?', '\"', '<', '>', '|',
						'%', '$' })) {
					messages.setStringValue("Invalid character:$ %% \\ / : ; * ? \" < > |");
					return false;
				}
			} else {
				if ((projectName.compareToIgnoreCase(".") == 0) || (projectName.compareToIgnoreCase("..") == 0))
					;
				else {
					messages.setStringValue("Invalid project name: " + projectName);
					return false;
				}
			}
			startPosition = lastSlash + 1;
		}
		return true;
	}

	/**
	 * Recovers the labelled items and records recovered labels in recoverLabelNames. isFiles is
	 * indexed with the same i as the items, so it must line up with labelNames, where 0 marks a
	 * file.
	 */
	@SuppressWarnings("unchecked")
	public int recoverItems(StringList labelNames, ByteList isFiles, StringList recoverLabelNames, TransferSettings result,
			TransferSettings messages) {
		disconnect();
		int resultCode = 0;
		int i = 0;
		RecoverItemList recoverItems = new RecoverItemList();

		for (i = 0; i < labelNames.size(); i++) {
			VersionInfo item = new VersionInfo();
			item.label = (String) labelNames.get(i);
			recoverItems.add(item);
		}
		/* check the item status */
		resultCode = super.setFileLabels(recoverItems, result, messages);
		// A true result flag also stops the call, returning the zero code.
		if (resultCode != 0 || result.getBoolValue()) {
			this.showMessage("Recover items ...: " + messages.getStringValue(), false);
			return resultCode;
		}

		// With nothing left to recover, the cache is neither loaded nor committed.
		if (recoverItems.size() <= 0)
			return 0;

		/* update cache file */
		resultCode = this.updateCacheFile(messages);
		if (resultCode != 0 ) {
			this.showMessage(messages.getStringValue(), false);
			return resultCode;
		}

		for (i = 0; i < recoverItems.size(); i++) {
			VersionInfo item = (VersionInfo) recoverItems.get(i);
			this.showMessage("Recoving " + item.label + " item...: " + item.author, item.count == 0);
			// Only items with status 0 are added to the cache. Others are just reported.
			if (item.count == 0) {
				recoverLabelNames.add(item.label);
				String parentDirPath = this.getParentPath(item.label);
				String fileName = this.extractProjectName(item.label);
				if (((Byte) isFiles.get(i)).byteValue()==0) {
					if (!cache.hasFilePath(item.label)) {
						cache.createFile(parentDirPath, fileName);
					}
					FileInfo fileInfoEntry = new FileInfo();
					fileInfoEntry = cache.getFileEntry(parentDirPath, fileName);
					fileInfoEntry.created = item.date;
					cache.putFileEntry(parentDirPath, fileName, fileInfoEntry);
				} else {
					if (!cache.exists(item.label)) {
						cache.createDirectory(parentDirPath, fileName);
					}
				}
			}
		}

		resultCode = this.commitCache(messages);
		if (resultCode != 0) {
			this.showMessage(messages.getStringValue(), false);
			return resultCode;
		}

		return 0;
	}
}
