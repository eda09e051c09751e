/*
 * Tracks logged-in users in an in-memory table keyed by id, filled from user.xml on login and read
 * by authCheck and getUserInfo. login returns 0 on success, 1 for an unknown id or one containing
 * an apostrophe, 2 for a wrong password and 9 on any error. authCheck returns 0 when allowed, 3
 * when the stored auth string does not include the requested one, and 9 when the id is not logged
 * in or on error.
 */
package eproject.util;

import eproject.Sys;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * <p>
 * Title: XGS
 * </p>
 * 
 */
public class XGS { 
    
    /**
     * Synchronized map from id to a HashMap of that user's attributes, put by login and removed by
     * logout.
     */
    private static Map users = Collections.synchronizedMap(new HashMap());
    
    public static int login(String id, String password){
        HashMap userInfo = new HashMap();
        // an apostrophe would break out of the XPath literal below
        if ( id != null && id.indexOf('\'') >= 0 ) {
            return 1;
        }
        try {
            XMLUtil xu = new XMLUtil(Sys.config.getString("resourcePath")+"/user.xml");
            Element user = xu.getElement("/users/user[@id='"+ id +"']");
            if ( user == null ) {
                return 1;
            }
            String pw = user.getAttributeValue("password");
            // Plain equals comparison against the stored attribute, so a user without a password
            // attribute can never log in.
            if ( pw == null || !pw.equals(password) ) {
                return 2;
            }
            userInfo.put("site", user.getAttributeValue("site")); 
            userInfo.put("sites", user.getAttributeValue("sites"));
            userInfo.put("auth", user.getAttributeValue("auth"));
            userInfo.put("id", user.getAttributeValue("id"));
            userInfo.put("rootDir", user.getAttributeValue("rootDir"));
            userInfo.put("mainPage", user.getAttributeValue("mainPage"));
            // A repeated login for the same id replaces the earlier entry.
            users.put(id, userInfo);
            
        } catch (Exception e) {
             e.printStackTrace();
             Sys.err.print( e.getMessage() );
             return 9; //시스템 에러
        }
        return 0;
    } 
    
    public static void logout(String id) { 
        users.remove(id);
    }
    
    public static HashMap getUserInfo(String id) {
        return (HashMap)users.get(id); 
    } 
    
    public static int authCheck(String id, String auth) {
        try {
            HashMap userInfo = (HashMap)users.get(id);
            if ( userInfo == null ) {
                return 9;
            }
            String userAuth = (String)userInfo.get("auth");
            // Whether userAuth covers the requested auth is decided by StringUtil.isInclude.
            if ( !StringUtil.isInclude(userAuth, auth) ) {
                return 3;
            }
        } catch (Exception e) {
            return 9; //시스템 에러
        }
        return 0;
    }
    
}
