/*
 * Wraps one JDOM document loaded from a file path or URL, offering XPath lookups, edits to
 * elements, attributes and comments, serialization, and conversion into ResultSetWrapper tables.
 * Each constructor sets file or url and then calls createDocument; a file that does not exist
 * yields a new document with the given root name. Edits change only the in-memory document until
 * write saves it to the file, moving the old file aside first. getResultSetMap treats each child
 * of the root as a named dataset whose row elements supply columns and values.
 */
package eproject.util;

import eproject.Sys;
import eproject.sql.ResultSetWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.jdom.Attribute;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

/**
 * <p>
 * Title: XMLUtil
 * </p>
 * 
 */
public class XMLUtil {

    /**
     * The parsed or newly created document that every query and edit works on.
     */
    private Document doc = null;
    private String file = null;
    /**
     * Root element name, used only when the file does not exist yet.
     */
    private String root = null;
    /**
     * Set only by the URL constructor; when non-null, createDocument parses from it and file stays
     * null.
     */
    private URL url = null;
    
    public XMLUtil(String file) throws JDOMException {
        // root stays null here; createDocument reads it only when the file is missing.
        this(file, null);
    }

    public XMLUtil(String file, String root) throws JDOMException {
        // Replaces each literal ${resourcePath} with the configured path, e.g.
        // "${resourcePath}/user.xml" with "/app/res" gives "/app/res/user.xml"; quoteReplacement
        // stops a $ or \ in that path being read as a group reference.
        file = file.replaceAll("\\$\\{resourcePath\\}", Matcher.quoteReplacement(Sys.config.getString("resourcePath")));
        this.file = file;
        this.root = root;
        createDocument();
    }
    
    public XMLUtil(URL url) throws JDOMException {
        this.url = url;
        createDocument();
    }
            
    public Element addElement(String name) {
        return addElement(doc.getRootElement(), name);
    }

    public Element addElement(String name, Map attrs) {
        return addElement(doc.getRootElement(), name, attrs);
    }

    /**
     * Map attributes go through setAttribute(Element, Map), which skips null or empty values.
     */
    public Element addElement(Element element, String tagName, Map attrs) {
        Element subElement = new Element(tagName);
        if (attrs != null)
            setAttribute(subElement, attrs);
        element.addContent(subElement);
        return subElement;
    }

    public Element addElement(Element element, String tagName) {
        Element subElement = new Element(tagName);
        element.addContent(subElement);
        return subElement;
    }

    public Element addElement(String name, String[][] attrs) {
        return addElement(doc.getRootElement(), name, attrs);
    }

    /**
     * Each inner array is read as {name, value}; only indexes 0 and 1 are used.
     */
    public Element addElement(Element element, String tagName, String[][] attrs) {
        Element subElement = new Element(tagName);
        if (attrs != null)
            setAttribute(subElement, attrs);
        element.addContent(subElement);
        return subElement;
    }

    public void addComment(String comment) {
        addComment(doc.getRootElement(), comment);
    }

    public void addComment(Element element, String comment) {
        element.addContent(new Comment(comment));
    }       
    
    /**
     * Only the first match is removed; when nothing matches, the document is unchanged.
     */
    public void deleteElement(String path) throws JDOMException {
        XPath xPath = XPath.newInstance(path);
        Element element = (Element) xPath.selectSingleNode(doc);
        if (element != null)
            element.getParentElement().removeContent(element);
    }
    
    public void setAttribute(Element element, String name, String value) {
        // JDOM replaces an existing attribute of the same name.
        element.setAttribute(new Attribute(name, value));
    }

    public void setAttribute(Element element, String[][] attrs) {
        // The null check in the loop condition makes a null array add nothing.
        for (int i = 0; (attrs != null && i < attrs.length); i++)
            element.setAttribute(new Attribute(attrs[i][0], attrs[i][1]));
    }

    public void setAttribute(Element element, Map attrs) {
        Iterator it = attrs.keySet().iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            String value = (String) attrs.get(name);
            // Null or empty values are skipped, so an existing attribute with that name keeps its
            // old value.
            if ( value == null || value.length() == 0 ) continue;
            Attribute attr = new Attribute(name, value);
            element.setAttribute(attr);
        }
    }
    
    /**
     * The expression is compiled on every call, and the list can hold any node type the XPath
     * selects.
     */
    public List getList(String path) throws JDOMException {
        XPath xPath = XPath.newInstance(path);
        return xPath.selectNodes(doc);
    }

    public Element getElement(String path) throws JDOMException {
        XPath xPath = XPath.newInstance(path);
        return (Element) xPath.selectSingleNode(doc);
    }

    private void createDocument() throws JDOMException {
        if(url == null) {
            File f = new File(file);
            if (f.exists()) {
                SAXBuilder build = new SAXBuilder();
                // External general and parameter entities are turned off so parsing does not pull
                // in outside content named by a DOCTYPE; the URL branch does the same.
                build.setFeature("http://xml.org/sax/features/external-general-entities", false);
                build.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                try {
                    doc = build.build(f);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // The IOException is wrapped so that constructors declare only JDOMException.
                    throw new JDOMException(file + " not Found");
                }
            }
            else {
                // A missing file is not an error: an empty document with the given root name is
                // started, and nothing reaches disk until write.
                doc = new Document();
                doc.setRootElement(new Element(root));
            } 
        }
        else {
            SAXBuilder build = new SAXBuilder();
            build.setFeature("http://xml.org/sax/features/external-general-entities", false);
            build.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            try {
                doc = build.build(url);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw new JDOMException(file + " not Found");
            }            
        }
    }

    synchronized public void write() throws IOException {
        String bakName = null;
        FileOutputStream out = null;
        try {     
            FileUtil fu = new FileUtil();  
            // The current file is moved aside first; the returned name is used below to move it
            // back if writing fails.
            bakName = fu.backupRename(file);
            out = new FileOutputStream(file); 
            // EUC-KR, tab indent, trimmed text and the platform line separator; getDoc builds the
            // same format.
            Format fm = Format.getPrettyFormat().setEncoding("EUC-KR");
            fm.setTextMode(Format.TextMode.TRIM);
            fm.setIndent("\t");
            fm.setLineSeparator(System.getProperty("line.separator"));
            XMLOutputter serializer = new XMLOutputter(fm); 
            serializer.output(doc, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            if ( out != null ) try { out.close(); } catch (IOException ce) {}
            // On failure the backup is renamed over the partly written file before the exception
            // is rethrown.
            if ( bakName != null ) {
                 File f = new File(bakName);
                 f.renameTo(new File(file));
            }
            System.err.println(e);
            throw e;
        }
    }
    
    public String getDoc(String path) throws JDOMException { 
        return getDoc(path, "EUC-KR");
    }
    
    public String getDoc(String path, String charSet) throws JDOMException {
        Format fm = Format.getPrettyFormat().setEncoding(charSet);
        fm.setTextMode(Format.TextMode.TRIM);
        fm.setIndent("\t");
        fm.setLineSeparator(System.getProperty("line.separator"));
        XMLOutputter serializer = new XMLOutputter(fm); 
          
            try {
                XPath xPath = XPath.newInstance(path);
                // All selected nodes are serialized in document order into one string; any failure
                // is rethrown as JDOMException.
                List list = xPath.selectNodes(doc);
                return serializer.outputString(list);
            } catch(Exception e) {
                System.err.println(e);
                throw new JDOMException(e.getMessage());
            }
    }
    
    /**
     * Each child of the root becomes a map entry keyed by its tag name, with a later same-named
     * dataset overwriting an earlier one. Example: <r><emp><row id="1" nm="a"/><row id="2"
     * nm="b"/></emp></r> gives "emp" with columns {id, nm} and rows {1, a} and {2, b}.
     */
    public HashMap getResultSetMap() throws Exception {
        HashMap resultMap = new HashMap(); 
        
        // Set from the first row of each dataset and used for every later row of that dataset.
        boolean hierarchy = false;
        //Root
        Element rTag  = doc.getRootElement();
        
        //Dateset List
        List dataset =  rTag.getChildren();
        
        //DateSet만큼 map에 Set
        for ( int i=0; i < dataset.size(); i++) {
            Element data = (Element)dataset.get(i);
            String name = data.getName();
            
            //columns, rs 선언 초기화
            String[] columns = null;
            ResultSetWrapper rs = null;
             
            //row List
            List children = this.getDataset(data);
            if ( children == null || children.size() == 0 ) {
                // An empty dataset still gets an entry, a wrapper built with nulls.
                rs = new ResultSetWrapper(null, null, null);
            } else {
                for ( int j=0; j<children.size(); j++ ) {
                    Element row = getRowElement((Element)children.get(j));
                    // Children with no row element beneath them are skipped; if none has one, rs
                    // stays null and null is stored for this name.
                    if ( row != null) { 
                        //첫 row에서 columns와 values 구함  
                        if ( columns == null ) {
                            // The first row fixes the columns; later rows only add values matched
                            // by position, so they need the same shape.
                            columns = getVar(row);
                            hierarchy = hasHierarchy(row);
                            String[] values = getVal(row, hierarchy);
                            rs = new ResultSetWrapper(columns, values, null);
                        } else {
                            rs.addRow(getVal(row, hierarchy));
                        }
                    }
                }
            }
            resultMap.put(name, rs);
        }
        return resultMap;
    }
    
    /**
     * If the first child's name contains "dataset", the rows are that first child's children only;
     * otherwise data's own children are the rows.
     */
    private List getDataset(Element data) {
        List children = data.getChildren();
        if ( children != null && children.size() > 0 ) {
        	Element first = (Element)children.get(0);
        	if ( first.getName().indexOf("dataset") >= 0 ) {
        		return first.getChildren();
        	} else {
        		return children;
        	}
        } else {
        	return children;
        }
    }
    
//  가장 처음만 가져온다. 
    private Element getRowElement(Element child) {
    	// Any element whose name contains "row" matches; otherwise the search goes down first
    	// children only, so <item><x/><row/></item> returns null because x has no children.
    	if ( child.getName().indexOf("row") >= 0 ) {
    		return child;
    	}
    	List children = child.getChildren();
    	if ( children != null &&  children.size() != 0) {
    		return getRowElement((Element)children.get(0));
    	} else {
    		return null;
    	}   
    }
    
    /**
     * Column names come from child element names when the row has children, otherwise from its
     * attribute names in document order.
     */
    private String[] getVar(Element row) {
        String[] vars = null;
        List children =  row.getChildren();
        if ( children.size() == 0 ) {
            children = row.getAttributes();
            vars = new String[children.size()];
            for ( int i=0; i < children.size(); i++ ) {
                Attribute attr = (Attribute)children.get(i);
                vars[i] = attr.getName();
            }
            return vars;
        }	
        
        vars = new String[children.size()];
        for ( int i = 0; i < children.size(); i++ ) {
            Element element = (Element) children.get(i);
            vars[i] = element.getName();
        }
        return vars;
    }
    
    /**
     * Mirrors getVar: attribute values when there is no hierarchy, otherwise each child element's
     * text.
     */
    private String[] getVal(Element row, boolean hierarchy) {
        String[] vals = null;	    
        List children = null;	    
        if ( !hierarchy ) {
            children = row.getAttributes();
            vals = new String[children.size()];
            for ( int i=0; i < children.size(); i++ ) {
                Attribute attr = (Attribute)children.get(i);
                vals[i] = attr.getValue();
            }	    	
            return vals;
        }
        
        children = row.getChildren();
        vals = new String[children.size()];	
        for ( int i = 0; i < children.size(); i++ ) {
            Element element = (Element) children.get(i);
            vals[i] = element.getText();
            
        } 
        return vals; 
    }
    
    /**
     * True when the row has at least one child element, meaning values are read from child text
     * rather than attributes.
     */
    private boolean hasHierarchy(Element row) {
    	List children =  row.getChildren();
    	if ( children != null && children.size() != 0 ) {
    		return true;
    	} else {
    		return false;
    	}
    }
}
