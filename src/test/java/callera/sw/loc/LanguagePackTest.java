/*
 * Checks the language pack two ways. The first test scans every .java file under src/main/java for
 * text keys given as string literals and fails, listing each key the pack cannot find. The second
 * test checks what get and getAbbreviated return for unknown keys and long arguments. It also
 * checks that a locale with no file of its own gets the same text as the default pack.
 * TestProgram.start runs once before both tests.
 */
package callera.sw.loc;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import callera.sw.TestProgram;

public class LanguagePackTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
	}
	
	@Test
	public void everyKeyTheCodeAsksForHasItsText() throws Exception
	{
		// Literal lang.get("...") keys, and the action keys that Actions uses as label keys.
		Pattern get = Pattern.compile("\\b(?:lang|Lang|LANG)\\s*\\.\\s*(?:get|getAbbreviated)\\(\\s*\"([^\"]+)\"");
		// Catches the second string argument of addAction, as in addAction("x", "key").
		Pattern action = Pattern.compile("addAction\\(\"[^\"]*\",\\s*\"([^\"]+)\"");
		Set<String> missing = new TreeSet<String>();
		try(Stream<Path> files = Files.walk(Paths.get("src/main/java")))
		{
			for(Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator)
			{
				String src = new String(Files.readAllBytes(p), "UTF-8");
				for(Pattern pattern : new Pattern[] {get, action})
				{
					Matcher m = pattern.matcher(src);
					// Each miss is stored as "key (File.java)" in a TreeSet, so the failure
					// message is sorted and names each key and file pair once.
					while(m.find())
						if(!m.group(1).endsWith(".") && !LanguagePack.get().has(m.group(1)))
							missing.add(m.group(1) + " (" + p.getFileName() + ")");
				}
			}
		}
		assertTrue("no text for: " + missing, missing.isEmpty());
	}
	
	@Test
	public void missingKeyAndMissingLanguageFallBack() throws Exception
	{
		LanguagePack lang = LanguagePack.get();
		// An unknown key comes back as the key itself, with or without arguments.
		assertEquals("shell.no.such.key", lang.get("shell.no.such.key"));
		assertEquals("shell.no.such.key", lang.get("shell.no.such.key", "a"));
		String text = lang.get("dg.game.rename.error");
		assertTrue(!text.equals("dg.game.rename.error"));
		String abbreviated = lang.getAbbreviated("globals.confirmgametokit", new String[] {"A very long game name that goes on and on"});
		// The text must hold "..." and no leftover "{0}", so the long name was both filled in and
		// shortened.
		assertTrue(abbreviated, abbreviated.contains("...") && !abbreviated.contains("{0}"));
		
		// A language with no file of its own shows the English texts.
		assertTrue(!new File(LanguagePack.getLanguageFile("xx")).exists());
		// The Locale constructor is reached by reflection so the test can build a pack for "xx",
		// which the line above shows has no file.
		Constructor<LanguagePack> c = LanguagePack.class.getDeclaredConstructor(Locale.class);
		c.setAccessible(true);
		assertEquals(text, c.newInstance(new Locale("xx")).get("dg.game.rename.error"));
	}
}
