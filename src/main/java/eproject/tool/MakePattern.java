package eproject.tool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a regex by chaining escaped literal text with raw pattern fragments.
 */
public class MakePattern {
  private StringBuffer patternExp = new StringBuffer();

  public MakePattern() {

  }

  /**
   * 일반텍스트를 추가한다.(정규표현식 특수문자를 \\로 변환한다.)
   * @param text String
   * @return MakePattern
   */
  public MakePattern addText(String text) {
    int si = 0, ei = 0;
    StringBuffer psb = new StringBuffer();
    // Prefixes a backslash to ^ $ = ! > < | { } * + ? [ ] ( ) . \, e.g. "a(b)" becomes "a\(b\)".
    Matcher pm = Pattern.compile("[\\^$=!><|{}*+?\\[\\]\\().\\\\]").matcher(text);
    while(pm.find()) {
      ei = pm.start();
      psb.append(text.substring(si, ei)).append("\\").append(pm.group());
      si = pm.end();
    }
    psb.append(text.substring(si));
    this.patternExp.append(psb.toString());
    return this;
  }

  /**
   * 정규표현식 pattern을 붙인다.
   * @param pattern String
   * @return MakePattern
   */
  public MakePattern addPattern(String pattern) {
    // Appended unescaped.
    this.patternExp.append(pattern);
    return this;
  }

  /**
   * patternExp를 return한다.
   * @return String
   */
  public String toString() {
    return this.patternExp.toString();
  }
}
