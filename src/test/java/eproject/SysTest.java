/*
 * Checks the built-in configuration, the line format of the Sys.log logger, and ObjectRepository's
 * size-bounded store with its group entries.
 */
package eproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class SysTest {

	@Test
	public void builtInSettingsAndLogFormat() {
		assertEquals("jdbc/eproject", Sys.config.getString("jdbc.datasource"));
		Sys.log.print("hello");
		// Formats a record with the first handler of the "Sys.log" logger, which must give a
		// timestamp, the tag "[log]", the message, and a newline.
		String line = Logger.getLogger("Sys.log").getHandlers()[0].getFormatter().format(new LogRecord(Level.INFO, "hello"));
		assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\[log\\] hello\n"));
	}

	@Test
	public void repositoryEvictsTheOldestAndKeepsTheNewKey() {
		int max = Sys.config.getInt("ObjectRepository.MaxSize");
		// Fills the repository up to its configured maximum. The extra put below must then evict
		// k0, the oldest entry, while keeping both the new key and the newest of the earlier keys.
		for (int i = 0; i < max; i++) ObjectRepository.put("k" + i, Integer.valueOf(i));
		ObjectRepository.put("new", "value");
		assertEquals("value", ObjectRepository.get("new"));
		assertNull(ObjectRepository.get("k0"));
		assertEquals(Integer.valueOf(max - 1), ObjectRepository.get("k" + (max - 1)));

		ObjectRepository.putGroupElement("g", "a", "1");
		assertEquals("1", ObjectRepository.getGroupElement("g", "a"));
		assertEquals("1", ObjectRepository.removeGroupElement("g", "a"));
		assertNull(ObjectRepository.getGroupElement("g", "a"));
		// A group that was never created gives null, not an exception.
		assertNull(ObjectRepository.getGroupElement("none", "a"));
	}
}
