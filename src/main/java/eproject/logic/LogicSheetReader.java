/*
 * Loads one logic definition from an XML logic sheet and turns its child elements into a LogicInfo
 * holding a flat, ordered sequence of ExecInfo entries. readLogic fills the resource path into the
 * file name, parses the file, and selects the logic element by id. readChild then walks that
 * element's children in document order, recursing into condition elements. Parameter values that
 * begin with "$" are looked up in the dictionary given to the constructor.
 */
package eproject.logic;

import eproject.Sys;
import eproject.util.DataDictionary;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class LogicSheetReader {

	private DataDictionary dic;
	
	/**
	 * コンストラクタ
	 * @param dic
	 */
	public LogicSheetReader(DataDictionary dic) {
		this.dic = dic;
	}
	
	/**
	 * ロジックシートを読み込む
	 * @param fileName
	 * @param logicId
	 * @return
	 */
	public LogicInfo readLogic(String fileName, String logicId)
				throws LogicException {
		Document doc = null;
		
		SAXBuilder build = new SAXBuilder();
		
		// Every "${resourcePath}" is replaced with the configured path; quoteReplacement stops any
		// "$" or "\" in that path from being read as a group reference.
		fileName = fileName.replaceAll("\\$\\{resourcePath\\}", Matcher.quoteReplacement(Sys.config.getString("resourcePath")));
		
		try {
			doc = build.build(new File(fileName));
		} catch (Exception e) {
			// Any failure while building the document, including malformed XML, is reported with
			// this same message.
			throw new LogicException(fileName + " not Found");
		}
		
		Element logic = null;
		try{
			// logicId は XPath 変数として渡す
			XPath xPath = XPath.newInstance("/logicSheet/logic[@id=$logicId]");
			xPath.setVariable("logicId", logicId);
			logic =(Element)xPath.selectSingleNode(doc);
		} catch(Exception e){
			e.printStackTrace();
			throw new LogicException(logicId + " is not defined." + "[" + fileName + "]");
		}
		// selectSingleNode returns null when no element matches, so an unknown id and an XPath
		// failure give the same message.
		if (logic == null) {
			throw new LogicException(logicId + " is not defined." + "[" + fileName + "]");
		}
		LogicInfo logicInfo = new LogicInfo();
		
		// sid is optional; when the attribute is absent setSid is not called.
		if (logic.getAttributeValue("sid") != null) {
			logicInfo.setSid(logic.getAttributeValue("sid"));
		}
		
		readChild(logicInfo, logic);
		
		return logicInfo;
	}
	
	/**
	 * 子要素を読み込み、LogicInfo に ExecInfo を追加する
	 * @param logicInfo　LogicInfo
	 * @param logic　Element
	 */
	private void readChild(LogicInfo logicInfo, Element logic)
					throws LogicException {
		List children = logic.getChildren();
		for (int i=0;i<children.size();i++){
			Element child = (Element)children.get(i);
			if(!"condition".equals(child.getName())){
				//parameters
				DataDictionary paramDic = new DataDictionary();
				List paramList = child.getChildren("param");
				for (int j=0;j<paramList.size();j++){
					Element param = (Element)paramList.get(j);
					paramDic.set(
						param.getAttributeValue("name"),
						setParameter(
							param.getAttributeValue("value"),
							param.getAttributeValue("default")
						)
					);
				}
				//exec
				String type = child.getAttributeValue("type");
				String file = child.getAttributeValue("file");
				String path = child.getAttributeValue("path");
				String alias = child.getAttributeValue("alias");
				// Each non-condition child becomes one ExecInfo built by Executor from the child's
				// type, file, path and alias attributes.
				ExecInfo execInfo  = readExec(type, file, path, alias);
				execInfo.setParameters(paramDic);
				logicInfo.addExecInfo(execInfo);
			}else{
				// 条件
				ExecInfo execInfo = new ExecInfo();
				execInfo.setType("condition");
				execInfo.setTestExp(child.getAttributeValue("test"));
				logicInfo.addExecInfo(execInfo);
				// The count is taken after the marker is added, so the marker itself is not in its
				// block. For example, if the count is 3 here and two exec children follow, it
				// becomes 5 and the block count is 2. Nested condition markers and their contents
				// also count toward the enclosing block.
				int size = logicInfo.getCount();
				readChild(logicInfo, child);
				size = logicInfo.getCount() - size;
				execInfo.setConditionBlockCount(size);
				
			}
		}
	}
	
	/**
	 * execを読み込む
	 * @return
	 */
	private ExecInfo readExec(String type,String file,String path,String alias)
						throws LogicException {

		Executor exec = new Executor(type,file,path,alias);
		
		return exec.getExecInfo();
	}
	
	/**
	 * "$" で始まる値はデータディクショナリから取得する
	 * @param value
	 * @param defaultValue
	 * @return
	 */
	private String setParameter(String value,String defaultValue){
		// The value attribute is required here because startsWith is called on it directly. For
		// example, "$user" with no "user" entry and default "$guest" returns dic.get("guest"), and
		// a default of "anon" returns "anon".
		if(value.startsWith("$")){
			String result = dic.get(value.substring(1));
			if(result==null)
				if(defaultValue != null && defaultValue.startsWith("$"))
					return dic.get(defaultValue.substring(1));
				else
					return defaultValue;
			else
			return result;
		}else
			return value;
	}
	
	
}
