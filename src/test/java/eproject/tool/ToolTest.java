/*
 * Checks the source tools. JsCreator collects marked JavaScript functions together with the
 * functions they require, in dependency order and compressed. MakePattern builds regexes from
 * literal and raw parts. SrcGenerator fills templates from tab-separated data, both from the
 * command line and through its API.
 */
package eproject.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eproject.Sys;
import eproject.util.DataDictionary;
import eproject.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JsCreator, MakePattern and SrcGenerator's command line.
 */
public class ToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jsCreatorBuildsRequiredFunctionsFirst() throws Exception {
		// Writes into the configured jsSrcPath, not a temporary folder, so these files persist
		// across runs.
		String dir = Sys.config.getString("jsSrcPath");
		FileUtil.write(dir, "lib.js", "//:n greet\nfunction greet(who) {\n\t/* say it */\n\talert('hi ' + who);\n}\n//:e\n"
				+ "//:n unused\nfunction unused() {}\n//:e\n", null);
		// The //:l lines replace NAME with world and SIZE with 10, as the expected source below
		// shows.
		FileUtil.write(dir, "main.js", "//:n hello\n//:r lib.js:greet\n//:l NAME:world\nfunction hello() {\n\tgreet('NAME');\n}\n//:e\n"
				+ "//:n box\nfunction box() {\n\tvar a = 1;\n//:bs size\n//:l SIZE:10\n\treturn a + SIZE;\n//:be\n}\n//:e\n", null);

		JsCreator js = new JsCreator();
		js.parseFunc(new String[] { dir + "main.js^hello", dir + "main.js^box" });
		// The required greet comes before hello, and unused is never emitted. Comments and
		// whitespace are removed, and a fixed header line comes first.
		assertEquals("/* Copyright by Examplesoft 2008 all rights reserved. */\n"
				+ "function greet(who){alert('hi '+who);}\n"
				+ "function hello(){greet('world');}\n"
				+ "function box(){var a=1;return a+10;}\n", js.getSource());
		assertEquals("hello,box", js.getFuncNames(dir + "main.js"));

		String log = tmp.getRoot().getPath() + "/js.log";
		js.writeLog(log);
		// The log lists 3 functions including the required greet, whose key carries an extra slash
		// before lib.js.
		HashMap names = js.getLogFuncNames(log);
		assertEquals(3, names.size());
		assertTrue(names.containsKey(dir + "/lib.js^greet"));
		assertTrue(names.containsKey(dir + "main.js^box"));
	}

	@Test
	public void jsCreatorFollowsRequirementsWithinOneFileAndKeepsUrls() throws Exception {
		String dir = Sys.config.getString("jsSrcPath");
		FileUtil.write(dir, "lib2.js", "//:n say\nfunction say() {}\n//:e\n", null);
		FileUtil.write(dir, "app.js", "//:n run\n//:r app.js:helper\nfunction run() {\n\thelper();\n}\n//:e\n"
				+ "//:n helper\n//:r lib2.js:say\nfunction helper() {\n\tsay('http://e.org'); // call it\n}\n//:e\n", null);
		JsCreator js = new JsCreator();
		js.parseFunc(new String[] { dir + "/app.js^run" });
		// helper is required from the same file, and say from another, so the order is say,
		// helper, run. The trailing line comment is removed, but the "//" inside the URL string
		// stays.
		assertEquals("/* Copyright by Examplesoft 2008 all rights reserved. */\n"
				+ "function say(){}\n"
				+ "function helper(){say('http://e.org');}\n"
				+ "function run(){helper();}\n", js.getSource());
	}

	@Test
	public void makePatternEscapesTextAndKeepsRawParts() {
		// addText escapes regex metacharacters, while addPattern appends its part as raw regex.
		String exp = new MakePattern().addText("f(x)=[a|b]*?").addPattern("\\d+").toString();
		assertEquals("f\\(x\\)\\=\\[a\\|b\\]\\*\\?\\d+", exp);
		assertTrue(Pattern.matches(exp, "f(x)=[a|b]*?42"));
		// The backslashes and the dot are escaped, so "\d" stays literal and "." no longer matches
		// x.
		exp = new MakePattern().addText("C:\\temp\\d1.2").toString();
		assertTrue(exp, Pattern.matches(exp, "C:\\temp\\d1.2") && !Pattern.matches(exp, "C:\\temp\\d1x2"));
	}

	@Test
	public void srcGeneratorWritesFromAFileListAndASingleTemplate() throws Exception {
		String out = tmp.getRoot().getPath() + "/";
		String date = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
		// "-f" takes an output folder, a base folder, a file list and a data file. Dates in the
		// output use yyyy.MM.dd.
		SrcGenerator.main(new String[] { "-f", out, "example/srcgen/", "list.txt", "data.txt" });
		String hello = FileUtil.read(out + "tpl/Hello.java");
		assertTrue(hello, hello.startsWith("package sample.gen;\n"));
		assertTrue(hello, hello.indexOf(" * Hello: greets the team (dev, " + date + ")\n") > 0);
		assertTrue(hello, hello.indexOf("System.out.println(\"Hello, the sample.gen team\");") > 0);

		// without a path, the template and data file are read from the current folder
		new File(out + "example/srcgen").mkdirs();
		// "-t" renders a single template. Its relative paths are kept under the output folder,
		// which is why that folder is created first.
		SrcGenerator.main(new String[] { "-t", out, "example/srcgen/Note.txt", "example/srcgen/data.txt" });
		assertEquals("release notes of sample.gen, made " + date, FileUtil.read(out + "example/srcgen/Note.txt").trim());
	}

	@Test
	public void srcGeneratorKeepsEmptyFieldsAndBackslashes() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		// The first line has an empty middle field, which must still count, so z is "c" rather
		// than shifting.
		FileUtil.write(dir + "list.txt", "a\t\tc\nd\te\tf");
		SrcGenerator sc = new SrcGenerator(dir);
		sc.addRows("list.txt", "\t");
		sc.setCols(new String[] { "x", "y", "z" });
		assertEquals(2, sc.getRowNum());
		assertEquals("c", sc.getCol(0, "z"));
		assertEquals("f", sc.getCol(1, "z"));

		DataDictionary dic = new DataDictionary();
		// The backslash and "$1" are copied literally and not read as replacement syntax.
		dic.set("v", "a\\nb $1");
		assertEquals("s = \"a\\nb $1\";", sc.bind("s = \"${v}\";", dic));
	}
}
