/*
 * Builds one compressed JavaScript bundle from annotated source files, taking the requested
 * functions and the functions they require. The public parseFunc takes entries of the form
 * "file^name" and reads each file. It cuts out each function that starts at a //:n name line and
 * ends at the next //:e. It applies //:bs blocks and //:l substitutions, records //:r requirements
 * and stores the compressed text in funcMap. Required functions are parsed before the function
 * that requests them is recorded, so getSource emits them first, each at most once. writeLog saves
 * the handled entries one per line, the format getLogFuncNames reads back.
 */
package eproject.tool;

import eproject.EException;
import eproject.Sys;
import eproject.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsCreator {

  /**
   * Function name to its compressed source; getSource removes each entry as it writes it, so no
   * text is emitted twice.
   */
  private HashMap funcMap = null;
  /**
   * Only the presence of a file name matters here; the stored value is the marker "parsed".
   */
  private HashMap sourceMap = null;
  /**
   * Function name to the comma list from its //:r line; a later //:r line in the same function
   * overwrites an earlier one.
   */
  private HashMap requireMap = null;

  /**
   * Requested names in the order their parsing finishes, which places required functions ahead of
   * the functions that use them.
   */
  private ArrayList funcList = null;
  /**
   * Full "file^name" entries already handled; checkParsed scans it to skip repeats, and writeLog
   * writes it out.
   */
  private ArrayList logFuncList = null;
  /**
   * Requirement entries queued by the three-argument parseFunc and drained by the loop in the
   * public parseFunc.
   */
  private ArrayList funcsList = null;

  /**
   * Constructor..
   */
  public JsCreator() {
    this.funcMap = new HashMap();
    this.sourceMap = new HashMap();
    this.requireMap = new HashMap();

    this.funcList = new ArrayList();
    this.logFuncList = new ArrayList();
    this.funcsList = new ArrayList();
  }

  /**
   * funcNames를 얻는다...
   * @param fileName String
   * @return String
   * @throws Exception
   */
  public String getFuncNames(String fileName) throws Exception {
    StringBuffer sb = new StringBuffer();
    String source = FileUtil.read(fileName);
    // For example, lines "//:n foo" and "//:n bar" give "foo,bar".
    String nameExp = "//:n\\s+([^\n]+)";
    Matcher pm = Pattern.compile(nameExp).matcher(source);
    while(pm.find()) {
      if(pm.group(1) != null) {
        if(sb.length() > 0) sb.append(",");
        sb.append(pm.group(1));
      }
    }
    return sb.toString();
  }

  /**
   * 로그에 기록 된 funcNames를 얻는다...
   * @param fileName String
   * @return HashMap
   * @throws Exception
   */
  public HashMap getLogFuncNames(String fileName) throws Exception {
    HashMap map = new HashMap();
    String source = FileUtil.read(fileName);
    // Each line that ends in a newline becomes a key; a last line without a trailing newline is
    // not matched.
    String nameExp = "([^\n]+)\n";
    Matcher pm = Pattern.compile(nameExp).matcher(source);
    while(pm.find()) {
      if(pm.group(1) != null) map.put(pm.group(1), "exist");
    }
    return map;
  }

  /**
   * source를 parsing한다..
   * @param funcs String[]
   * @throws EException, Exception
   */
  public void parseFunc(String[] funcs) throws EException, Exception {
    this.parseFunc(funcs, false);
  }

  /**
   * source를 parsing한다..
   * @param funcs String[]
   * @param innerFlag boolean
   * @throws EException, Exception
   */
  public void parseFunc(String[] funcs, boolean innerFlag) throws EException, Exception {
    int index = 0;
    for(int i = 0; funcs != null && i < funcs.length; i++) {
      if(checkParsed(funcs[i])) continue;
      // Entries need a "^"; without one indexOf returns -1 and substring throws.
      index = funcs[i].indexOf("^");
      String fileName = funcs[i].substring(0, index);
      String funcName = funcs[i].substring(index+1);
      // A file is parsed again only when a function whose requirements are not recorded yet is
      // requested, and every function in it goes into funcMap, not only the requested one.
      String source = (String)sourceMap.get(fileName);
      if(source == null || !requireMap.containsKey(funcName)) {
        source = FileUtil.read(fileName);
        // A function body runs from just after its //:n line to the character before the next
        // //:e.
        String nameExp = "//:n\\s+([^\n]+)\n|//:e";
        Matcher pm = Pattern.compile(nameExp, Pattern.MULTILINE).matcher(source);
        String pfName = null, tSource = null;
        int sIndex = 0, eIndex = 0;
        boolean requireFlag = false;
        while(pm.find()) {
          if("//:e".equals(pm.group())) {
            eIndex = pm.start() - 1;
            tSource = source.substring(sIndex, eIndex);
            tSource = this.parseBlock(tSource);
            tSource = this.parseFunc(pfName, tSource, requireFlag);
            funcMap.put(pfName, this.compress(tSource));
          } else {
            sIndex = pm.end();
            pfName = pm.group(1);
            requireFlag = false;
            // Matching is by substring, so a function gets its //:r lines read whenever its name
            // appears anywhere in any requested entry, path included.
            for(int j = 0; j < funcs.length; j++) {
              if(funcs[j].indexOf(pfName) >= 0) requireFlag = true;
            }
          }
        }
        sourceMap.put(fileName, "parsed");
      } // end if

      // This recursion runs before funcName is added to funcList, which is what puts required
      // functions earlier in getSource's output.
      if(funcsList.size() > 0) {
        String[] funcsArray = new String[funcsList.size()];
        for(int j = 0; j < funcsArray.length; j++) {
          funcsArray[j] = (String)funcsList.get(j);
        }
        funcsList = new ArrayList();
        this.parseFunc(funcsArray, true);
      }

      funcList.add(funcName);
      logFuncList.add(funcs[i]);
    } // end for
  }

  /**
   * source를 얻는다.
   * @return String
   */
  public String getSource() {
    StringBuffer source = new StringBuffer();
    source.append("/* Copyright by Examplesoft 2008 all rights reserved. */\n");
    String src = null;
    for(int i = 0; i < funcList.size(); i++) {
      String funcName = (String)funcList.get(i);
      // Required functions are written ahead of the function that needs them; remove returns null
      // for any already written, so they are skipped.
      String rFuncs = (String)requireMap.get(funcName);
      if(rFuncs != null) {
        String[] rfs = rFuncs.split(",");
        for(int j = 0; j < rfs.length; j++) {
          src = (String)funcMap.remove(rfs[j].trim());
          if(src != null) source.append(src).append("\n");
        }
      }
      src = (String)funcMap.remove(funcName);
      if(src != null) source.append(src).append("\n");
    }
    return source.toString();
  }

  /**
   * Writes one entry per line, the layout getLogFuncNames expects when reading the file back.
   */
  public void writeLog(String file) throws EException {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < logFuncList.size(); i++) {
      sb.append(logFuncList.get(i)).append("\n");
    }
    FileUtil.write(file, sb.toString());
  }

  /**
   * parsing여부를 check한다.
   * @param funcs String
   * @return boolean
   */
  private boolean checkParsed(String funcs) {
    // Exact string match over every handled entry, so the cost grows with the number of entries.
    for(int i = 0; i < logFuncList.size(); i++) {
      String lFuncs = (String)logFuncList.get(i);
      if(funcs.equals(lFuncs)) return true;
    }
    return false;
  }

  /**
   * [:r ], [:l ] 를 처리한다.
   * @param funcName String
   * @param funcSrc String
   * @param requireFlag boolean
   * @return String
   */
  private String parseFunc(String funcName, String funcSrc, boolean requireFlag) throws EException {
    if(requireFlag) {
      // A line "//:r file:a,b" queues jsSrcPath/file^a and jsSrcPath/file^b unless they are
      // already handled; a line without ':' makes rSrc[1] throw.
      String exp = "//:r\\s+([^\n]+)\n";
      Matcher pm = Pattern.compile(exp, Pattern.MULTILINE).matcher(funcSrc);
      while(pm.find()) {
        String[] rSrc = pm.group(1).split(":");
        String[] rFuncs = rSrc[1].split(",");
        for(int i = 0; i < rFuncs.length; i++) {
          String funcs = Sys.config.getString("jsSrcPath") + "/" + rSrc[0].trim() + "^" + rFuncs[i].trim();
          if(! checkParsed(funcs)) funcsList.add(funcs);
        }
        requireMap.put(funcName, rSrc[1].trim());
      }
    }
    // Each //:l line holds name:value pairs. Text up to and including that line is dropped. The
    // name is used as a regular expression, so "//:l el:elem" turns every later "el" into "elem".
    String exp = "//:l\\s+([^\n]+)\n";
    Matcher pm = Pattern.compile(exp, Pattern.MULTILINE).matcher(funcSrc);
    String src = funcSrc;
    while(pm.find()) {
      String local = pm.group(1);
      src = funcSrc.substring(pm.end());
      String[] vars = local.split(",");
      for(int i = 0; i < vars.length; i++) {
        vars[i] = vars[i].trim();
        try {
          String name = vars[i].substring(0, vars[i].indexOf(":"));
          String value = vars[i].substring(vars[i].indexOf(":") + 1);
          src = src.replaceAll(name, value);
        } catch(Exception e) {
          e.printStackTrace();
          Sys.err.print(e.getMessage());
          throw new EException("funcName="+funcName+", var="+vars[i]);
        }
      }
    }
    return src;
  }

  /**
   * block을 처리한다.
   * @param source String
   * @return String
   * @throws EException
   */
  private String parseBlock(String source) throws EException {
    // Each //:bs to //:be body goes through parseFunc with requireFlag false, so only its //:l
    // substitutions apply, scoped to that block. Text before the first block, including its //:bs
    // line, is kept unchanged. With no blocks, eIndex stays 0 and the whole source is returned.
    String nameExp = "//:bs\\s+([^\n]+)\n|//:be";
    Matcher pm = Pattern.compile(nameExp, Pattern.MULTILINE).matcher(source);
    String bName = null;
    StringBuffer sb = new StringBuffer();
    int sIndex = 0, eIndex = 0;
    while(pm.find()) {
      if("//:be".equals(pm.group())) {
        eIndex = pm.start() - 1;
        sb.append(this.parseFunc(bName, source.substring(sIndex, eIndex), false));
      } else {
        sIndex = pm.end();
        bName = pm.group(1);
        if(eIndex == 0)
          sb.append(source.substring(0, sIndex));
      }
    }
    sb.append(source.substring(eIndex));
    return sb.toString();
  }

  /**
   * source를 압축시킨다...
   * @param src String
   * @return String
   */
  public String compress(String src) {
    // Line comments must be stripped while newlines still end them, before the whitespace collapse
    // below. A "//" after ':', '\\' or a quote, as in "http://" or /\/\//, is kept.
    src = src.replaceAll("(?<![:\\\\\"'])//[^\n]*\n", "");
    String exp = "/\\*|\\*/";
    Matcher pm = Pattern.compile(exp).matcher(src);
    int sIndex = 0, eIndex = 0;
    StringBuffer sb = new StringBuffer();
    while(pm.find()) {
      if("/*".equals(pm.group())) {
        sIndex = pm.start();
        sb.append(src.substring(eIndex, sIndex));
      } else {
        eIndex = pm.end();
      }
    }
    if(sIndex == 0 && eIndex == 0) {
      sb.append(src);
    } else {
      sb.append(src.substring(eIndex));
    }

    src = sb.toString();
    // The remaining steps work on the whole text, string literals included. For example, "a = b +
    // 1;\n  c()" becomes "a = b + 1; c()" and then "a=b+1;c()".
    src = src.replaceAll("\\s+", " ");
    src = src.replaceAll("\\s=\\s", "=");
    src = src.replaceAll("\\s\\:\\s", ":");
    src = src.replaceAll("\\s\\+\\s", "+");
    src = src.replaceAll("\\s\\-\\s", "-");
    src = src.replaceAll("\\s\\/\\s", "/");
    src = src.replaceAll("\\s\\*\\s", "*");
    src = src.replaceAll("\\s*\\{\\s*", "{");
    src = src.replaceAll("\\s*\\}\\s*", "}");
    src = src.replaceAll("\\s*\\};\\s*", "};");
    src = src.replaceAll("\\s\\=\\=\\s", "==");
    src = src.replaceAll("\\s\\|\\|\\s", "||");
    src = src.replaceAll("\\s\\&\\&\\s", "&&");
    src = src.replaceAll(";\\s", ";");
    src = src.replaceAll(",\\s", ",");
    return src;
  }

}
