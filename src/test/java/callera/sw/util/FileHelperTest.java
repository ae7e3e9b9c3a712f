/*
 * Runs FileHelper on a temporary tree in one test whose steps build on each other. It copies with
 * an exclude list and then with overwriting off, zips a folder into a file inside that folder and
 * unpacks it, and unzips an archive whose entry climbs out of the target. Finally it deletes the
 * whole non-empty tree.
 */
package callera.sw.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class FileHelperTest
{
	private static void write(File f, String s) throws Exception
	{
		FileUtils.writeStringToFile(f, s, StandardCharsets.UTF_8);
	}
	
	private static String read(File f) throws Exception
	{
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}
	
	@Test
	public void copyWithExcludesAndZipRoundTrip() throws Exception
	{
		File tmp = Files.createTempDirectory("fh").toFile();
		File src = new File(tmp, "src"), dest = new File(tmp, "dest");
		write(new File(src, "a.txt"), "a");
		write(new File(src, "sub/b.txt"), "b");
		write(new File(src, "skip/c.txt"), "c");
		write(new File(src, "sub/skip.txt"), "s");
		// dest/a.txt already holds "old", so the first copy shows that existing files are
		// overwritten.
		write(new File(dest, "a.txt"), "old");
		
		// Excludes are Files under src: one whole folder and one single file.
		FileHelper.copyDirectory(src, dest, Arrays.asList(new File(src, "skip"), new File(src, "sub/skip.txt")));
		assertEquals("a", read(new File(dest, "a.txt")));
		assertEquals("b", read(new File(dest, "sub/b.txt")));
		assertFalse(new File(dest, "skip").exists());
		assertFalse(new File(dest, "sub/skip.txt").exists());
		write(new File(dest, "a.txt"), "old");
		// With false, the existing a.txt keeps "old", while skip/c.txt, which is not in dest yet,
		// is still copied because no excludes are given.
		FileHelper.copyDirectory(src, dest, false);
		assertEquals("old", read(new File(dest, "a.txt")));
		assertTrue(new File(dest, "skip/c.txt").exists());
		
		// A zip written inside the folder it packs leaves itself out; unpacking gives the tree back.
		String zip = new File(src, "all.zip").getPath();
		// The zip's path lies inside src; the assertion on out/all.zip below shows the archive
		// does not pack itself.
		assertTrue(FileHelper.archiveCopyAllTo(src.getPath(), zip));
		File out = new File(tmp, "out");
		FileHelper.copyAllTo(zip, out.getPath());
		assertEquals("b", read(new File(out, "sub/b.txt")));
		assertEquals("c", read(new File(out, "skip/c.txt")));
		assertFalse(new File(out, "all.zip").exists());
		// A source folder that does not exist gives false.
		assertFalse(FileHelper.archiveCopyAllTo(new File(tmp, "none").getPath(), zip));
		
		// An entry leading out of the target folder is skipped.
		File evil = new File(tmp, "evil.zip");
		// The zip is written by hand because it must hold an entry named "../escaped.txt", which
		// would resolve to tmp/escaped.txt when unpacked into tmp/x.
		try(ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil)))
		{
			z.putNextEntry(new ZipEntry("../escaped.txt"));
			z.write(1);
			z.putNextEntry(new ZipEntry("ok.txt"));
			z.write(1);
		}
		FileHelper.unzip(evil, new File(tmp, "x"));
		assertTrue(new File(tmp, "x/ok.txt").exists());
		assertFalse(new File(tmp, "escaped.txt").exists());
		
		// delete must remove the tree recursively, files and subfolders included, and report true.
		assertTrue(FileHelper.delete(tmp));
		assertFalse(tmp.exists());
	}
}
