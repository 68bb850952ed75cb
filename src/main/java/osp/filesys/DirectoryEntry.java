package osp.filesys;

import java.util.Enumeration;
import java.util.Hashtable;

import osp.util.KernelObject;
import osp.util.Log;

/**
 * Implements directory entries and a simple directory structure.
 * Does not actually model anything in the way of directory descriptors, etc.
 * Mainly, a directory entry is a mapping between a pathname and an inode.
 */

public class DirectoryEntry extends KernelObject
{
    private String path;
    private osp.files.Inode inode;
    private int type;

    /**
     * entries stays null until resetEntries runs. Every lookup, register and remove depends on
     * that call.
     */
    static Hashtable entries;

    // =====================================
    // Constructors and Utility 
    // =====================================

    /**
     * Creates a directory entry.
     *
     * @param path
     *            path name of the directory entry
     * @param type
     *            type of the directory entry
     * @param inode
     *            inode to which the path name is mapped
     */
    public DirectoryEntry(String path, int type, osp.files.Inode inode)
    {
	// Entries of type 112 get a trailing separator; all other path
	// names have it stripped
	if (type == 112)
	    this.path = FileSys.withTrailingSlash(path);
	else
	    this.path = FileSys.stripSlash(path);
	    
	this.inode = inode;
	this.type = type;

	// The inode is checked after it is stored, so a null inode is kept and only reported.
	if (inode == null)
        	Log.error(this,"Null inode passed to DirectoryEntry constructor");
    }

    public final String getPath()
    {
	return path;
    }
    
    public final osp.files.Inode getInode()
    {
	return inode;
    }

    public final int getType()
    {
	return type;
    }

    static void resetEntries()
    {
	entries = new Hashtable();
    }

    @Override
    public String toString()
    {
	return "DirectoryEntry("+path+","+inode+","+statusToString(type)+")";
    }
    
    //========================================
    // Operations that work on the hash table
    //========================================

    /**
     * Gets an inode that corresponds to the given path name.  If the
     * path doesn't exist yet, returns null.
     *
     * @param path
     *            path name of the file whose Inode is to be resolved
     */
    public static osp.files.Inode inodeOf(String path)
    {
	// The result of findInode is cross-checked against this table, and the result is returned
	// either way.
	osp.files.Inode result =  osp.files.FileOps.findInode(path);
	
	if (findEntry(path) == null)
	{
	    if (result != null)
        	Log.error("osp.IFLModules.DirectoryEntry","File `" + path + "' doesn't exist (or should not exist), but " +
			"do_getINodeOf(" + path + ") returns non-null");
	}
	else
	    if (result == null)
		Log.error("osp.IFLModules.DirectoryEntry","File `" + path + 
		      "' exists (or should exist), but do_getINodeOf(" + path + ") returns null");
	
	return result;
    }

    /**
     * Returns an inode that corresponds to the given path name.
     *
     * @param path Path name of the file whose inode is to be resolved
     *             (it is assumed that the file exists)
     *
     */
    static osp.files.Inode requireInode(String path)
    {
	osp.files.Inode result =  osp.files.FileOps.findInode(path);
	
	if (result == null)
	    Log.error("osp.IFLModules.DirectoryEntry","File `" + path + 
		       "' exist, but do_getINodeOf() returns null");

	return result;
    }

    // These little utility functions are used to give the illusion of per-directory
    // hierarchies.
    static DirectoryEntry findEntry(String path)
    {
	// Type 112 entries are keyed with a trailing separator and others without one, so both forms
	// are tried, with the separator form first.
	DirectoryEntry entry = (DirectoryEntry) entries.get(FileSys.withTrailingSlash(path));
	if (entry != null)
	    return entry;
	else
	    return (DirectoryEntry) entries.get(FileSys.stripSlash(path));
    }
    
    static void register(DirectoryEntry de)
    {
        // The stored path is replaced by its normalized form, and that form becomes the table key.
        de.path = FileSys.normalizePath(de.path);
        entries.put(de.path,de);
    }
    
    /**
     * Removes the entry for the path, looked up first with and then
     * without a trailing separator.
     */
    static DirectoryEntry remove(String path)
    {
	// The lookup order matches findEntry: first with the separator, then without it.
	path = FileSys.withTrailingSlash(path);
	DirectoryEntry entry = (DirectoryEntry) entries.remove(path);
	
	if (entry != null)
	    return entry;
	else
	{
	    path = FileSys.stripSlash(path);
	    return (DirectoryEntry) entries.remove(path);
	}
    }

    static boolean contains(String key)
    {
        // This matches the exact key only; unlike findEntry, it tries no separator variants.
        return entries.containsKey(key);
    }

    static Enumeration allEntries() 
    {
	return entries.elements();
    }
    
    public static final void listDirectory(String d)
    {
	StringBuffer sb;
	
	// Directory paths end in a path separator
	d = FileSys.withTrailingSlash(d);
	
	sb = new StringBuffer("Contents of directory " + d + "\n");

	Enumeration e = allEntries();
	while (e.hasMoreElements())
	{
	    String p = FileSys.stripSlash(((DirectoryEntry)e.nextElement()).path);
	    // Need to strip the special path separator at the end so we can compare it with a
	    // normal directory+path name
	    if ((p.length() > d.length()) && p.startsWith(d) && (p.indexOf("/",d.length()) == -1))
	        // The startWith(..) is important because we only match those elements having THIS
		// directory as the prefix
		sb.append("\t    " + p + "\n");
	}
	sb.append("\t---------------- End --------------");
	Log.info("osp.IFLModules.DirectoryEntry",sb.toString());
    }
}
