package osp.filesys;

import java.util.Enumeration;
import java.util.Vector;

/**
 * FileSys class
 *
 * <b>A class used to test the correctness of a file system.</b>
 * <p>
 * Result codes: 100 means success and 101 failure. Directory entry
 * types: 111 is a regular file, 112 a directory.
 */
public class FileSys extends osp.util.KernelObject {

/*----------------------- input config options  -----------------------*/

	// The following are percentages assigned to different system call events
	public static int fileSysEventPercentage = 0;
	public static int filesEventPercentage = 0;
	public static int dirsEventPercentage = 0;
	public static int createFilePercentage = 0;
	public static int openFilePercentage = 0;
	public static int closeFilePercentage = 0;
	public static int deleteFilePercentage = 0;
	public static int readFilePercentage = 0;
	public static int writeFilePercentage = 0;
	public static int linkFilePercentage = 0;
	public static int createDirPercentage = 0;
	public static int deleteDirPercentage = 0;
	public static int listDirPercentage = 0;

	// Size assumed for a directory when checking for free space
	static int defaultSize = 1;

/*----------------------- global variables  -----------------------*/

	public static int dirCalls;
	public static int createdDirs;
	public static int createdRegularFiles;
	public static int linkCalls;
	public static int deletedDirs;
	public static int deletedFiles;

	static boolean allowAnyName;


	// Words used to build random path names
	private static final String wordList[] = { "Koool", "Oh,my", "Finger", "Goodies",
											   "High", "Low", "go", "forit" };

	private static Vector createdPaths;
	private static final int maxDepth = 10;

	// used in randomPath
	private static final double slashProbability = 0.7;

	/** Initialize FileSys */
	public static void init() {
		dirCalls = 0;
		createdDirs = 0;
		createdRegularFiles = 0;
		linkCalls = 0;
		deletedDirs = 0;
		deletedFiles = 0;
		createdPaths = new Vector(8);

		Scheduler.reset();
		IflThread.reset();
		RegularFile.resetFiles();
		DirectoryEntry.resetEntries();

		osp.files.FileMonitor.reset();
		allowAnyName = false; // restrict that 'anarchy'
		osp.files.FileOps.init();
	}

	/** Check whether s names an existing file or directory
     */
	static boolean exists(String s) {
		String name = withTrailingSlash(s);
		if (name.equals("/")) return true;
		if (osp.files.MountTable.isMountPoint(name)) { // there's a mount point such as '/proc/'
			return true;
		}

		// Directories are registered with a trailing slash and files without one, so both
		// spellings are tried. Root and mount points always exist.
		return DirectoryEntry.contains(name) ||
			DirectoryEntry.contains(stripSlash(s));
	}

    /** Check whether s names an existing directory */
	static boolean isDirectory(String s) {

		String name = withTrailingSlash(s);
		if (name.equals("/")) return true;
		if (osp.files.MountTable.isMountPoint(name)) { // there's a mount point such as '/proc/'
			return true;
		}

		// Only the trailing-slash spelling is looked up, so a file entry never counts as a
		// directory.
		return DirectoryEntry.contains(name);
	}

	public static void loadPercentages()
		throws osp.util.ConfigException
	{
		fileSysEventPercentage = osp.util.Config.parameters.getInt("General", "FileSysEventPercentage");

		String section = "FileSys";
		filesEventPercentage = osp.util.Config.parameters.getInt(section, "FilesEventPercentage");
		dirsEventPercentage = osp.util.Config.parameters.getInt(section, "DirsEventPercentage");

		createFilePercentage = osp.util.Config.parameters.getInt(section, "CreateFilePercentage");
		openFilePercentage = osp.util.Config.parameters.getInt(section, "OpenFilePercentage");
		closeFilePercentage = osp.util.Config.parameters.getInt(section, "CloseFilePercentage");
		deleteFilePercentage = osp.util.Config.parameters.getInt(section, "DeleteFilePercentage");
		readFilePercentage = osp.util.Config.parameters.getInt(section, "ReadFilePercentage");
		writeFilePercentage = osp.util.Config.parameters.getInt(section, "WriteFilePercentage");
		linkFilePercentage = osp.util.Config.parameters.getInt(section, "LinkFilePercentage");

		createDirPercentage = osp.util.Config.parameters.getInt(section, "CreateDirPercentage");
		listDirPercentage = osp.util.Config.parameters.getInt(section, "ListDirPercentage");
		deleteDirPercentage = osp.util.Config.parameters.getInt(section, "DeleteDirPercentage");

		// Fields are assigned before validation, so a rejected configuration leaves its values in
		// the static fields.
		validatePercentages();
	}

	public static void validatePercentages()
		throws osp.util.RangeException, osp.util.SumException
	{
		if (fileSysEventPercentage < 0 || fileSysEventPercentage > 100) {
			throw new osp.util.RangeException(
				"General", "FileSysEventPercentage", 0, 100);
		}

		if (filesEventPercentage < 0 || filesEventPercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "FilesEventPercentage", 0, 100);
		}
		if (dirsEventPercentage < 0 || dirsEventPercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "DirsEventPercentage", 0, 100);
		}
		if (createFilePercentage < 0 ||
			createFilePercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "CreateFilePercentage", 0, 100);
		}
		if (openFilePercentage < 0 ||
			openFilePercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "OpenFilePercentage", 0, 100);
		}
		if (closeFilePercentage < 0 ||
			closeFilePercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "CloseFilePercentage", 0, 100);

		}
		if (deleteFilePercentage < 0 ||
			deleteFilePercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "DeleteFilePercentage", 0, 100);

		}
		if (readFilePercentage < 0 ||
			readFilePercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "ReadFilePercentage", 0, 100);

		}
		if (writeFilePercentage < 0 ||
			writeFilePercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "WriteFilePercentage", 0, 100);

		}
		if (linkFilePercentage < 0 ||
			linkFilePercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "LinkFilePercentage", 0, 100);

		}

		if (createDirPercentage < 0 ||
			createDirPercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "CreateDirPercentage", 0, 100);
		}

		if (listDirPercentage < 0 ||
			listDirPercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "ListDirPercentage", 0, 100);
		}

		if (deleteDirPercentage < 0 ||
			deleteDirPercentage > 100) {
			throw new osp.util.RangeException(
				"FileSys", "DeleteDirPercentage", 0, 100);
		}

		// Each of the three groups must sum to exactly 100; FileSysEventPercentage is only
		// range-checked.
		if (filesEventPercentage + dirsEventPercentage != 100) {
			String keys[] = new String[2];
			keys[0] = "FilesEventPercentage";
			keys[1] = "DirsEventPercentage";
			throw new osp.util.SumException("FileSys", keys, 100.0);
		}
		if (createFilePercentage + openFilePercentage + closeFilePercentage +
			deleteFilePercentage + readFilePercentage + writeFilePercentage +
			linkFilePercentage != 100) {
			String keys[] = new String[7];
			keys[0] = "CreateFilePercentage";
			keys[1] = "OpenFilePercentage";
			keys[2] = "CloseFilePercentage";
			keys[3] = "DeleteFilePercentage";
			keys[4] = "ReadFilePercentage";
			keys[5] = "WriteFilePercentage";
			keys[6] = "LinkFilePercentage";
			throw new osp.util.SumException("FileSys", keys, 100.0);
		}
		if (createDirPercentage + deleteDirPercentage + listDirPercentage != 100){
			String keys[] = new String[3];
			keys[0] = "CreateDirPercentage";
			keys[1] = "DeleteDirPercentage";
			keys[2] = "ListDirPercentage";
			throw new osp.util.SumException("FileSys", keys, 100.0);
		}
	}

/** starts EventGenerator */
	public static void startEventGenerator() {
		// With no file-system events, no generator is scheduled.
		if (fileSysEventPercentage == 0) return;
		// The interval grows as the percentage falls: at 100% an event fires every quantum, at 25%
		// every four quanta.
		osp.events.EventGenerator eg = new osp.events.EventGenerator(
			osp.util.Config.eventInterval*100 / fileSysEventPercentage);
		osp.events.EventDistributor ed = new osp.events.EventDistributor();
		osp.events.EventDistributor fed = new osp.events.EventDistributor();
		osp.events.EventDistributor ded = new osp.events.EventDistributor();

		// add callbacks to File-system calls
		CreateFileEvent ce = new CreateFileEvent();
		fed.add(createFilePercentage, ce, "Create File Event Callback");
		OpenFileEvent oe = new OpenFileEvent();
		fed.add(openFilePercentage, oe, "Open File Event Callback");
		CloseFileEvent cle = new CloseFileEvent();
		fed.add(closeFilePercentage, cle, "Close File Event Callback");
		DeleteFileEvent de = new DeleteFileEvent();
		fed.add(deleteFilePercentage, de, "Delete File Event Callback");
		ReadFileEvent re = new ReadFileEvent();
		fed.add(readFilePercentage, re, "Read File Event Callback");
		WriteFileEvent we = new WriteFileEvent();
		fed.add(writeFilePercentage, we, "Write File Event Callback");
		LinkFileEvent le = new LinkFileEvent();
		fed.add(linkFilePercentage, le, "Link File Event Callback");

		CreateDirEvent cde = new CreateDirEvent();
		ded.add(createDirPercentage, cde, "Create Directory Event Callback");
		DeleteDirEvent dde = new DeleteDirEvent();
		ded.add(deleteDirPercentage, dde, "Delete Directory Event Callback");
		ListDirEvent lde = new ListDirEvent();
		ded.add(listDirPercentage, lde, "List Direcectory Event Callback");

		// Selection is two-level, so a handler's overall share is the product of the two weights.
		// FilesEventPercentage 60 and CreateFilePercentage 20 give a create on 12% of file-system
		// events.
		ed.add(filesEventPercentage, fed, "File-related Event Distributor");
		ed.add(dirsEventPercentage, ded, "Directory-related Event Distributor");

		// add Event Distributor to Event Generator
		eg.add(ed, "File System Event Distributor");

		// schedule Event Generator
		osp.util.Config.clock.addEvent(eg, "File System Event Generator");
	}

/** Compares the student's result with the expected result, displays
 * result analysis.
 * @param filename filename (either regular file or directory)
 * @param size size of the file
 * @return the student's result code
 */

	public static final int create2(String filename, int size)
	{
		osp.util.Log.info("osp.IFLModules.FileSys",
				  "Creating file: create(" + filename + "," +
				  size + ")");

		String fn = normalizePath(filename + "/");
		// Unless allowAnyName is set, only names under /vm/ reach the student's code; the appended
		// slash lets "vm" and "/vm" pass too. Rejected names return 101 without being checked or
		// counted.
		if (!allowAnyName && !fn.startsWith("/vm/")) {
			osp.util.Log.warn("osp.IFLModules.FileSys",
					   "In FileSys.create(" + filename + "," +
					   size + "): " + "Illegal name of a " +
					   "swap file.\n\t  " + "Forgot to supply " +
					   "the directory?");
			return 101;
		}
		int expectedCode = checkCreate(filename, size);
		int actualCode = osp.files.FileOps.doCreate(filename, size);

		// A call that was expected to succeed but failed returns here, before registerCreate,
		// logResult and the counters. So registerCreate runs only when both codes are 100.
		if (expectedCode == 100 &&
			actualCode != expectedCode)
		{
			osp.util.Log.warn("osp.IFLModules.FileSys",
					   "do_create(`" + filename + "') should have succeeded, but didn't");
			return 101;
		}

		if (expectedCode == 100) {
			registerCreate(actualCode, filename, size);
		}
		logResult("create(`" + filename + "') ", expectedCode, actualCode);

		if (actualCode == 100) {
			// Counted by the name as passed: a name that begins and ends with "/" counts as a
			// directory, any other as a regular file.
			if (isAbsoluteDir(filename)) {
				createdDirs++;
			} else {
				createdRegularFiles++;
			}
			if (!osp.files.MountTable.isMountPoint(filename)) {
				osp.files.FileMonitor.fileCreated(filename);
			}
		}

		if (actualCode != expectedCode) {
			osp.util.Log.warn("osp.IflFileSys.FileSys",
					   "do_create(" + filename + ") returns " +
					   statusToString(actualCode) +
					   " when " + statusToString(expectedCode) +
					   " is expected");
		}
		return actualCode;
	}

/** Compares the student's output with the expected output,
 * displays result analysis.
 * @param targetName pathname of the target
 * @param linkName pathname of the linkName
 */
	public static final void link2(String targetName, String linkName)
	{
		osp.util.Log.info("osp.IFLModules.FileSys", "System call link(`" +
				  targetName + "' <- `" + linkName + "')");

		int expectedCode = checkLink(targetName, linkName);
		int actualCode = osp.files.FileOps.doLink(targetName, linkName);
		if (actualCode == 100) linkCalls++;
		if (expectedCode == 100) {
			registerLink(actualCode, targetName, linkName);}

		logResult("link(`" + targetName + "' <- `" + linkName + "') ", expectedCode, actualCode);
	}

/** Compares the student's result with the expected result, displays result analysis.
* @param pathname pathname of the file
*/
	public static final void delete2(String pathname)
	{
		String fn = normalizePath(pathname);
		try {
			// A swap file of a task that still exists and whose getStatus() is not 1 is left alone:
			// neither the check nor the student's delete runs. A name like "/vm/abc" or "/vm/3/"
			// fails parsing and takes the normal delete path.
			if (fn.startsWith("/vm/")) {
				int taskid;
				String s = fn.substring("/vm/".length());
				taskid = Integer.parseInt(s);
				Task t = Task.findTaskById(taskid);
				if (t != null && t.getStatus() != 1) {
					osp.util.Log.debug("osp.IFLModules.FileSys",
								"Trying to delete swap file of a live Task(" +
								taskid + ")");
					/* returns without adverse consequences
					 * (the student's delete is not called)
					 */
					return;
				}
			}
		} catch (NumberFormatException ex) {
			// fall through
		} catch (StringIndexOutOfBoundsException ex) {
			// fall through
		}

		osp.util.Log.info("osp.IFLModules.FileSys",
				  "System call delete(`" +
				  pathname + "')");

		int expectedCode = checkDelete(pathname);
		int actualCode = osp.files.FileOps.doDelete(pathname);
		if (actualCode == 100) {
			// Classified before closeFile removes the expected entry. After removal isDirectory no
			// longer finds a directory's entry, and the directory would be counted as a file.
			if (isDirectory(pathname)) {
				deletedDirs++;
			} else {
				deletedFiles++;
			}
		}
		if (expectedCode == 100) {
			closeFile(actualCode, pathname);
		}
		logResult("delete(`" + pathname + "') ", expectedCode, actualCode);
	}


/** Compares the student's result with the expected result and the
 * student's directory contents with the expected contents.
 * @param dirname pathname of the directory
 */

	public static final Vector listDir(String dirname)
	{
		osp.util.Log.info("osp.IFLModules.FileSys",
				  "System call dir(`" + dirname + "')");
		int expectedCode = checkDirExists(dirname);
		Vector ret = osp.files.FileOps.doDir(dirname);
		// Success of dir() is judged by a non-null result. The contents are compared only when the
		// directory is expected to exist.
		if (ret != null) {dirCalls++;}
		if (expectedCode == 100) {
			checkDirectory(ret, dirname);
		}
		logResult("dir(`" + dirname + "') ", expectedCode,
				  ret == null ? 101 : 100);
		return ret;
	}

/** @return current number of files in FileSys */
	public static final int countFiles() {
		int total = 0;
		for (int i = 0; i < createdPaths.size(); i++) {
			if (!isDirectory((String) createdPaths.elementAt(i))) {
				total++;
			}
		}
		return total;
	}

/** @return current number of directories in FileSys */
	public static final int countDirectories() {
		int total = 0;
		for (int i = 0; i < createdPaths.size(); i++) {
			if (isDirectory((String) createdPaths.elementAt(i))) {
				total++;
			}
		}
		// Adds one for each device in MountTable on top of the recorded directories.
		total += osp.files.MountTable.count();
		return total;
	}

/** With the given probability returns the path of a file that was
* previously created, otherwise returns some random path name.
*/
	static String randomPath(double probability) {

		// Taken when nextDouble() <= probability and at least one path has been recorded, so a
		// probability of 0.3 reuses a known path about 30% of the time.
		if (!(osp.util.Config.random.nextDouble() > probability) &&
			createdPaths.size() != 0) {
			// return random previously created path
			int index = osp.util.Config.random.nextInt(createdPaths.size() - 1, 0);
			return (String) createdPaths.elementAt(index);
		}

		if (wordList.length <= 0) return null;

		// use an exponential distribution to choose the path depth
		int len = Math.min(maxDepth, Math.max(0, (int)Math.round
											  (-Math.log(1.5*(1.0 - osp.util.Config.random.nextDouble())))));
 		// len is round(-ln(1.5(1-u))) clamped to 0..10: u = 0.5 gives 0, u = 0.9 gives 2, u = 0.99
 		// gives 4. Any u below about 0.6 gives 0, so most invented paths are a mount path plus a
 		// single word.
 		StringBuffer sb = new StringBuffer("");

		// add mount point /portion
		sb.append(osp.files.MountTable.getMountPath(1 + osp.util.Config.random.nextInt(osp.files.MountTable.count()-2, 0)));

		for (int i = 0; i < len; i++) {
			sb.append(wordList[osp.util.Config.random.nextInt(wordList.length-1, 0)]);
			// A slash follows a word only 30% of the time, so words often run together, as in
			// "HighLow/go". The final word never gets a slash, so the result always reads as a
			// file name.
			if (osp.util.Config.random.nextDouble() > slashProbability) {
				sb.append("/");
			}
		}
		// file name
		sb.append(wordList[osp.util.Config.random.nextInt(wordList.length-1, 0)]);
		return sb.toString();
	}

/*------------------- Auxiliary functions ---------------------*/

/**  Update my file table, update my records
* @param r result code
* @param path path name of the file
* @param size size of the file
*/
	private static void registerCreate(int r, String path, long size)
	{
		String fn = normalizePath(path);
		osp.files.MountTable.getDevice(fn);

		int type = 111;
		if (isAbsoluteDir(fn)) {
			size = defaultSize;
			type = 112;
		}

		osp.files.Inode inode = DirectoryEntry.requireInode(fn);
		DirectoryEntry.register(new DirectoryEntry(fn, type, inode));
		createdPaths.addElement(fn);
		// The new entry shares the inode returned by requireInode, which is cast to RegularFile below.
		// Each registered path raises linkCount by one.
		inode.linkCount++;

		if (!isDirectory(parentPath(path))) {
			osp.util.Log.warn("osp.IFLModules.FileSys",
					   "After creating file " + fn + ": Parent directory " +
					   parentPath(path) + " doesn't exist." +
					   "\n\t  Likely reason: Forgot to call " +
					   "IflFileSys.create() to create this directory."
					   );
		}
		((RegularFile) inode).addPath(fn);
	}

/**
* @return expected return code
*/

	private static int checkCreate(String path, long size)
	{
		String fn = normalizePath(path);
		int result = 100;

		if (osp.files.MountTable.isMountPoint(fn)) {
			result = 101;
			osp.util.Log.info("osp.IFLModules.FileSys",
					  "In do_create(`" + fn + "'): Path " +
					  "name is a mount point -- the call " +
					  "must fail");
		} else {

			int dev = osp.files.MountTable.getDevice(fn);
			int type = 111;

			if (isAbsoluteDir(fn)) {
				size = defaultSize;
				type = 112;
			}

			// not enough space for the file + directories along the
			// path
			int pathLength = 0;
			String parent = parentPath(fn);
			// Walks up until an ancestor exists, counting the missing directories; each one is
			// charged one block. For /d/x/y/f with only /d/ present, /d/x/y/ and /d/x/ are
			// missing, so pathLength is 2. The walk stops at the root because parentPath("/") is
			// empty and exists() maps that to "/".
			while (!exists(parent)) {
				parent = parentPath(parent);
				pathLength++;
			}

			// An ancestor that exists but is a file makes the call fail. The checks below may
			// still log their own reason, and none of them resets result to 100.
			if (!isDirectory(parent)) {
				result = 101;
				osp.util.Log.info("osp.IFLModules.FileSys",
						  "In do_create(`" + fn + "'): " +
						  "Intermediate path " + stripSlash(parent) +
						  " exists," + "\n\t  " + "but is not a " +
						  "directory -- the call must fail");
			}

			// Blocks needed are ceil(size / blockSize), taken in float so a partial block rounds
			// up; with a block size of 512, size 1000 needs 2 blocks. The missing ancestors
			// counted above come off the free space first.
			if (RegularFile.freeSpace(dev) - pathLength <
				(int) Math.ceil((float) size / osp.files.MountTable.blockSize)) {

				result = 101;
				osp.util.Log.info("osp.IFLModules.FileSys",
						  "Before do_create(`" + fn + "'): No " +
						  "free space left on device " + dev +
						  " -- the call must fail");
			} else if ((type == 111 && !isFileName(fn)) ||
					   (type == 112 && !isAbsoluteDir(fn))) {
				result = 101;
				osp.util.Log.info("osp.IFLModules.FileSys",
						  "Path name `" + fn +
						  "' is invalid -- the call must fail");
			}else if (exists(fn) || fn.equals("/") ||
					  osp.files.MountTable.isMountPoint(fn)) {
				result = 101;
				osp.util.Log.info("osp.IFLModules.FileSys",
						  "File/directory `" + path + "' already exists -- the call must fail");
			}
		}
		return result;
	}
/**
* @return expected return code
*/
	private static int checkLink(String targetpath, String linkpath)
	{
		String target = normalizePath(targetpath);
		String link = normalizePath(linkpath);

		int result = 100;
		// The checks run in this order and the first failure decides. isDirectory(target) comes
		// before the existence test, so a root or mount-point target fails as a directory.
		if (osp.files.MountTable.isMountPoint(link) || link.equals("/") || exists(link)) {
			osp.util.Log.info("osp.IFLModules.FileSys", "File `" +
					  link + "' already exists -- link() " +
					  "must fail");
			result = 101;
		} else if (!isDirectory(parentPath(link))) {
			osp.util.Log.info("osp.IFLModules.FileSys", "The parent directory " +
					  "of link '" + link + "' doesn't " +
					  "exists -- link() must fail");
			result = 101;
		} else if (isDirectory(target)) {
			osp.util.Log.info("osp.IFLModules.FileSys", "Since '" +
					  target + "' is a directory, " +
					  "link() must fail");
			result = 101;
		} else if (DirectoryEntry.findEntry(target) == null &&
				   !osp.files.MountTable.isMountPoint(target) && !target.equals("/")) {
			osp.util.Log.info("osp.IFLModules.FileSys", "File `" + target +
					  "' does not exist -- link() must fail");
			result = 101;
		} else if (osp.files.MountTable.getDevice(target) != osp.files.MountTable.getDevice(link)) {
			osp.util.Log.info("osp.IFLModules.FileSys",
					  "Only same-device hard links are allowed -- link() must fail");
			result = 101;
		} else {
			if (isDirectory(target)) {
				osp.util.Log.info("osp.IFLModules.FileSys", "link(`" + target + "' <- `" + link +
						  "'): Directory hard links are not allowed -- link() must fail");
				result = 101;
			} else if (!isFileName(link)) {
				osp.util.Log.info("osp.IFLModules.FileSys", "`" +
						  link +"' is an invalid file name -- link() must fail");
				result = 101;
			}
		}
		return result;
	}

/*
* @param r result code
* @param targetpath path name of the target
* @param linkpath path name of the link
*/

	private static void registerLink(int r, String targetpath, String linkpath)
	{
		String target = normalizePath(targetpath);
		String link = normalizePath(linkpath);

		// Only warns; the link is still recorded below.
		if (!exists(parentPath(link)) && !parentPath(link).equals("/") &&
			!osp.files.MountTable.isMountPoint(parentPath(link)))
			osp.util.Log.warn("osp.IFLModules.FileSys", "link(`" +
					   target + "',`" + link + "') succeeded, but the parent Directory " +
					   parentPath(link) + " does not exist");

		DirectoryEntry targetEntry = DirectoryEntry.findEntry(target);
		// Without an expected entry for the target there is nothing to link to in the model.
		if (targetEntry == null) {return;}
		osp.files.Inode inode = targetEntry.getInode();
		DirectoryEntry entry = new DirectoryEntry(link,
												  111, inode);
		// The entry is recorded whenever link was expected to succeed. r and the target's size
		// only decide whether the link path joins createdPaths, the pool that randomPath reuses.
		if (r == 100 && inode.getSize() != 0) {
			createdPaths.addElement(link);
		}

		DirectoryEntry.register(entry);
		inode.linkCount++;
		((RegularFile) inode).addPath(link);
	}

/**
* @param r result code
* @param filepath path name of the file
*/
	private static void closeFile(int r, String filepath)
	{
		String fn = normalizePath(filepath);
		DirectoryEntry targetEntry = DirectoryEntry.findEntry(fn);
		if (targetEntry != null) {
			osp.files.Inode inode = targetEntry.getInode();

 			// linkCount is never driven below zero, and the entry is removed whatever the count.
 			if (inode.linkCount > 0) inode.linkCount--;
			DirectoryEntry.remove(fn);
			createdPaths.removeElement(targetEntry.getPath());

			if (inode.openCount == 0) {
				osp.util.Log.debug("osp.IFLModules.FileSys",
							"Closing file should clean up " + inode);
			}
		}
	}

/**
* @return expected return code
*/
	private static int checkDelete(String filepath) {
		String fn = normalizePath(filepath);
		int result = 100;
		DirectoryEntry entry = DirectoryEntry.findEntry(fn);

		if (entry == null) {
			osp.util.Log.debug("osp.IFLModules.FileSys",
						"File/directory `" + fn +
						"' does not exist -- the call must fail");
			result = 101;
		} else if (osp.files.MountTable.isMountPoint(fn)) {
			result = 101;
			osp.util.Log.debug("osp.IFLModules.FileSys", "`" + fn +
						"' is a mount point -- do_delete() " +
						"should return FAILURE");
		} else if (isDirectory(fn) && !isEmptyDir(fn)) {
			osp.util.Log.info("osp.FileSys.FileSys", "Should not delete" +
					" non-empty directory: `" + fn + "'");
			result = 101;
		} else if (entry.getInode().linkCount == 0 &&
				   entry.getInode().openCount > 0) {
				// This branch only logs; the expected result stays 100.
				osp.util.Log.debug("osp.IFLModules.FileSys", entry.getInode() +
							" still has hardlinks or is open -- not deleted");
		}
		return result;
	}

	private static void checkDirectory(Vector list, String dirname)
	{
		String name = withTrailingSlash(dirname);

		if (list == null) {
			osp.util.Log.warn("osp.IFLModules.FileSys",
					   "Directory " + dirname + " exists, " +
					   "but do_dir(" + dirname + ") " +
					   "returns null");
			return;
		}

		Vector studentsList = new Vector();
		for (int i = 0; i < list.size(); i++){
			studentsList.addElement(
				stripSlash((String) list.elementAt(i)));
		}

		// name ends in "/" while child has its slash stripped. For "/d/" the entry "/d/x/" matches
		// as "/d/x", but "/d/x/y" does not. Both lists are compared without trailing slashes.
		Enumeration e = DirectoryEntry.allEntries();
		while (e.hasMoreElements()) {
			String child = stripSlash(
				((DirectoryEntry) e.nextElement()).getPath());

			// only direct children of the directory are compared
			if (child.length() <= name.length() ||
				!child.startsWith(name) ||
				child.indexOf("/", name.length()) != -1){
				continue;
			}

			if (studentsList.indexOf(child) == -1) {
				osp.util.Log.warn("osp.IFLModules.FileSys", "Entry `" +
					child + "' is missing from student's directory `" +
						   name + "'");
			} else {
				studentsList.removeElement(child);
			}
		}

		// Whatever is left was not expected. removeElement drops one occurrence at a time, so a
		// duplicate in the student's list is reported here.
		if (studentsList.size() != 0) {
			osp.util.Log.warn("osp.IFLModules.FileSys",
					   "The entries " + studentsList.toString() +
					   " should not be in directory `" + name + "'");
		}

	}

/**
* @return expected return code
*/
	private static int checkDirExists(String pathname)
	{
		String fn = normalizePath(pathname);
		int result = 100;
		if (!isDirectory(fn) &&	!osp.files.MountTable.isMountPoint(fn) && !fn.equals("/")) {
			result = 101;
			osp.util.Log.info("osp.IFLModules.FileSys",
					  "Directory `" + pathname + "' does not exist -- the call must fail");
		}
		return result;
	}
/**
* @param msg method name
* @param correctCode expected return code
* @param studentCode student's return code
*/
	static void logResult(String msg, int correctCode, int studentCode)
	{
		StringBuffer message = new StringBuffer("System call ");
		message.append(msg);

		// Any code other than 101 is reported as success; correctness is exact equality of the two
		// codes.
		if (studentCode == 101) {
			message.append(" failed, ");
		} else {
			message.append(" succeeded, ");
		}
		if (studentCode == correctCode) {
			message.append("as expected");
			osp.util.Log.info("osp.IFLModules.FileSys", message.toString());
		} else {
			message.append("which is WRONG!");
			osp.util.Log.warn("osp.IFLModules.FileSys", message.toString());
		}
	}

/*--------------------- Auxiliary functions follow ------------------------*/

/** Returns the name of the parent directory */
	public static String parentPath(String path)
	{
		int slash;
		String fn = normalizePath(path);

		if (fn.endsWith("/")) {
			// A trailing slash marks a directory, so the search starts before it: "/a/b/" and
			// "/a/b" both give "/a/". For "/" there is no earlier slash, and the result is the
			// empty string.
			slash = fn.lastIndexOf("/", fn.length() - 2);
		} else {
			slash = fn.lastIndexOf("/");
		}

		return fn.substring(0, slash+1);
	}

/** only fully specified path, such as '/vm/2/' or '/xcpy/test/src/dir/'
* is accepted
*/
	private static boolean isAbsoluteDir(String path)
	{
		// The root "/" itself qualifies.
		return path.startsWith("/") && path.endsWith("/");
	}

	private static boolean isFileName(String name)
	{
		// Any name without a trailing slash passes, whether relative or not.
		return !name.endsWith("/");
	}

/**
* Prepends '/' and collapses repeated slashes, for example
* "a//b///" becomes "/a/b/". <br>
* This method doesn't check if the path really exists.
* @param name pathname
* @return the normalized name
*/
	public static String normalizePath(String name)
	{
		String fn = "/" + name;
		String doubleSlash = "//";
		int pos;
		// Prepending "/" is harmless for absolute names: "/x" becomes "//x" and the loop collapses
		// it back. Each pass removes one slash of the first "//" pair, so "///" takes two passes.
		// An empty name yields "/".
		while ((pos = fn.indexOf(doubleSlash)) != -1) {
			fn = fn.substring(0, pos) +
						 fn.substring(pos + doubleSlash.length() - 1, fn.length());
		}
		return fn;
	}

	public static String withTrailingSlash(String name)
	{
		// name + "/" may double the slash; normalizePath collapses it, so "a/" gives "/a/".
		return normalizePath(name + "/");
	}

	public static String stripSlash(String name)
	{
		// Normalizes first, so "a" and "/a/" both give "/a"; "/" gives the empty string.
		name = withTrailingSlash(name);
		return name.substring(0, name.length() - 1);
	}

/** @return true if the directory is empty, false otherwise */
	private static boolean isEmptyDir(String dirName)
	{
		String path = withTrailingSlash(dirName);

		Enumeration e = DirectoryEntry.allEntries();
		while (e.hasMoreElements()) {
			DirectoryEntry entry = (DirectoryEntry) e.nextElement();

			// Any descendant, not only a direct child, makes the directory non-empty, and the
			// directory's own entry is skipped. The first hit is reported to FileMonitor.
			if (entry.getPath().startsWith(path) &&
				!entry.getPath().equals(path)) {
				osp.files.FileMonitor.directoryNotEmpty(path);
				return false;
			}
		}
		osp.util.Log.info("osp.IFLModules.FileSys",
				  "Directory " + path + " is empty");
		return true;
	}

}
