/*
 * Loads an XML file of statement definitions and turns a selected element into a SQLInfo. The
 * constructor parses the whole file once. Each readSQLInfo(path) call then finds its element by
 * XPath, and the Element overload copies its attributes and its macro and condition children into
 * a new SQLInfo.
 */
package eproject.sql;

import eproject.Sys;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class SQLReader {
    private Document doc = null;

    public SQLReader(String fileName) throws JDOMException {
        SAXBuilder build = new SAXBuilder();
        // quoteReplacement keeps backslashes and dollar signs in the configured path from being
        // read as regex group references.
        fileName = fileName.replaceAll("\\$\\{resourcePath\\}", Matcher.quoteReplacement(Sys.config.getString("resourcePath")));
        try {
            doc = build.build(new File(fileName));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // Any I/O failure while reading is reported as a JDOMException saying the file was not
            // found.
            throw new JDOMException(fileName + " not Found");
        }
    }

    public SQLInfo readSQLInfo(String path) throws JDOMException {
        XPath xPath = XPath.newInstance(path);

        // Only the first matching node is used; when none matches, null is passed on to the
        // Element overload.
        Element element = (Element) xPath.selectSingleNode(doc);
        return readSQLInfo(element);
    }

    public SQLInfo readSQLInfo(Element element) {
        SQLInfo	sqlInfo = new SQLInfo();

        sqlInfo.setId(element.getAttributeValue("id"));
        sqlInfo.setType(element.getAttributeValue("sqlType"));
        sqlInfo.setVars(element.getAttributeValue("vars"));
        sqlInfo.setPos(element.getAttributeValue("pos"));

        String rs = element.getAttributeValue("resultSet");
        // resultSet is copied only when present and non-empty, so SQLInfo otherwise keeps its own
        // default.
        if (rs != null && rs.length() > 0) sqlInfo.setResultSet(rs);

        // Integer.parseInt throws on a missing or non-numeric attribute, so count and skipCount
        // default to 0 while the parameter counts below default to -1.
        try {
            sqlInfo.setCount(Integer.parseInt(element.getAttributeValue("count")));
        }
        catch(Exception e) {
            sqlInfo.setCount(0);
        }
        try {
            sqlInfo.setSkipCount(Integer.parseInt(element.getAttributeValue("skipCount")));
        }
        catch (Exception e) {
            sqlInfo.setSkipCount(0);
        }
        try {
            sqlInfo.setInParameterCount(Integer.parseInt(element.getAttributeValue("inParameterCount")));
        }
        catch (Exception e) {
            sqlInfo.setInParameterCount(-1);
        }
        try {
            sqlInfo.setOutParameterCount(Integer.parseInt(element.getAttributeValue("outParameterCount")));
        }
        catch (Exception e) {
            sqlInfo.setOutParameterCount(-1);
        }


        // Macros and then conditions are added in document order.
        List macros = element.getChildren("macro");
        for(int i=0; i<macros.size(); i++) {
            Element macro = (Element)macros.get(i);
            sqlInfo.addMacro(macro);
        }

        List conditions = element.getChildren("condition");
        for(int i=0; i<conditions.size(); i++) {
            Element condition = (Element)conditions.get(i);
            sqlInfo.addCondition(condition);
        }

        return sqlInfo;
    }
}
