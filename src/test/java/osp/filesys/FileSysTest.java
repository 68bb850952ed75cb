/*
 * Exercises file system calls in a fixed order against one simulation, each test relying on the
 * files, links and free space left by the ones before. allowAnyName lets the tests choose their
 * own paths under /d1/ and /d2/. Results are checked through return codes, where 100 is expected
 * on success and 101 on refusal, through log text and through the file and directory counts. Every
 * test must leave the error and warning counts at zero.
 */
package osp.filesys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import osp.files.OpenFile;
import osp.util.Log;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FileSysTest
{
	static osp.tasks.Task task;

	@BeforeAll
	static void setUp() throws Exception
	{
		Sim.start();
		task = Task.findTaskById(1);
		Sim.dispatchTo(task);
		FileSys.allowAnyName = true;
	}

	@AfterEach
	void noErrorAndNothingWrong()
	{
		assertEquals(0, Log.errorCount);
		assertEquals(0, Log.warningCount);
	}

	/**
	 * Bytes in count whole blocks; for example, blocks(30) is 30 times MountTable.blockSize.
	 */
	static int blocks(int count)
	{
		return count * osp.files.MountTable.blockSize;
	}

	@Test
	@Order(1)
	void createMakesTheMissingDirectoriesFirst()
	{
		// Creating f also creates /d1/a/ and /d1/a/b/, and device 1's free space falls from 32 to
		// 28.
		assertEquals(100, FileSys.create2("/d1/a/b/f", 100));
		assertTrue(FileSys.isDirectory("/d1/a/") && FileSys.isDirectory("/d1/a/b/") && FileSys.exists("/d1/a/b/f"));
		assertEquals(32 - 4, RegularFile.freeSpace(1));
		// the swap file /vm/1 and f; /d1/a/, /d1/a/b/ and the three mount points
		assertEquals(2, FileSys.countFiles());
		assertEquals(5, FileSys.countDirectories());
	}

	@Test
	@Order(2)
	void createIsRefusedOnAMountPointAnExistingNameOrAFileAmongTheAncestors()
	{
		// Refused in turn: a mount point, an existing file, an existing directory named without
		// its slash, and a path that runs through the file f.
		assertEquals(101, FileSys.create2("/d1/", 1));
		assertEquals(101, FileSys.create2("/d1/a/b/f", 1));
		assertEquals(101, FileSys.create2("/d1/a/b", 1));
		assertEquals(101, FileSys.create2("/d1/a/b/f/g", 1));
		assertTrue(Sim.log().contains("but is not a directory -- the call must fail"));
	}

	@Test
	@Order(3)
	void freeSpaceCountsTheMissingDirectories()
	{
		// The two missing directories count against the space: 31 blocks plus /d2/x/ and /d2/x/y/
		// do not fit, while 30 fill the device to exactly 0.
		assertEquals(101, FileSys.create2("/d2/x/y/z", blocks(31)));
		assertTrue(Sim.log().contains("No free space left on device 2"));
		assertEquals(100, FileSys.create2("/d2/x/y/z", blocks(30)));
		assertEquals(0, RegularFile.freeSpace(2));
	}

	@Test
	@Order(4)
	void linksNameFilesOfTheSameDeviceOnly()
	{
		// The first link succeeds and raises f's link count to 2; the others are refused for
		// crossing devices, naming a directory and reusing /d1/l.
		FileSys.link2("/d1/a/b/f", "/d1/l");
		FileSys.link2("/d2/x/y/z", "/d1/l2");
		FileSys.link2("/d1/a/b/", "/d1/l3");
		FileSys.link2("/d1/a/b/f", "/d1/l");
		String log = Sim.log();
		assertTrue(log.contains("link(`/d1/a/b/f' <- `/d1/l')  succeeded, as expected"));
		assertTrue(log.contains("Only same-device hard links are allowed"));
		assertTrue(log.contains("is a directory, link() must fail"));
		assertTrue(log.contains("File `/d1/l' already exists"));
		assertEquals(2, DirectoryEntry.findEntry("/d1/l").getInode().linkCount);
	}

	@Test
	@Order(5)
	void deleteRefusesANonEmptyDirectoryAndTheListingFollowsDeletes()
	{
		// Refused because /d1/a/ still holds b/; the later deletes leave /d2/x/ empty, make y/'s
		// listing null and bring device 2 back to 31 free.
		FileSys.delete2("/d1/a/");
		assertTrue(Sim.log().contains("Should not delete non-empty directory"));
		FileSys.delete2("/d1/l");
		FileSys.delete2("/d2/x/y/z");
		FileSys.delete2("/d2/x/y/");
		Vector listing = FileSys.listDir("/d1/");
		assertEquals(1, listing.size());
		assertEquals(0, FileSys.listDir("/d2/x/").size());
		assertNull(FileSys.listDir("/d2/x/y/"));
		assertEquals(31, RegularFile.freeSpace(2));
		// the swap file /vm/1 and /d1/a/b/f
		assertEquals(2, FileSys.countFiles());
	}

	@Test
	@Order(6)
	void openFileKeepsItsBlocksAfterDeleteUntilClosed()
	{
		// Deleting f while it is open keeps its blocks, so free space stays at 28 and a 29-block
		// file is refused; after the close the same create succeeds.
		OpenFile file = OpenFile.open("/d1/a/b/f", task);
		FileSys.delete2("/d1/a/b/f");
		assertEquals(28, RegularFile.freeSpace(1));
		assertEquals(101, FileSys.create2("/d1/big", blocks(29)));
		assertEquals(100, file.close());
		assertEquals(1, ((Task) task).openFiles.size());
		assertEquals(100, FileSys.create2("/d1/big", blocks(29)));
	}

	@Test
	@Order(7)
	void openCloseReadAndWriteFilesOfTheRunningTask()
	{
		// Opens the file during a clock run, releasing engineLock as Sim.run does, so the file
		// belongs to the running task for the events that follow.
		Sim.run(() -> {
			OpenFile.open("/d1/big", task);
			osp.util.Config.clock.engineLock.unlock();
		});
		Sim.run(new ReadFileEvent());
		Sim.run(new WriteFileEvent());
		// The only open file is /d1/big: read(28) is accepted and read(29) refused, write(29)
		// grows it to 30 blocks, and write(31) is refused.
		OpenFile file = CloseFileEvent.randomOpenFile();
		assertEquals(100, file.read(28));
		assertEquals(101, file.read(29));
		assertEquals(100, file.write(29));
		assertEquals(30, file.getINode().getNumberOfBlocks());
		assertEquals(101, file.write(31));
		Sim.run(new CloseFileEvent());
		String log = Sim.log();
		assertTrue(log.contains("ReadFileEvent: read(OpenFile(Inode[/d1/big])"));
		assertTrue(log.contains("CloseFileEvent: close(OpenFile(Inode[/d1/big])) returns SUCCESS"));
		// Once CloseFileEvent has run, no open file is left to pick.
		assertNull(CloseFileEvent.randomOpenFile());
	}
}
