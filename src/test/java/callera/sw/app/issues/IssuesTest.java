/*
 * Round-trips an Issues collection through an XML file, where issues are grouped by a key and a
 * category and each issue has a severity and a message. Markup characters in a message and an
 * empty group must come back unchanged, judged by comparing the toString of getAll. Loading then
 * shows two edge cases: a missing file keeps what was already loaded, and a file with an unknown
 * severity yields nothing.
 */
package callera.sw.app.issues;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class IssuesTest
{
	@Test
	public void issuesSavedToAndReadFromIssuesXml() throws Exception
	{
		File dir = java.nio.file.Files.createTempDirectory("issues").toFile();
		File file = new File(dir, "issues.xml");
		Issues issues = new Issues();
		// The message holds <, & and quotes, which must be escaped when written and restored when
		// read.
		issues.get("snippet-3", "design").add(new Issue(Severity.ERROR, "<b>Missing</b> block & \"name\""));
		issues.get("snippet-3", "design").add(new Issue(Severity.WARNING, "Unused"));
		issues.get("scene-1", "build").add(new Issue(Severity.INFO, "Note"));
		// Calling get alone creates a group with no issues; the count of three below shows that
		// such empty groups survive the round trip.
		issues.get("empty", "design");
		issues.saveToFile(file);
		
		Issues read = new Issues();
		read.loadFromFile(file);
		assertEquals(issues.getAll().toString(), read.getAll().toString());
		assertEquals(2, read.get("snippet-3", "design").list().size());
		assertEquals(Severity.INFO, read.get("scene-1", "build").list().get(0).getSeverity());
		
		// A missing file leaves the list as it is; an unknown severity is reported, not thrown.
		read.loadFromFile(new File(dir, "none.xml"));
		assertEquals(3, read.getAll().size());
		FileUtils.writeStringToFile(file, "<issues><group key='k' category='c'><issue severity='FATAL'>x</issue></group></issues>", StandardCharsets.UTF_8);
		Issues bad = new Issues();
		bad.loadFromFile(file);
		// Nothing is kept from that file, not even the group k/c that held the bad issue.
		assertTrue(bad.getAll().isEmpty());
		FileUtils.deleteQuietly(dir);
	}
}
