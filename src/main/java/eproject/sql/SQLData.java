/*
 * Holds the result of comparing values for a caller: a maximum and minimum with their names
 * (RowSet.getMVColumn fills these four), sums, a flat string array, a three-level string group
 * array, index fields, lists and a key-value map. Its getters turn the stored arrays into lists or
 * double arrays, and getMaxAtGroup scans the group array to set max and maxName itself.
 */
package eproject.sql;

import java.util.ArrayList;
import java.util.HashMap;

public class SQLData
{
	private double max;
	private double min;
	/**
	 * Names start as empty strings, so reading them before any setter or scan gives "" rather than
	 * null.
	 */
	private String maxName = "";
	private String minName = "";
	private double[] sum;
	private String[] stringArray;
	/**
	 * Indexed [group][entry][field]; getDoubleGroupArray and getMaxAtGroup read one field position
	 * from every entry of every group.
	 */
	private String[][][] stringGroupArray;
	private ArrayList mapList;
	private ArrayList groupValue;
	private ArrayList keyValue;
	private int maxIndex;
	private int minIndex;
    private HashMap valueMap = new HashMap();
    
	
	public ArrayList getGroupValue()
	{
		return groupValue;
	}//end getter
	
	public void setGroupValue(ArrayList groupValue)
	{
		this.groupValue = groupValue;
	}//end setter
	
	public ArrayList getKeyValue()
	{
		return keyValue;
	}//end getter
	
	public void setKeyValue(ArrayList keyValue)
	{
		this.keyValue = keyValue;
	}//end setter
	
	public ArrayList getMapList()
	{
		return mapList;
	}
	
	public void setMapList(ArrayList mapList)
	{
		this.mapList = mapList;
	}//end setter
	
	public double getMax()
	{
		return max;
	}
	
	/**
	 * The cast truncates toward zero, e.g. 3.9 gives 3 and -2.7 gives -2; the -Double.MAX_VALUE
	 * left by a scan that found nothing becomes Integer.MIN_VALUE.
	 */
	public int getIMax()
	{
	    return (int)max;
	}
	
	public String getISMax()
	{
	    return ""+(int)max;
	}
	
	public void setMax(double max)
	{
		this.max = max;
	}
	
	public String getMaxName()
	{
		return maxName;
	}
	
	public void setMaxName(String maxName)
	{
		this.maxName = maxName;
	}
	
	public double getMin()
	{
		return min;
	}
	
	public int getIMin()
	{
	    return (int)min;
	}
	
	public String getISMin()
	{
	    return ""+(int)min;
	}
	
	public void setMin(double min)
	{
		this.min = min;
	}
	
	public String getMinName()
	{
		return minName;
	}
	
	public void setMinName(String minName)
	{
		this.minName = minName;
	}
	
	public Object getValue(String key)
	{
		return valueMap.get(key); 
	}//end getValue
	
	public void setValue(String key,Object value)
	{
		valueMap.put(key,value);
	}//end setValue
	
	public double[] getSum()
	{
		return sum;
	}//end getter
	
	public void setSum(double[] sum)
	{
		this.sum = sum;
	}//end setter
	
	/**
	 * setSum must be called first: a null sum array throws NullPointerException here.
	 */
	public ArrayList getSumList()
	{
		ArrayList list = new ArrayList();
		for(int i = 0; i < sum.length; i++)
		{
			list.add(new Double(sum[i]));
		}//end for
		return list;
	}//end getSumList
	
	public String[] getStringArray()
	{
		return stringArray;
	}//end getter
	
	public void setStringArray(String[] stringArray)
	{
		this.stringArray = stringArray;
	}//end setter
	
	public ArrayList getStringArrayList()
	{
		ArrayList list = new ArrayList();
		for(int i = 0; i < stringArray.length; i++)
		{
			list.add(stringArray[i]);
		}//end for
		
		return list;
	}//end getStringArrayList
	
	public String[][][] getStringGroupArray()
	{
		return stringGroupArray;
	}//end getter
	
	/**
	 * Flattens one field row-major: group i, entry j goes to slot i * (entries per group) + j, so
	 * with 2 groups of 3 entries group 1, entry 2 lands in slot 5 of 6. The size comes from group
	 * 0's entry count; a missing or non-numeric field gives 0.
	 */
	public double[] getDoubleGroupArray(int index)
	{
		double[] result = new double[stringGroupArray.length * stringGroupArray[0].length];
		for(int i = 0; i < stringGroupArray.length; i++)
		{
			for(int j = 0; j < stringGroupArray[i].length; j++)
			{
				try
				{
					result[i * stringGroupArray[i].length + j] = 
						Double.parseDouble(stringGroupArray[i][j][index]);
				}
				catch(Exception e)
				{
					result[i * stringGroupArray[i].length + j] = 0;
				}//end try
			}//end for
		}//end for
		return result;
	}//end getDoubleGroupArray
	
	public void setStringGroupArray(String[][][] stringGroupArray)
	{
		this.stringGroupArray = stringGroupArray;
	}//end setter
	
	public ArrayList getStringGroupArrayList()
	{
		ArrayList list = new ArrayList();
		
		for(int i = 0; i < stringGroupArray.length; i++)
		{
			ArrayList child = new ArrayList();
			for(int j = 0; j < stringGroupArray[i].length; j++)
			{
				ArrayList value = new ArrayList();
				for(int k = 0; k< stringGroupArray[i][j].length; k++)
				{
					value.add(stringGroupArray[i][j][k]);
				}//end for
				child.add(value);
			}//end for
			list.add(child);
		}//end for
		
		return list;
	}//end getStringGroupArrayList
	
	/**
	 * Any element that is null or not a number becomes 0, so the result is always as long as
	 * stringArray.
	 */
	public double[] getDoubleArray()
	{
		double[] result = new double[stringArray.length];
		for(int i = 0; i < stringArray.length; i++)
		{
			try
			{
				result[i] = Double.parseDouble(stringArray[i]);
			}
			catch(Exception e)
			{
				result[i] = 0;
			}//end try
		}//end for
		return result;
	}//end getDoubleArray
	
	/**
	 * Stores rather than returns its result: max is reset, every entry's field vIndex is parsed,
	 * and the largest sets max and maxName from field nIndex of that entry. Unparsable entries are
	 * skipped and the first of equal values wins; if none parse, max stays -Double.MAX_VALUE and
	 * maxName is left unchanged.
	 */
	public void getMaxAtGroup(int vIndex,int nIndex)
	{
		double value = 0.0;
		max = -Double.MAX_VALUE;
		
		for(int i = 0; i < stringGroupArray.length; i++)
		{
			for(int j = 0; j < stringGroupArray[i].length; j++)
			{
				try
				{
					value = Double.parseDouble(stringGroupArray[i][j][vIndex]);
					if(max < value)
					{
						max = value;
						maxName = stringGroupArray[i][j][nIndex];
					}
				}
				catch(Exception e)
				{
					
				}//end try
			}//end for
		}//end for
	}//end getMaxAtGroup
	
	public int getMaxIndex()
	{
		return maxIndex;
	}//end getMaxIndex
	
	public void setMaxIndex(int maxIndex)
	{
		this.maxIndex = maxIndex;
	}//end setMaxIndex
	
	public int getMinIndex()
	{
		return minIndex;
	}//end getMinIndex
	
	public void setMinIndex(int minIndex)
	{
		this.minIndex = minIndex;
	}//end setMinIndex
	
	public int getIntMax()
	{
	    return (int)max;
	}
	
	public int getIntMin()
	{
	    return (int)min;
	}	
}//end class
