/*
 * Fetches dictionary data over REST from the server named by the categowiz.server system property,
 * falling back to a built-in default.
 */
package com.caldavex.categowiz;

import android.content.Context;

public class Client extends RestClient  {

	Context m_context;
	
	public interface AsyncResult {
		    public String GetResult();
	}
	
	public Client(Context context) {
		super(  System.getProperty("categowiz.server", "http://dictionary-server.example/server"));
		m_context = context;
	}

	/**
	 * Removes one trailing newline only: a reply ending in two newlines keeps one. Null and empty
	 * replies pass through unchanged.
	 */
	public String handleTextResponse(String response){
		if (response!=null){
			if (response.length()>0){
				int last = response.length()-1;
				if (response.charAt(last)=='\n')
					response = response.substring(0,last);
			}
		}
		return response;
	}
	
	
	/**
	 * UserData is sent only when longer than one character. Request errors are swallowed, so the
	 * result is whatever getResponse holds after the attempt.
	 */
	public String getDictionary(String userData){
		// get dictionary data
		 AddParam("Message", "getDictUSER");
		 if (userData.length()>1)
			 AddParam("UserData", userData);
		 try {
		    Execute(RequestMethod.GET);
		 } catch (Exception e) {	    	
		 }
		 return handleTextResponse(getResponse());
	}
	
}
