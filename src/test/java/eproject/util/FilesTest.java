/*
 * Runs the file helpers against real files in a JUnit temporary folder: writing in two charsets,
 * copying, listing, backups, regex replacement across a folder, a zip streamed to memory, a key
 * file and number formatting. The zip and key tests also use resourcePath from Sys.config, which
 * outlives the temporary folder, so they check or delete what they leave there.
 */
package eproject.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eproject.Sys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

import javax.crypto.SecretKey;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipLong;
import org.apache.commons.compress.archivers.zip.ZipShort;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FileUtil, CompressUtil, SecretUtil and FormatUtil.
 */
public class FilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writeAppendReadCopyAndList() throws Exception {
		String dir = tmp.getRoot().getPath();
		// The folder sub does not exist yet, so this form must create it. The call below passes
		// false and appends, since both lines remain.
		FileUtil.write(dir + "/sub", "a.txt", "첫줄\n", "UTF-8");
		FileUtil.write(dir + "/sub/a.txt", "second\n", false, "UTF-8");
		assertEquals("첫줄\nsecond\n", new String(Files.readAllBytes(new File(dir, "sub/a.txt").toPath()), "UTF-8"));
		FileUtil.write(dir + "/l.txt", "caf\u00e9\n", true, "ISO-8859-1");
		FileUtil.write(dir + "/l.txt", "ok\n", false, "ISO-8859-1");
		assertEquals("caf\u00e9\nok\n", new String(Files.readAllBytes(new File(dir, "l.txt").toPath()), "ISO-8859-1"));

		FileUtil fu = new FileUtil();
		fu.copy(dir + "/sub/a.txt", dir + "/sub/b.log");
		assertEquals(FileUtil.read(dir + "/sub/a.txt"), FileUtil.read(dir + "/sub/b.log"));
		assertEquals(2, FileUtil.readLine(dir + "/sub/b.log").size());
		assertEquals("[a.txt]", fu.getFiles(dir + "/sub", ".txt").toString());
		assertEquals(dir + "/sub/b.log", fu.getFileNames(dir + "/sub", ".log"));

		new File(dir, "sub/deep").mkdir();
		String xml = fu.getDirsXml(dir);
		// Only folders appear, nested as in the tree; the .txt files in the root and in sub add
		// nothing to the XML.
		assertTrue(xml, xml.matches("<dir path=\"[^\"]+\" name=\"[^\"]+\"><dir path=\"[^\"]+/sub\" name=\"sub\">"
				+ "<dir path=\"[^\"]+/sub/deep\" name=\"deep\"></dir></dir></dir>"));
		FileUtil.del(dir + "/sub/b.log");
		assertFalse(new File(dir, "sub/b.log").exists());
	}

	@Test
	public void backupRenameKeepsTheConfiguredCount() throws Exception {
		FileUtil fu = new FileUtil();
		String file = tmp.getRoot().getPath() + "/data.xml";
		// Worked case for keep = 3: five writes return data.xml.bak1 to bak5, three backups
		// remain, and bak5 holds v5. The filter data.xml.bak matches bak1 and the rest, so it need
		// not be a suffix.
		int keep = Sys.config.getInt("backup_file_count");
		for (int i = 1; i <= keep + 2; i++) {
			FileUtil.write(file, "v" + i);
			assertEquals(file + ".bak" + i, fu.backupRename(file));
		}
		assertEquals(keep, fu.getFiles(tmp.getRoot().getPath(), "data.xml.bak").size());
		assertEquals("v" + (keep + 2), FileUtil.read(file + ".bak" + (keep + 2)).trim());
	}

	@Test
	public void replaceTextPreviewsAndReplacesAGroup() throws Exception {
		String dir = tmp.getRoot().getPath();
		FileUtil.write(dir + "/a.js", "var color = 'red';\nvar size = 1;\n");
		FileUtil.write(dir + "/b.txt", "color = 'red';\n");
		FileUtil.write(dir + "/c.js", "var size = 2;\n");
		FileUtil fu = new FileUtil();

		// Group 2 is only the red inside the quotes. Preview changes nothing and returns one
		// Object[] per matching file, holding the path and the matching lines; b.txt fails the .js
		// filter and c.js has no match.
		ArrayList preview = fu.replaceText(dir, ".js", "(color = ')(red)(')", "blue", 2, "preview");
		assertEquals(1, preview.size());
		Object[] found = (Object[]) preview.get(0);
		assertEquals(dir + "/a.js", found[0]);
		assertEquals("[var color = 'red';]", found[1].toString());

		// In replace mode the result lists the changed paths. Only group 2 is swapped, so the
		// quotes and 'color = ' stay.
		List replaced = fu.replaceText(dir, ".js", "(color = ')(red)(')", "blue", 2, "replace");
		assertEquals("[" + dir + "/a.js]", replaced.toString());
		assertEquals("var color = 'blue';\nvar size = 1;\n", FileUtil.read(dir + "/a.js"));
		assertEquals("color = 'red';\n", FileUtil.read(dir + "/b.txt"));
		// text of the match outside the group stays
		fu.replaceText(dir + "/b.txt", null, "color = '(red)'", "green", 1, "replace");
		assertEquals("color = 'green';\n", FileUtil.read(dir + "/b.txt"));
	}

	@Test
	public void streamZipAddsAnAdler32FieldToEachEntry() throws Exception {
		File a = tmp.newFile("a.txt");
		File b = tmp.newFile("b.txt");
		Files.write(a.toPath(), "alpha".getBytes());
		Files.write(b.toPath(), "beta beta".getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Entries keep the full paths given, in the given order. Each entry carries an extra field
		// with header id 56026 whose local data is the Adler-32 of the entry's bytes as a
		// four-byte ZipLong.
		CompressUtil.streamZip(new String[] { a.getPath(), b.getPath() }, out, 4, "test.zip");

		ZipArchiveInputStream zip = new ZipArchiveInputStream(new ByteArrayInputStream(out.toByteArray()));
		String[] names = { a.getPath(), b.getPath() };
		String[] texts = { "alpha", "beta beta" };
		for (int i = 0; i < 2; i++) {
			ZipArchiveEntry entry = zip.getNextZipEntry();
			assertEquals(names[i], entry.getName());
			byte[] content = zip.readAllBytes();
			assertEquals(texts[i], new String(content));
			Adler32 adler = new Adler32();
			adler.update(content);
			assertArrayEquals(new ZipLong(adler.getValue()).getBytes(),
					entry.getExtraField(new ZipShort(56026)).getLocalFileDataData());
		}
		assertEquals(null, zip.getNextZipEntry());
		// A successful stream leaves no test.zip under resourcePath/temp. A missing input throws
		// IOException, and the catch removes any such file the failed call left behind.
		assertFalse(new File(Sys.config.getString("resourcePath") + "/temp/test.zip").exists());
		try {
			CompressUtil.streamZip(new String[] { a.getPath() + ".none" }, new ByteArrayOutputStream(), 4, "test.zip");
			fail("a missing file is no complete archive");
		} catch (IOException e) {
			new File(Sys.config.getString("resourcePath") + "/temp/test.zip").delete();
		}
	}

	@Test
	public void secretKeyIsMadeOnceAndKeptInAFile() throws Exception {
		String name = "temp/test-" + System.nanoTime() + ".key";
		// The nanoTime name makes the key file new on each run, so getKey must create the key. The
		// second call returns the very same object.
		SecretKey key = SecretUtil.getKey(name);
		assertEquals("HmacSHA1", key.getAlgorithm());
		assertSame(key, SecretUtil.getKey(name));
		File f = new File(Sys.config.getString("resourcePath") + "/" + name);
		try {
			// The file holds the key as a serialized Java object with matching encoded bytes. The
			// finally deletes it because the rule does not clean resourcePath.
			ObjectInputStream in = new ObjectInputStream(Files.newInputStream(f.toPath()));
			assertArrayEquals(key.getEncoded(), ((SecretKey) in.readObject()).getEncoded());
			in.close();
		} finally {
			f.delete();
		}
	}

	@Test
	public void numberFormats() {
		// format rounds to a whole number with grouping, so 1234.6 gives 1,235. formatFP1 and
		// formatFP2 keep one and two decimals, and 12.0 gives 12, so zero decimals are dropped.
		assertEquals("1,234,567", FormatUtil.format(1234567));
		assertEquals("1,235", FormatUtil.format(1234.6));
		assertEquals("1,234.6", FormatUtil.formatFP1(1234.56));
		assertEquals("1,234.57", FormatUtil.formatFP2(1234.567));
		assertEquals("12", FormatUtil.formatFP2(12.0));
	}
}
