/*
 * Builds a JSON request body from typed key/value pairs, stored as strings and converted back to
 * their types in toJsonString.
 */
package com.cydetra.v5game.vo;

import java.util.ArrayList;

import org.json.JSONObject;

public class JsonRequestVo {
    public String request = "";
    /**
     * Pairs are written in insertion order; a repeated key is overwritten by the later value.
     */
    public ArrayList<RequestVo> params=new ArrayList<JsonRequestVo.RequestVo>();
    
    /**
     * 制作json数据
     * @return
     */
    public String toJsonString() {
        JSONObject result = new JSONObject();
        try {
	        for(RequestVo rv:params){
	        	 if(rv.type==RequestVo.TYPE_BOOLEAN){
	        		 // Booleans are stored reversed: "0" means true, so putBoolean("a", true)
	        		 // stores "0" and writes "a":true.
	        		 result.put(rv.key, rv.value.equals("0")?true:false);
	        	 }else if(rv.type==RequestVo.TYPE_INT){
	        		 // A value that does not parse stops the loop, and the partial object built so
	        		 // far is still returned.
	        		 result.put(rv.key, Integer.parseInt(rv.value));
	        	 }else if(rv.type==RequestVo.TYPE_STRING){
	        		 result.put(rv.key,rv.value);
	        	 }
	        }
        }catch (Exception e) {
			e.printStackTrace();
		}
        return result.toString();
    }

    /**
     * 添加boolean型数据
     * @param key
     * @param value
     */
    public void putBoolean(String key, boolean value) {
    	RequestVo rv=new RequestVo();
    	rv.key=key;
    	rv.type=RequestVo.TYPE_BOOLEAN;
    	// Must match the "0" meaning true test in toJsonString.
    	rv.value=value?"0":"1";
        params.add(rv);
        
    }

    /**
     * 添加String型数据
     * @param key
     * @param value
     */
    public void putString(String key, String value) {
    	RequestVo rv=new RequestVo();
    	rv.key=key;
    	rv.type=RequestVo.TYPE_STRING;
    	rv.value=value;
        params.add(rv);
        
    }

    /**
     * 添加int型数据
     * @param key
     * @param value
     */
    public void putInt(String key, int value) {
    	RequestVo rv=new RequestVo();
    	rv.key=key;
    	rv.type=RequestVo.TYPE_INT;
    	rv.value=String.valueOf(value);
        params.add(rv);
    }

    class RequestVo{
        public String key;
        public String value;
        /**
         * A pair whose type is not set counts as a boolean.
         */
        public int type=TYPE_BOOLEAN;
        
        public static final int TYPE_BOOLEAN = 0;
        public static final int TYPE_INT = 1;
        public static final int TYPE_STRING = 2;
    }
}
