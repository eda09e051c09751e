/*
 * Wraps one spreadsheet cell value, either a Boolean, a Double, a String or nothing, and converts
 * it on demand to int, double or text. Conversions never throw: unparseable text and an empty
 * value give 0, 0.0 or "".
 */
package eproject.util;

import java.math.BigDecimal;

public class ExcelData {
    /**
     * Null when built with the no-argument constructor, as is done for blank or missing cells.
     */
    private Object value;
    
    public ExcelData() {
    }
    
    public ExcelData(boolean boolVal) {
        this.value = new Boolean(boolVal);
    }
    
    public ExcelData(double doubleVal) {
        this.value = new Double(doubleVal);
    }
    
    public ExcelData(String stringVal) {
        this.value = new String(stringVal);
    }
    
    public int getInt() {
        int returnVal = 0;
        

        if ( value instanceof Boolean ) {
            if ((Boolean) value) { 
                returnVal = 1;
            }
        } else if ( value instanceof Double) {
            // The fractional part is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
            returnVal = ((Double) value).intValue();
        } else if ( value instanceof String) {
            // Text that is not a plain integer, such as "3.5", leaves the result at 0.
            try {
                returnVal = Integer.parseInt((String) value);
            } catch ( Exception e ) {
            }
        } 
        
        return returnVal;
    }
    
    public double getDouble() {
        double returnVal = 0.0;
        
        if ( value instanceof Boolean ) {
            if ((Boolean) value) {
                returnVal = 1.0;
            }
        } else if ( value instanceof Double) {
            returnVal = (Double) value;
        } else if ( value instanceof String) {
            try {
                returnVal = Double.parseDouble((String) value);
            } catch ( Exception e ) {
            }
        } 
        
        return returnVal;
    }
    
    /**
     * Numbers are rendered without exponent, and a zero-only fraction is removed: 3.0 becomes
     * "3.0" from BigDecimal and then "3", while 2.5 stays "2.5".
     */
    public String getString() {
        String returnVal = "";
        
        if ( value instanceof Boolean ) {
            return ((Boolean) value).toString();
        } else if ( value instanceof Double) {
            returnVal = BigDecimal.valueOf((Double) value).toPlainString();
            
            // A value such as 1e20 has a plain form with no dot, so i is -1 and the full digit
            // string is returned at the end.
            int i = returnVal.indexOf(".");
            
            if ( i > 0 ) {
                boolean flag = false;
                String postStr = returnVal.substring(i + 1);
                
                for ( int j = 0; j < postStr.length(); j++ ) {
                    if ( postStr.charAt(j) != '0' ) {
                        flag = true;
                        break;
                    }
                }
                
                // Only when every fraction digit is '0' is the text cut at the dot.
                if ( flag == false ) {
                    returnVal = returnVal.substring(0, i);
                }
                
                return returnVal;
            }
        } else if ( value instanceof String ) {
            returnVal = (String) value;
        }
       
        return returnVal;
    }
}
