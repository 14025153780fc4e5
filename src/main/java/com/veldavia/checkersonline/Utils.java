/*
 * Two static helpers: an MD5 hex digest of a string, and a JSONObject built from a challenge map
 * plus fixed rating bounds.
 */
package com.veldavia.checkersonline;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONObject;

public class Utils
{
    /**
     * The bytes come from getBytes(), so they follow the platform default charset. The 16-byte
     * digest becomes 32 lowercase hex characters. If MD5 is unavailable, the stack trace is
     * printed and null is returned.
     */
    public static String md5(String input)
    {
    	
    	String md5 = null;

    	try{
    		MessageDigest mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.reset();
            mdEnc.update(input.getBytes());
            byte[] digest = mdEnc.digest();
            final int len = digest.length;
            final StringBuilder hex = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
              // The high nibble is masked before shifting, so negative bytes still yield 0 to 15.
              // For example, byte 0xAB gives 'a' then 'b'.
              hex.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
              hex.append(Character.forDigit(digest[i] & 0x0f, 16));
            }
            md5 = hex.toString();
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

        }

        return md5;
    }
    
    /**
     * Copies map values under short keys and adds fixed values: m_r 0, max_r 3000 and is_started
     * "1". Any exception while building gives null instead of a partial object.
     */
    public static JSONObject challengeToJSON(HashMap<String, String> challenge, int chal_id) 
    {
        JSONObject jsonObj = null;
        try {

            jsonObj = new JSONObject();
            jsonObj.put("kind", challenge.get("kind_num"));
            jsonObj.put("m", challenge.get("min_value"));
            jsonObj.put("s", challenge.get("sec_value"));
            jsonObj.put("c", challenge.get("color"));
            jsonObj.put("m_r", 0);
            jsonObj.put("max_r", 3000);
            jsonObj.put("r_g", challenge.get("raiting_game"));
            jsonObj.put("id", chal_id);
            jsonObj.put("l", challenge.get("level_value"));
            jsonObj.put("is_started", "1");

        } catch (Exception e) {
            jsonObj = null;
        }
        return jsonObj;
    }

    
}
