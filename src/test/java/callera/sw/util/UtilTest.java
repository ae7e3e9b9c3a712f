/*
 * Runs real shell commands through Util to check the order of events a StreamRunnable sees. Every
 * output line comes first, then "<EOF>", then the exit code through done. A program that cannot
 * start gives only "<EOF>" and -1, and runForOutput returns stdout alone.
 */
package callera.sw.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.Test;

public class UtilTest
{
	/**
	 * Records each line passed to parse, then "exit N" from done. The list is synchronized so that
	 * parse and done may be called from more than one thread.
	 */
	private static class Lines implements StreamGobbler.StreamRunnable
	{
		final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		
		public Level parse(String line)
		{
			lines.add(line);
			return null;
		}
		
		public void done(int exitCode)
		{
			lines.add("exit " + exitCode);
		}
	}
	
	@Test
	public void commandLinesThenEofThenExitCode()
	{
		Lines scanner = new Lines();
		int code = Util.runCommand(scanner, null, "sh", "-c", "echo one; echo two >&2; echo three; exit 3");
		assertEquals(3, code);
		// There are five entries: three output lines, since both stdout and stderr reach the
		// scanner, then "<EOF>" and "exit 3".
		assertEquals(5, scanner.lines.size());
		assertEquals(List.of("<EOF>", "exit 3"), scanner.lines.subList(3, 5));
		// "two" comes from stderr, and its place among the first three entries is not fixed, so it
		// is filtered out. That leaves the stdout order "one", "three".
		assertEquals(List.of("one", "three"), scanner.lines.subList(0, 3).stream().filter(l -> !l.equals("two")).toList());
		
		// A program that can't start still ends the stream and reports -1.
		Lines none = new Lines();
		// The name resolves to no program, so the runner returns -1 and the scanner still gets
		// "<EOF>" and done(-1).
		assertEquals(-1, new Util.CommandRunner("shell-no-such-program").scanner(none).runAndWait());
		assertEquals(List.of("<EOF>", "exit -1"), none.lines);
		
		// Output kept for the caller; stderr is not mixed in.
		assertEquals("out\n", new Util.CommandRunner("sh", "-c", "echo out; echo err >&2").runForOutput());
	}
}
