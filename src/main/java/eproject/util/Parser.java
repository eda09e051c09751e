/*
 * Evaluates text conditions against a DataDictionary of values and result sets. checkTest first
 * turns each innermost parenthesised block into true or false by recursion. It then evaluates the
 * leftmost operation, puts its result text in place of that operation and evaluates the rest
 * again, so chains are read left to right. parseExp turns operands into values, and execExp2
 * compares them.
 */
package eproject.util;

import eproject.Sys;
import eproject.sql.ResultSetWrapper;
import eproject.sql.SQLManagerException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Parser 
{
	private DataDictionary dic = null;
		
	public Parser(DataDictionary dic)
	{
		this.dic = dic;
	}
	
	//테스트식을 평가해 참/거짓을 반환한다. 괄호 블록은 먼저 재귀로 평가한다.
	public boolean checkTest(String test) 
		throws ParserException
	{
		test = test.replaceAll("!exist", "notExist");
		String result=null;
		// blockExp can also match empty text, so the loop steps on until it reaches a block
		// holding no further parentheses. In x|(a=b), that block is (a=b). A test with an
		// unbalanced "(" finds no block and evaluates to false.
		String blockExp = "(\\([^()]+\\))?";
		String regExp = "#이항 관계 연산  : 1-2,3,4\t\t\t   \n(([^!>=<&|]+)([!>=<]+)([^!>=<&|]+))|#식 논리연산자 (이항 관계연산) : 5-6,7,(8-9,10,11)\t\t   \n(([^!>=<&|]+)([&|])(([^!>=<&|]+)([!>=<]+)([^!>=<&|]+)))|#이항 논리 연산  : 12-13,14,15\t\t   \n(([^!>=<&|]+)([&|])([^!>=<&|]+))|#존재연산  : 16,17,18,19,20\t\t   \n((exist\\s+\\$([^!>=<&|]+))|(\\notExist\\s+\\$([^!>=<&|]+)))|#식 : 21\t\t\t\t\t       \n([^!>=<&|]+)";
		if(test.indexOf("(") >= 0)
		{
			Pattern p = Pattern.compile(blockExp,Pattern.COMMENTS|Pattern.MULTILINE);
			Matcher pm = p.matcher(test);
			while(pm.find()) 
			{
				if(pm.group(1) != null) 
				{
					test = test.substring(0,pm.start())+checkTest(test.substring(pm.start()+1,pm.end()-1))+test.substring(pm.end());
					//넘어 갈때 처리한 test를 다시 checkTest()문에 넣어서 처리하도록 한다.
					return checkTest(test);
				}
			}
		}
		else
		{
			// COMMENTS mode ignores the whitespace and # notes inside regExp. Alternatives are
			// tried in order at the leftmost position, so $a=1&$b=2 first matches the relation
			// $a=1. After that part is replaced, true&$b=2 matches the form held in groups 5 to
			// 11.
			Pattern p = Pattern.compile(regExp,Pattern.COMMENTS|Pattern.MULTILINE);
			Matcher pm = p.matcher(test);
			if(pm.find())
			{
				// A lone operand, such as the true left after a replacement, becomes the result
				// through parseExp.
				if(pm.group(21) != null)
				{
					result = parseExp(pm.group(21)); 
				}
				else if(pm.group(18) != null)
				{
					// exist $name is true when the dictionary holds a non-null object under name.
					if(dic.getObject(pm.group(18)) != null)
					{
						result = "true";
					}
					else
					{
						result = "false";
					}	
				}
				else if(pm.group(20) != null)
				{
					if(dic.getObject(pm.group(20)) == null)
					{
						result = "true";
					}
					else
					{
						result = "false";
					}	
				}
				else if(pm.group(12) != null) 
				{
					if("&".equals(pm.group(14)))
					{
						result = execExp(pm.group(13)) && execExp(pm.group(15)) ? "true":"false";
					}
					else 
					{
						result = execExp(pm.group(13)) || execExp(pm.group(15))  ? "true":"false";
					}
				}
				else if(pm.group(1) != null) 
				{
					result = execExp2(pm.group(2),pm.group(3),pm.group(4));
				}
				else if(pm.group(5) != null) 
				{
					if("&".equals(pm.group(7)))
					{
						result = execExp(pm.group(6)) 
									&& new Boolean(execExp2(pm.group(9),pm.group(10),pm.group(11))).booleanValue() ? "true":"false";
					}
					else 
					{
						result = execExp(pm.group(6)) 
									|| new Boolean(execExp2(pm.group(9),pm.group(10),pm.group(11))).booleanValue() ? "true":"false";
					}
				}
				else 
				{
					throw new ParserException("not matched.");
				}
				// When the match stops short of the end, its result replaces the matched text and
				// the remainder is evaluated again. Otherwise the result string is converted to
				// the final boolean.
				if(pm.end() < test.length())
				{
					test = result + test.substring(pm.end());
					return checkTest(test);
				}
			}
		}
		return new Boolean(result).booleanValue(); 
	}
	
	/**
	 * Operands take these forms: $name reads the dictionary, and exist $name or notExist $name
	 * tests for an object, with the offsets skipping the "$". key@:n reads column n and key@col
	 * reads a named column, both from the first row of result set key. Anything else, e.g. 10, is
	 * returned as literal text.
	 */
	private String parseExp(String exp)
	{
		int i=0;
		exp = exp.trim();
		if(exp.startsWith("$"))
		{
			return dic.get(exp.substring(1));
		}
		else if(exp.startsWith("exist "))
		{
			if(dic.getObject(exp.substring(7)) != null)
			{
				return "true";
			}
			else
			{
				return "false";
			}
		}
		else if(exp.startsWith("notExist "))
		{
			if(dic.getObject(exp.substring(10)) == null)
			{
				return "true";
			}
			else
			{
				return "false";
			}
		}
		else if((i = exp.indexOf("@:")) > 0)
		{
			String key = exp.substring(0,i);
			String pos = exp.substring(i+2);
			try
			{
				ResultSetWrapper rs = dic.getResultSetMap() == null ? null : (ResultSetWrapper)dic.getResultSetMap().get(key);
				if(rs == null || !rs.first())
				{
					return exp;
				}
				return rs.getValue(Integer.parseInt(pos));
			}
			catch(SQLManagerException e) 
			{
				Sys.err.print(e.getMessage());
				return exp;
			}
		}
		else if((i = exp.indexOf("@")) > 0)
		{
			String key = exp.substring(0,i);
			String name = exp.substring(i+1);
			ResultSetWrapper rs = dic.getResultSetMap() == null ? null : (ResultSetWrapper)dic.getResultSetMap().get(key);
			if(rs != null && rs.first())
			{
				return rs.getValue(name);	
			}
		}
		return exp;
	}
	
	/**
	 * Only text equal to "true", ignoring case, counts as true; null and any other text are false.
	 */
	private boolean execExp(String exp)
	{
		return new Boolean(parseExp(exp)).booleanValue();
	}
	
	private String execExp(String left, String op, String right)
		throws ParserException
	{
		String leftValue = parseExp(left);
		String rightValue = parseExp(right);
		if(leftValue == null || rightValue == null) return "false";
		int result = leftValue.compareTo(rightValue);
		if(result < 0 && ("<".equals(op) || "<=".equals(op) || "!=".equals(op)))
		{
			return "true";
		}
		else if(result == 0 && ("=".equals(op) || "<=".equals(op) || ">=".equals(op)))
		{
			return "true";
		}
		else if(result > 0 && (">".equals(op) || ">=".equals(op) || "!=".equals(op)))
		{
			return "true";
		}
		else if("<=".equals(op) || ">=".equals(op) || "!=".equals(op) || op.length() < 2)
		{
			return "false";
		}
		throw new ParserException("operator error");
	}

	//숫자인 경우 크기비교하기 위해 만듦
	private String execExp2(String left, String op, String right)
		throws ParserException
	{
		String leftValue = parseExp(left);
		String rightValue = parseExp(right);
		if(leftValue == null || rightValue == null) return "false";
		
		int result = 0;
		// A numeric comparison needs both sides to be unsigned decimals. A dot on either side
		// compares them as float, otherwise as long, so 9 < 10 holds although string order would
		// put "9" after "10". A value too long for long makes parseLong throw.
		Pattern p = Pattern.compile("^[0-9]+\\.?[0-9]*$");
		Matcher m = p.matcher(leftValue);
        if(m.find() && p.matcher(rightValue).find())
		{
        	if(leftValue.indexOf(".")>0 || rightValue.indexOf(".")>0) {
	        	float fLeft= Float.parseFloat(leftValue);
	        	float fRight= Float.parseFloat(rightValue);
	        	if(fLeft > fRight) {
	        		result = 1;
	        	}
	        	else if(fLeft < fRight) {
	        		result = -1;
	        	}
	        	else {
	        		result = 0;	        			
	        	}
        	}
        	else {
	        	long lLeft= Long.parseLong(leftValue);
	        	long lRight= Long.parseLong(rightValue);
	        	if(lLeft > lRight) {
	        		result = 1;
	        	}
	        	else if(lLeft < lRight) {
	        		result = -1;
	        	}
	        	else {
	        		result = 0;	        			
	        	}
        	}
		}
        else {
        	result = leftValue.compareTo(rightValue);        	
        }
        System.out.println("leftValue="+leftValue+", rightValue="+rightValue+", result="+result+", op="+op);
        
		// An operator that does not hold, such as < when the left side is larger, gives "false".
		// An unlisted two-character operator such as == throws ParserException even when both
		// sides are equal.
		if(result < 0 && ("<".equals(op) || "<=".equals(op) || "!=".equals(op)))
		{
			return "true";
		}
		else if(result == 0 && ("=".equals(op) || "<=".equals(op) || ">=".equals(op)))
		{
			return "true";
		}
		else if(result > 0 && (">".equals(op) || ">=".equals(op) || "!=".equals(op)))
		{
			return "true";
		}
		else if("<=".equals(op) || ">=".equals(op) || "!=".equals(op) || op.length() < 2)
		{
			return "false";
		}
		throw new ParserException("operator error");
	}
}
