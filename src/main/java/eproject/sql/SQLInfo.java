/*
 * Holds one SQL statement definition and builds its text from XML macro and condition elements
 * against a caller's dictionary. getQuery(dic) first expands every macro, repeated per its loop
 * count, into mDic under the macro's id, then appends the text of each condition whose test
 * passes, filling ${name} placeholders through bindDictionary, which reads mDic before the
 * caller's dictionary. Param children of included conditions become bind values for getValues, and
 * a condition's condVar/condValue is written back into the caller's dictionary. bindDictionary
 * relies on the dictionary field that getQuery sets first.
 */
package eproject.sql;

import eproject.Sys;
import eproject.util.DataDictionary;
import eproject.util.Parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class SQLInfo
{
	private String id;
	private String query;
	private String type;
	private String test;
	private String vars;
	private String pos;
	private String resultSet = "wrapper";
	private int count;
	private int skipCount;
	/**
	 * -1 means the count has not been set.
	 */
	private int inParameterCount = -1;
	private int outParameterCount = -1;

	private ArrayList macros;
	private ArrayList conditions;

	/**
	 * Bind values of the latest build; getQuery starts a new list, dropping those of any earlier
	 * call.
	 */
	private ArrayList valueBuff = null;
	
	private DataDictionary dictionary;//조건의 fail/success가 실행되면 조건의 var 와 value를 추가한다.
    /**
     * Expanded macro text keyed by macro id; it lasts as long as this object, each build
     * overwriting the ids it expands.
     */
    private DataDictionary mDic = new DataDictionary();

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setQuery(String query)
	{
		this.query = query;
	}
	
	public String getQuery()
	{
		return this.query;
	}
    
	
	/**
	 * query return
	 */
	public String getQuery(DataDictionary dic)
	{
		valueBuff = new ArrayList();
		StringBuffer sb = new StringBuffer();
		//data dictionary 설정
		this.dictionary = dic;
		
		//macro parsing
		for(int i = 0; macros != null && i < macros.size(); i++)
		{
			Element macro = ((Element) macros.get(i));
			String id = macro.getAttributeValue("id");
			String macroSql = macro.getTextTrim();
			String inMacro = macro.getChildTextTrim("inMacro");
			String loopCount = macro.getAttributeValue("loopCount");
			int loopCnt = 0;
			int n = 0;
			
			if(loopCount != null)
			{
				// A loopCount starting with $ names a dictionary entry, read with "0" as default.
				if(loopCount.startsWith("$"))
				{
					loopCount = dictionary.get(loopCount.substring(1),"0");	
				}//end if
				
				loopCnt = Integer.parseInt(loopCount);
			}//end if
			
			StringBuffer mSb = new StringBuffer();
			// With no loopCount the body runs once with # replaced by nothing. With loopCount 3, n
			// goes 1 to 3, so ${col#} yields col1, col2, col3, and inMacro is placed between
			// copies, not before the first.
			n = loopCnt >= 1 ? 1 : 0;
			//else loopCount(0)인 부분
			//if loopCount (1)이상
			do
			{
				if(n > 1 && inMacro != null)
				{
					mSb.append("\n").append(inMacro).append("\n");
				}//end if
				mSb.append(bindDictionary(macroSql,(n==0?"":(""+n))));
			}
			while(++n <= loopCnt);
			
			// Stored before the next macro is expanded, so a later macro or any condition can
			// insert this text with ${id}.
			mDic.set(id, mSb.toString());
		}//end for
		
		//condition parsing
		for(int i = 0; conditions != null &&i < conditions.size(); i++)
		{
			Element condition = (Element)conditions.get(i);
			String key = condition.getAttributeValue("test");
			
			// A condition without a test is always included; one whose test is false or throws is
			// skipped, the error only printed.
			if(key != null && key.length() > 0)
			{
				Parser parser = new Parser(dic);
				try
                {
					if(!parser.checkTest(key))continue;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Sys.err.print("문번오류:"+key);
                    continue;
                }//end try
			}//end if
			sb.append(" ").append(bindDictionary(condition.getTextTrim(),""));
			
			// Param texts are queued in the order their conditions are appended.
			List params = condition.getChildren("param");
			for(int j=0; params!=null && j<params.size(); j++)
			{
				Element param = (Element)params.get(j);
				addParameter(param.getTextTrim());
			}//end for
			
			String condVar = condition.getAttributeValue("condVar");//conditon Bag의 속성값(dic_name)의 선언
			
			String condValue = condition.getAttributeValue("condValue");
	
			// Later conditions' tests and placeholders, and the caller after return, see this
			// value.
			if( condVar != null && condVar.length() > 0 )
			{
				dictionary.set(condVar,condValue);
			}//end if
    		
		}//end for
		
		// Without conditions the query from setQuery is returned unchanged; with them it is
		// replaced by the built text, which getQuery() then returns too. Macro text reaches the
		// query only through a condition's ${id}.
		if (conditions != null) this.query = sb.toString();
		return this.query;
		
	}//end getQuery(DataDictionary)
    	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getTest()
	{
		return test;
	}
	
	public void setTest(String test)
	{
		this.test = test;
	}
	
	public String getVars()
	{
		return vars;
	}

	public void setVars(String vars)
	{
		this.vars = vars;
	}

	public String getPos()
	{
		return pos;
	}

	public void setPos(String pos)
	{
		this.pos = pos;
	}

	public String getResultSet()
	{
		return resultSet;
	}

	public void setResultSet(String resultSet)
	{
		this.resultSet = resultSet;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}
	
	public int getSkipCount()
	{
		return skipCount;
	}
	
	public void setSkipCount(int skipCount)
	{
		this.skipCount = skipCount;
	}

	public int getInParameterCount()
	{
		return inParameterCount;
	}

	public void setInParameterCount(int inParameterCount)
	{
		this.inParameterCount = inParameterCount;
	}

	public int getOutParameterCount()
	{
		return outParameterCount;
	}

	public void setOutParameterCount(int outParameterCount)
	{
		this.outParameterCount = outParameterCount;
	}

	public void addParameter(String value)
	{
		if (valueBuff == null) valueBuff = new ArrayList();
		valueBuff.add(value);
	}
	
	public ArrayList getValues()
	{
		return this.valueBuff;
	}

	public synchronized void addMacro(Element macro)
	{
		if (macros == null) macros = new ArrayList();
		macros.add(macro);
	}

	public synchronized void addCondition(Element condition)
	{
		if (conditions == null) conditions = new ArrayList();
		conditions.add(condition);
	}//end addCondition
    
    public List getConditions()
    {
        return conditions;
    }//end getConditions
		
	private String bindDictionary(String statement, String num)
	{
		
		// Text without ${ is returned untouched, skipping the regex.
		if(statement.indexOf("${") >= 0)
		{
			StringBuffer sb = new StringBuffer();
			Matcher pm = Pattern.compile("\\$\\{([^}]+)\\}")
						  .matcher(statement);
			
			while(pm.find())
			{
			
				String name = pm.group(1);
				
				if(name.indexOf("#") >= 0)
				{
					// # becomes the macro iteration number, or nothing outside a loop, so ${amt#}
					// reads amt2 on the second pass.
					name = name.replaceAll("#",num);
				}//end if
				
				String values = mDic.get(name);//macro시작						//로컬 변수 체크 (자식 dictionary)
				
				if(values == null)//macro영역이 아닌변수
				{
					values = dictionary.get(name);							//전역변수 체크 (부모 dictionary)
				}//end if
				
				if(values == null) values = "";
		
				String value;
				int colonIndex = 0;
				
				// A value like sort:id, with the colon after the first character, is an
				// indirection: the dictionary entry sort is looked up, with id passed as the
				// default to dictionary.get.
				if((colonIndex = values.indexOf(":")) > 0)
				{
					value = values.substring(0, colonIndex);
					values = values.substring(colonIndex + 1);
					value = dictionary.get(value,values);
				}
				else
				{
					value = values;
				}//end if
				
				// quoteReplacement keeps $ and backslashes in values literal rather than read as
				// group references.
				pm.appendReplacement(sb, value == null ? value : Matcher.quoteReplacement(value));
				
			}//end while
			
			pm.appendTail(sb);
			statement = sb.toString();
		}//end if
		
		return statement;
	}//end bindDictionary

	/**
	 * Lists bind values for logging: null entries are skipped, strings starting with $ are shown
	 * as the dic object named by the rest, and others as written.
	 */
	public String toString(DataDictionary dic)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("SQLInfo:[\n");
		sb.append("\tid=").append(id);
		if(valueBuff != null)
		{
			sb.append("\n\tparam=");
			for(int i = 0; i < valueBuff.size(); i++)
			{
				Object name = valueBuff.get(i);
				if (name == null) continue;
				
				
				sb.append("\n\t\t").append(name).append("=");
				if (name instanceof String)
				{
					if (((String)name).startsWith("$"))
					{
						sb.append(dic.getObject(((String)name).substring(1)));
					}
					else
					{
						sb.append(name);
					}//end if
				}
				else
				{
					sb.append(name.toString());
				}//end if
			}//end for
		}//end if
		
		sb.append("\n\tquery=\n\t").append(query);
		sb.append("\n]:SQLInfo\n");
		return sb.toString();
	}
	
}//end class
