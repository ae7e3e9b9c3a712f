/*
 * Static helpers for the program's file work: XML documents read from and written to files,
 * streams, strings and Base64; text, PNG and resource files; listing, deleting and copying
 * folders; permission probes; zip extracting and packing; and showing files in the desktop's file
 * manager. Every XML read goes through parse and every write through transform, and both turn
 * library faults into IOException, so callers handle one exception type. createBackup and
 * readXMLFromFileWithBackup work as a pair on the path plus ".bak". The copy, unzip, permission
 * and reveal helpers log their failures rather than throw them.
 */
package callera.sw.util;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileHelper
{
	private static final Logger log = Logger.getLogger(FileHelper.class);
	
	public enum RevealAction
	{
		/** Shows the file selected in its folder. */
		SELECT,
		/** Opens the file or folder itself. */
		OPEN
	}
	
	/* XML */
	
	private static DocumentBuilder builder()
	{
		try
		{
			// A new builder is made on each call, so no parser state is shared between calls.
			DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Faults come back as exceptions only, without the parser's own print to stderr.
			b.setErrorHandler(new DefaultHandler());
			return b;
		}
		catch(ParserConfigurationException e)
		{
			// A factory that can't give a default builder is a setup fault, so it comes back
			// unchecked.
			throw new IllegalStateException(e);
		}
	}
	
	public static Document newDocument()
	{
		return builder().newDocument();
	}
	
	private static Document parse(InputSource in) throws IOException
	{
		try
		{
			return builder().parse(in);
		}
		catch(SAXException e)
		{
			// SAX faults become IOException, keeping both the message and the cause.
			throw new IOException(e.getMessage(), e);
		}
	}
	
	public static Document readXMLFromFile(File f) throws IOException
	{
		// The stream is closed here once parsing ends, while readXMLFromStream leaves closing to
		// its caller.
		try(InputStream in = Files.newInputStream(f.toPath()))
		{
			return parse(new InputSource(in));
		}
	}
	
	public static Document readXMLFromStream(InputStream in) throws IOException
	{
		return parse(new InputSource(in));
	}
	
	public static Document readXMLFromString(String s) throws IOException
	{
		return parse(new InputSource(new StringReader(s)));
	}
	
	public static Document readXMLFromBase64String(String s) throws IOException
	{
		try
		{
			// The MIME decoder accepts input that has line breaks in it, and the bytes are read as
			// UTF-8 before they are parsed; a bad Base64 string raises IllegalArgumentException,
			// which is rethrown as IOException.
			return readXMLFromString(new String(Base64.getMimeDecoder().decode(s), StandardCharsets.UTF_8));
		}
		catch(IllegalArgumentException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
	
	/**
	 * Reads the file; when it is missing or broken, reads the backup createBackup made of it.
	 */
	public static Document readXMLFromFileWithBackup(String path) throws IOException
	{
		try
		{
			return readXMLFromFile(new File(path));
		}
		catch(IOException e)
		{
			// Parse faults arrive here too, because parse wraps them as IOException; with no
			// backup the first exception is rethrown, and if the backup fails too its exception
			// goes to the caller.
			File backup = new File(path + ".bak");
			if(!backup.exists())
				throw e;
			log.warn("Could not read " + path + ", reading its backup instead.", e);
			return readXMLFromFile(backup);
		}
	}
	
	/**
	 * Keeps a copy of the file next to it (".bak") when the file can be read as XML.
	 */
	public static void createBackup(String path)
	{
		File f = new File(path);
		if(!f.exists())
			return;
		try
		{
			// The file is parsed first as a check, so a broken file never replaces a good backup.
			readXMLFromFile(f);
			FileUtils.copyFile(f, new File(path + ".bak"));
		}
		catch(IOException e)
		{
			log.warn("No backup made of " + path + ": " + e.getMessage());
		}
	}
	
	private static void transform(Document doc, StreamResult out) throws IOException
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// The output is indented by two spaces, and the indent-amount key uses the Apache
			// transformer's own namespace.
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.transform(new DOMSource(doc), out);
		}
		catch(TransformerException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}
	
	public static void writeXMLToFile(Document doc, File f) throws IOException
	{
		// getParentFile is null for a bare file name, and in that case no folders are made.
		if(f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try(OutputStream out = new FileOutputStream(f))
		{
			transform(doc, new StreamResult(out));
		}
	}
	
	public static String writeXMLToString(Document doc) throws IOException
	{
		StringWriter sw = new StringWriter();
		transform(doc, new StreamResult(sw));
		return sw.toString();
	}
	
	public static String writeXMLToBase64String(Document doc) throws IOException
	{
		// The plain encoder writes one line with no breaks, and readXMLFromBase64String's MIME
		// decoder reads it back.
		return Base64.getEncoder().encodeToString(writeXMLToString(doc).getBytes(StandardCharsets.UTF_8));
	}
	
	/* Text, images and resources */
	
	public static String readFileToString(File f) throws IOException
	{
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}
	
	public static void writeStringToFile(String path, String s) throws IOException
	{
		FileUtils.writeStringToFile(new File(path), s, StandardCharsets.UTF_8);
	}

	public static void writeStringToFile(File f, String s) throws IOException
	{
		FileUtils.writeStringToFile(f, s, StandardCharsets.UTF_8);
	}
	
	public static void writeToPNG(String path, BufferedImage img) throws IOException
	{
		File f = new File(path);
		if(f.getParentFile() != null)
			f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}
	
	public static String imageToBase64(File f) throws IOException
	{
		return Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(f));
	}
	
	/**
	 * Copies a resource of the install folder (such as "res/ios/...") to the given file.
	 */
	public static void writeResourceToFile(String resource, String dest) throws IOException
	{
		FileUtils.writeByteArrayToFile(new File(dest), Loader.getResourceAsByteArray(resource));
	}
	
	/**
	 * Two bytes, high byte first.
	 */
	public static byte[] intToDoubleByte(int value)
	{
		// Only the low 16 bits are kept: 300 gives 0x01 and 0x2C, and 70000 (0x11170) gives 0x11
		// and 0x70.
		return new byte[] {(byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)};
	}
	
	public static File ensureFileEndsWith(File f, String ext)
	{
		// The ending is matched without regard to case: "Map.PNG" with ".png" comes back as it is,
		// while "map" becomes "map.png".
		if(f.getName().toLowerCase().endsWith(ext.toLowerCase()))
			return f;
		return new File(f.getPath() + ext);
	}
	
	/* Folders */
	
	public static File[] listFiles(File dir)
	{
		File[] files = dir.listFiles();
		// File.listFiles returns null for a path that isn't a folder or on an I/O error; the empty
		// array means callers loop with no null check.
		return files == null ? new File[0] : files;
	}
	
	/**
	 * The files of the folder with the given extension (without the dot), case ignored.
	 */
	public static List<File> listFiles(File dir, String ext)
	{
		List<File> list = new ArrayList<File>();
		for(File f : listFiles(dir))
		{
			// The dot is added here, so "png" matches "A.PNG" but not "apng".
			if(f.isFile() && f.getName().toLowerCase().endsWith("." + ext.toLowerCase()))
				list.add(f);
		}
		return list;
	}
	
	public static Collection<File> listDirs(File dir)
	{
		List<File> list = new ArrayList<File>();
		for(File f : listFiles(dir))
		{
			if(f.isDirectory())
				list.add(f);
		}
		return list;
	}
	
	/**
	 * Deletes the file, or the folder with everything in it. True when nothing is left.
	 */
	public static boolean delete(File f)
	{
		if(f == null || !f.exists())
			return true;
		// A link to a folder is deleted as the link itself, and the folder it points to is left as
		// it is.
		if(f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
		{
			for(File child : listFiles(f))
				delete(child);
		}
		// A folder whose children could not all be deleted fails here as well, so false means
		// something is left somewhere under the path.
		if(!f.delete())
		{
			log.warn("Could not delete " + f.getAbsolutePath());
			return false;
		}
		return true;
	}
	
	public static void copyDirectory(File src, File dest)
	{
		copyDirectory(src, dest, Collections.<File>emptyList(), true);
	}
	
	public static void copyDirectory(File src, File dest, boolean override)
	{
		copyDirectory(src, dest, Collections.<File>emptyList(), override);
	}
	
	public static void copyDirectory(File src, File dest, List<File> excludes)
	{
		copyDirectory(src, dest, excludes, true);
	}
	
	/**
	 * Copies the folder's contents into dest, leaving out the excluded files and folders; existing
	 * files are replaced only with override set. Failures are logged.
	 */
	private static void copyDirectory(File src, File dest, List<File> excludes, boolean override)
	{
		dest.mkdirs();
		for(File f : listFiles(src))
		{
			// An excluded folder is skipped together with everything inside it, and the excludes
			// are checked at every depth.
			if(isExcluded(f, excludes))
				continue;
			File target = new File(dest, f.getName());
			if(f.isDirectory())
				copyDirectory(f, target, excludes, override);
			else if(override || !target.exists())
			{
				try
				{
					FileUtils.copyFile(f, target);
				}
				catch(IOException e)
				{
					log.error("Could not copy " + f + " to " + target, e);
				}
			}
		}
	}
	
	private static boolean isExcluded(File f, List<File> excludes)
	{
		for(File ex : excludes)
		{
			if(ex.getAbsoluteFile().equals(f.getAbsoluteFile()))
				return true;
		}
		return false;
	}
	
	/* Permissions */
	
	public static boolean checkDirectoryReadWritePermissions(File dir)
	{
		if(!dir.exists())
			dir.mkdirs();
		if(!dir.isDirectory() || !dir.canRead() || !dir.canWrite())
			return false;
		try
		{
			// A real file is made and deleted as the last test, and the result is true only when
			// both steps work.
			File probe = File.createTempFile("perm", ".tmp", dir);
			return probe.delete();
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	public static boolean checkFileReadPermissions(File f)
	{
		// A file that doesn't exist counts as readable.
		return !f.exists() || f.canRead();
	}
	
	public static void makeFileWritable(File f)
	{
		if(!f.setWritable(true))
			log.warn("Could not make " + f + " writable.");
	}
	
	public static void makeFileExecutable(File f)
	{
		if(!f.setExecutable(true))
			log.warn("Could not make " + f + " executable.");
	}
	
	/* Zip */
	
	/**
	 * Extracts the zip into the folder. Failures are logged; entries leading outside the folder
	 * are skipped.
	 */
	public static void unzip(File zip, File dest)
	{
		try
		{
			copyAllTo(zip.getPath(), dest.getPath());
		}
		catch(IOException e)
		{
			log.error("Could not unzip " + zip, e);
		}
	}
	
	/**
	 * Copies everything inside the zip file into the folder.
	 */
	public static void copyAllTo(String zip, String dest) throws IOException
	{
		// dest is made canonical so that the prefix test below compares resolved paths; for
		// example, an entry "../a.txt" extracted into /tmp/out resolves to /tmp/a.txt and is
		// skipped.
		File destDir = new File(dest).getCanonicalFile();
		destDir.mkdirs();
		try(ZipInputStream in = new ZipInputStream(Files.newInputStream(new File(zip).toPath())))
		{
			ZipEntry e;
			while((e = in.getNextEntry()) != null)
			{
				File out = new File(destDir, e.getName()).getCanonicalFile();
				if(!out.toPath().startsWith(destDir.toPath()))
					continue;
				if(e.isDirectory())
					out.mkdirs();
				else
				{
					// The parent folders are made here because a zip can list a file without
					// listing its folder.
					out.getParentFile().mkdirs();
					// The zip stream sits at the current entry, so the copy reads only up to that
					// entry's end, and any existing file is replaced.
					Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
	
	/**
	 * Packs the folder's contents into a zip file. False when the folder does not exist.
	 */
	public static boolean archiveCopyAllTo(String dir, String zip) throws IOException
	{
		File folder = new File(dir);
		if(!folder.isDirectory())
			return false;
		// folder.list gives bare names, so entries sit at the top of the zip without the folder's
		// own name in front.
		writeZIP(zip, dir, folder.list(), true);
		return true;
	}
	
	/**
	 * Writes the named entries of baseDir into the zip, folders with their contents when recursive
	 * is set. False on failure.
	 */
	public static boolean createZIPFile(String zip, String baseDir, String[] names, boolean recursive)
	{
		try
		{
			writeZIP(zip, baseDir, names, recursive);
			return true;
		}
		catch(IOException e)
		{
			log.error("Could not write " + zip, e);
			return false;
		}
	}
	
	private static void writeZIP(String zip, String baseDir, String[] names, boolean recursive) throws IOException
	{
		try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// The zip's absolute path is kept so that, when the zip is written inside baseDir,
			// addToZip leaves the zip out of itself.
			File zipFile = new File(zip).getAbsoluteFile();
			// A null names array gives an empty zip.
			for(String name : names == null ? new String[0] : names)
				addToZip(out, new File(baseDir, name), name, recursive, zipFile);
		}
	}
	
	private static void addToZip(ZipOutputStream out, File f, String entry, boolean recursive, File zipFile) throws IOException
	{
		if(f.getAbsoluteFile().equals(zipFile))
			return;
		if(f.isDirectory())
		{
			// Folder entries end in "/" and are written even when recursive is off, which leaves
			// empty folders in the zip.
			out.putNextEntry(new ZipEntry(entry + "/"));
			out.closeEntry();
			if(recursive)
			{
				for(File child : listFiles(f))
					addToZip(out, child, entry + "/" + child.getName(), true, zipFile);
			}
		}
		else if(f.isFile())
		{
			out.putNextEntry(new ZipEntry(entry));
			Files.copy(f.toPath(), out);
			out.closeEntry();
		}
	}
	
	/* Desktop */
	
	public static void revealInExplorer(String path, RevealAction action)
	{
		revealInExplorer(new File(path), action);
	}
	
	/**
	 * Shows the file in the desktop's file manager: selected in its folder, or opened.
	 */
	public static void revealInExplorer(File f, RevealAction action)
	{
		String path = f.getAbsolutePath();
		String[] cmd;
		// Explorer and open can select the file; xdg-open can't, so on other systems SELECT opens
		// the parent folder instead.
		if(Util.isWindows())
			cmd = action == RevealAction.SELECT ? new String[] {"explorer", "/select,", path} : new String[] {"explorer", path};
		else if(Util.isMacOSX())
			cmd = action == RevealAction.SELECT ? new String[] {"open", "-R", path} : new String[] {"open", path};
		else
			cmd = new String[] {"xdg-open", action == RevealAction.SELECT && f.getParentFile() != null ? f.getParent() : path};
		try
		{
			// The process is started without waiting for it, so only a failure to start it goes to
			// the fallback.
			new ProcessBuilder(cmd).start();
		}
		catch(IOException e)
		{
			log.warn("Could not run " + cmd[0] + ": " + e.getMessage());
			try
			{
				// The Desktop fallback makes the same parent-folder choice; RuntimeException is
				// caught too, because Desktop throws unchecked exceptions on systems that don't
				// support it.
				Desktop.getDesktop().open(action == RevealAction.SELECT && f.getParentFile() != null ? f.getParentFile() : f);
			}
			catch(IOException | RuntimeException e2)
			{
				log.error("Could not reveal " + path, e2);
			}
		}
	}
}
