package com.caldavex.categowiz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Collects params and headers, then runs a single blocking HTTP request and exposes the status
 * code, the reason phrase and the body.
 */
public class RestClient
{
	private ArrayList <NameValuePair> params;
	private ArrayList <NameValuePair> headers;

	private String url;

	private int responseCode;
	private String message;

	private String response;

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return message;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public RestClient(String url)
	{
		this.url = url;
		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();
	}

	public void AddParam(String name, String value)
	{
		params.add(new BasicNameValuePair(name, value));
	}

	public void AddHeader(String name, String value)
	{
		headers.add(new BasicNameValuePair(name, value));
	}

	/**
	 * This is a blocking network call; Android does not allow it on the main thread.
	 */
	public void Execute(RequestMethod method) throws Exception
	{
		switch(method) {
			case GET:
			{
				//add parameters
				String combinedParams = "";
				if(!params.isEmpty())
				{
					// Only values are URL-encoded, names are not. Example: q="a b" and n="1" give
					// "?q=a+b&n=1".
					combinedParams += "?";
					for(NameValuePair p : params)
					{
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
						// A length above 1 means a parameter already follows "?", so "&" is
						// needed.
						if(combinedParams.length() > 1)
						{
							combinedParams  +=  "&" + paramString;
						}
						else
						{
							combinedParams += paramString;
						}
					}
				}

				HttpGet request = new HttpGet(url + combinedParams);

				//add headers
				for(NameValuePair h : headers)
				{
					request.addHeader(h.getName(), h.getValue());
				}

				executeRequest(request, url);
				break;
			}
			case POST:
			{
				HttpPost request = new HttpPost(url);

				//add headers
				for(NameValuePair h : headers)
				{
					request.addHeader(h.getName(), h.getValue());
				}

				if(!params.isEmpty()){
					// Params are sent as a UTF-8, form-urlencoded body.
					request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				}

				executeRequest(request, url);
				break;
			}
		}
	}

	private void executeRequest(HttpUriRequest request, String url) throws IOException
	{
        // Create HTTP Client
		BasicHttpParams httpParameters = new BasicHttpParams();
		// The connect and read timeouts are 10 seconds each.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000); // Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);  // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpResponse httpResponse;

        try {
            // On an exception the result fields keep their previous values, null and 0 before any
            // request, and the error is printed and passed on to the caller.
            httpResponse = client.execute(request);
            responseCode = httpResponse.getStatusLine().getStatusCode();
            message = httpResponse.getStatusLine().getReasonPhrase();

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {

            	InputStream instream = entity.getContent();
            	response = convertStreamToString(instream);

            	// Closing the input stream will trigger connection release
            	instream.close();
            	
            	// For any status other than 200 the body is discarded, but the code and message
            	// stay set.
            	if (responseCode != HttpStatus.SC_OK) {
                	response = null;
            	}
            }
            client.getConnectionManager().shutdown();

        } catch (ClientProtocolException e)  {
            client.getConnectionManager().shutdown();
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            client.getConnectionManager().shutdown();
            e.printStackTrace();
            throw e;
        }
	}

	/**
	 * Reads the stream line by line and ends each line with "\n", so CRLF becomes LF. A read error
	 * is passed on, and the stream is closed in finally whether or not reading fails.
	 */
	private static String convertStreamToString(InputStream is) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

}
