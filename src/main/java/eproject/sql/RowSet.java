package eproject.sql;

import eproject.Sys;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class RowSet
{
   private String[] row;
   private String[] columnName = null;
   private HashMap nameToPosition;
   DecimalFormat df = new DecimalFormat("#,###,###,###");       //숫자 format
   DecimalFormat ff = new DecimalFormat("#,###,###,###.##");    //float format
	
	/**
	 * 생성자
	 * @param columnName 컬럼이름의 배열
	 * @param row 컬럼의 값을 저장한배열
	 * @param nameToPosition 컬럼이름과 배열의 index하는 data dictionary
	 */
	public RowSet(String[] columnName,String[] row,HashMap nameToPosition)
	{
		this.row = row;
		this.nameToPosition = nameToPosition;
		this.columnName = columnName;
	}//end constructor

	/**
	 * 컬럼 index값을 이용하여 컬럼의 값을 가져온다.
	 * @param index 0보다큰값
	 */
	public String get(int index)
	{
		return row[index - 1];
	}//end get(int)

	/**
	 * 이름을 이용해서 값을 가져온다.
	 * @param name 컬럼이름
	 */
	public String get(String name)
	{
		int index = 0;
		if (name == null) return "";
		name = name.toLowerCase();
		String position = (String)nameToPosition.get(name);
		if (position != null)
		{
			index = Integer.parseInt(position);
		}//end if
		return row[index - 1];
	}//end get(String)

	/**
	 * 컬럼의 값을 int형으로 return
	 * @param name 컬럼이름
	 * @return 0이면 empty값이 int형으로 변환 된것
	 */
	public int getInt(String name)
	{
		String value = get(name);
		if(value != null && value.length() > 0)
		{
			return Integer.parseInt(value);
		}
		else
		{
			return 0;
		}//end if
	}//end getInt

	/**
	 * 컬럼의 값을 double형으로 return
	 * @param name 컬럼이름
	 * @return 0.0이면 empty값이 double형으로 변환 된것
	 */
	public double getDouble(String name)
	{
		String value = get(name);
		if(value != null && value.length() > 0)
		{
			return Double.parseDouble(value);
		}
		else
		{
			return 0.0;
		}//end if
	}//end getDouble

	/**
	 * 이름을 이용해서 값을 가져오는 함수 컬럼이없으면 에러발생
	 * @param name 컬럼이름
	 * @return 컬럼의 값
	 */
	public String getValue(String name)
	{
		int index = 0;
		if (name == null) return "";
		String tmp = name.toLowerCase();
		String position = (String)nameToPosition.get(tmp);
		if (position != null)
		{
			index = Integer.parseInt(position);
		}//end if
		
		String result = null;
		    
		try
		{
			result = row[index - 1];
		}
		catch(Exception e)
		{
			Sys.err.print("\""+name+"\" column is not defined");			
		}//end try
		
		return result == null ? "" : result;
	}//end getValue

	/**
	 * 컬럼의 값을 숫자 체계로 변환시켜서 return한다.
	 * @param name 컬럼이름
	 * @return 숫자 format
	 */
	public String getNumFormat(String name)
	{
		String value = getValue(name);
		return value.length() == 0 ? value : df.format(Double.parseDouble(value));
	}//end getNumFormat
	
	/**
	 * 컬럼의 값을 실수형 format으로 변환시켜서 return
	 * @param name 컬럼이름
	 * @return 실수형 format
	 */
	public String getFloatFormat(String name)
	{
		String value = getValue(name);
		return value.length() == 0 ? value : ff.format(Double.parseDouble(value));
	}//end getFloatFormat
	
	/**
	 * 컬럼의 값을 날짜 format으로 변환시켜서 return
	 * @param name 컬럼이름
	 */
	public String getDateValue(String name)
	{
		String tmp = getValue(name);
		int len = tmp.length();
		if (len < 10) return tmp;
		
		if (len > 19)
		{
			tmp = tmp.substring(0, 19);
		}
		else
		{
			tmp = tmp.substring(0, len);
		}//end if
		
		String year = tmp.substring(0, 4);
		String month = tmp.substring(5, 7);
		String date = tmp.substring(8, 10);
		String hh = "";
		String mm = "";
		String ss = "";
		
		
		if (len >= 13) hh = tmp.substring(11, 13);
		if (len >= 16) mm = tmp.substring(14, 16);
		if (len >= 19) ss = tmp.substring(17, 19);
		
		String format = "yyyy년 mm월 dd일";
		
		format = format.replaceAll("(yyyy|YYYY)", year);
		format = format.replaceAll("mm", month); 
		format = format.replaceAll("(dd|DD)", date);
		format = format.replaceAll("(hh|HH)", hh);
		format = format.replaceAll("MM", mm);
		format = format.replaceAll("(ss|SS)", ss);
		
		return format;
	}//end getDateValue

	/**
	 * 컬럼들중에서 가장 큰값을 갖고 있는 컬럼 index값을 return한다.
	 * @param names 컬럼이름의 array
	 * @return 가장 큰 컬럼의 index값
	 */	
	public int getMaxIndex(String[] names)
	{
		int maxColumn = 0;
		double max = -Double.MAX_VALUE;
		double value;
		for (int j = 0; j < names.length; j++)
		{
			value = Double.parseDouble(getValue(names[j]));
			if (value > max)
			{
				max = value;
				maxColumn = j;
			}
		}//end for
		return maxColumn;
	}//end getMaxIndex

	/**
	 * 컬럼들 중에서 가장 큰값을 갖고 있는 한글명을 return 한다.
	 * @param columnNames 컬럼이름의 array
	 * @param logicName 컬럼한글이름의 array
	 * @return 가장 큰값의 컬럼한글이름
	 */
	public String getMaxName(String[] columnNames,String[] logicName)
	{
		int maxColumn = 0;
		double max = -Double.MAX_VALUE;
		double value;
		for (int j = 0; j < columnNames.length; j++)
		{
			value = Double.parseDouble(getValue(columnNames[j]));
			if (value > max)
			{
				max = value;
				maxColumn = j;
			}
		}//end for
		return logicName[maxColumn];
	}//end getMaxName

	/**
	 * 컬럼명들중에서 가장 작은값을 가지고 있는 한글명을 return 
	 * @param columnNames 컬럼이름의 array
	 * @param logicName 컬럼
	 * @return 가장 작은값의 한글명
	 */
	public String getMinName(String[] columnNames,String[] logicName)
	{
		int minColumn = 0;
		double min = Double.MAX_VALUE;
		double value;
		for (int j = 0; j < columnNames.length; j++)
		{
			value = Double.parseDouble(getValue(columnNames[j]));
			if (value < min)
			{
				min = value;
				minColumn = j;
			}
		}
		
		return logicName[minColumn];
	}//end getMinName

	/**
	 * 컬럼들중에서 가장 큰값을 갖고있는 컬럼명을 return  
	 * @param columnNames 컬럼명들 , 로구분
	 * @return 가장 큰값을 갖고있는 컬럼명
	 */
	public String getMax(String columnNames)
	{
		ArrayList nameList = new ArrayList();
		ArrayList valueList = new ArrayList();
		StringTokenizer st = new StringTokenizer(columnNames,", ");
		String name;
		while (st.hasMoreTokens())
		{
		    name = st.nextToken();
		    valueList.add(getValue(name));
		    nameList.add(name);
		}//end while
		
		int maxColumn = 0;
		double max = -Double.MAX_VALUE;
		double value;
		
		for (int j = 0; j < valueList.size(); j++)
		{
			value = Double.parseDouble((String)valueList.get(j));
			if (value > max)
			{
				max = value;
				maxColumn = j;
			}
		}//end for
		
		return (String)nameList.get(maxColumn);
	}//end getMax

	/**
	 * 가장 큰값을 갖고있는 column name
	 */
	public String getMaxColumn()
	{
		int iColumn = 0;

		double max = -Double.MAX_VALUE;
		double value;
		for (int j = 0; j < row.length; j++)
		{
			value = Double.parseDouble(row[j]);
			if (value > max)
			{
				max = value;
				iColumn = j;
			}//end if
		}//end for
		
		return columnName[iColumn];
	}//end getMaxColumn

    /**
     * 파라미터의 col에서 최대값과 해당colum을 찾는다.
     * @param names 컬럼명들 , 로구분
     */
    public SQLData getMVColumn(String names)
	{
	    ArrayList indexList = new ArrayList();
	    ArrayList nameList = new ArrayList();
	    StringTokenizer st = new StringTokenizer(names.toLowerCase(),", ");
	    while(st.hasMoreTokens())
	    {
	        String token = st.nextToken();
	        String position = (String)nameToPosition.get(token);
	        indexList.add(position);
	        nameList.add(token);
	    }//end while
		
		int index;
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		double value;
		String maxNm="";
		String minNm="";
		for (int j = 0; j < indexList.size(); j++)
		{
            index = Integer.parseInt((String)indexList.get(j));
			try
			{
			    value = Double.parseDouble(row[index - 1]);
			}
			catch(Exception e)
			{
			    continue;
			}//end try
			
			if (value > max)
			{
				max = value;
				maxNm = (String)nameList.get(j);
			}//end if
			if (value < min)
			{
			    min = value;
			    minNm= (String)nameList.get(j);
			}//end if
		}//end for
		SQLData sd = new SQLData();
		sd.setMax(max);
		sd.setMaxName(maxNm);
		sd.setMin(min);
		sd.setMinName(minNm);
		return sd;
	}//end getMVColumn
	
}//end class
