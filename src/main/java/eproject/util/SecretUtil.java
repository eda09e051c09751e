/*
 * Keeps named HMAC-SHA1 secret keys in a static in-memory map, loading each one from a serialized
 * file under the configured resource path. If that file is missing or cannot be read, it generates
 * a new 160-bit key and writes it there. getKey checks the map first, then getKeyFile, then
 * generates and calls setKeyFile. Both file helpers build the path from resourcePath the same way.
 */
package eproject.util;

import eproject.Sys;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * <p>
 * Title: SecretUtil
 * </p>
 * 
 */
public class SecretUtil {
    
    private static void setKeyFile(SecretKey sk, String filePath) throws IOException {
        // The path is resourcePath + "/" + filePath, the same join getKeyFile uses, so a key
        // written under a name is read back under that name.
        File f = new File(Sys.config.getString("resourcePath") + "/"+filePath);
        FileOutputStream fileOut = new FileOutputStream(f);
        ObjectOutputStream objOut = new ObjectOutputStream(fileOut);
        // The key is stored with Java serialization, which getKeyFile reverses with readObject.
        objOut.writeObject(sk);
        objOut.close();
    }
    
    private static SecretKey getKeyFile(String filePath) throws IOException {
        File f = new File(Sys.config.getString("resourcePath") + "/"+filePath);
        FileInputStream fileIn = new FileInputStream(f);
        BufferedInputStream buffered = new BufferedInputStream(fileIn);
        ObjectInputStream objIn = new ObjectInputStream(buffered);
        Object obj = null;
        try {
            // A failure while reading the object is logged and leaves obj null, so null is
            // returned; an IOException from opening the file propagates instead.
            obj = objIn.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            Sys.err.print(e.getMessage());
        }
        return (SecretKey)obj;
    }
    
    /**
     * Maps a key name to its SecretKey; getKey fills it and nothing removes entries.
     */
    private static HashMap secretMap = new HashMap();
 
    public static SecretKey getKey(String name) throws IOException, NoSuchAlgorithmException {
        SecretKey sk = (SecretKey)secretMap.get(name);
        if ( sk == null ) {
            try {
                // Any exception here, including a missing file, is treated like an absent key and
                // leads to generating a new one below.
                sk = getKeyFile(name);
                if ( sk != null ) secretMap.put(name, sk);
            } catch (Exception e) {
                sk = null;
            }
            
            if ( sk == null  ) {
                KeyGenerator kg = KeyGenerator.getInstance("HmacSHA1"); 
                // key size in bits
                kg.init(160);
                sk = kg.generateKey();
                // The file is written before the key is cached, so if writing throws, the key is
                // neither stored nor returned.
                setKeyFile(sk, name);
                secretMap.put(name, sk);
            }
            
        }
        return sk;
    }
}
