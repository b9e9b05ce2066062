/*
 * Sends HTTP GET and POST requests that ask for JSON and returns the response body as one string.
 * Each call opens a fresh HttpURLConnection into the shared _conn field, applies the stored
 * request properties, reads the body through readString and disconnects in finally. The status
 * code of the last request stays in _responseCode for getResponseCode and getReturnErrorMessage,
 * and is -1 when no code was read.
 */
package com.garrera.sdk.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WebApiUtility {
    private final String logTag = "WebApiUtil";

    private class ReturnMessage {
        public Object Result;
        public String Message;
    }

    private int             _responseCode = -1;
    private String          _responseString = "";
    private HttpURLConnection _conn;
    private final Map<String, String> _requestProperties = new HashMap<String, String>();

    public int getResponseCode(){
        return _responseCode;
    }
    /**
     * Reads from the connection left by the last GET or POST.
     */
    public String getHeaderField(String field){
        return _conn.getHeaderField(field);
    }
    /**
     * Kept and sent with each later GET and POST of this instance.
     */
    public void setRequestProperty(String key, String val){
        _requestProperties.put(key, val);
    }

    public String GET(String myurl) throws Exception {
        return GET(myurl, "");
    }
    public String GET(String myurl, String cookies) throws Exception {
        try {
            _responseCode = -1;

            Log.d(logTag, "GET URL: "+myurl );

            URL url = new URL(myurl);
            _conn = (HttpURLConnection) url.openConnection();
            _conn.setRequestMethod("GET");
            _conn.setRequestProperty("Accept", "application/json");
            _conn.setRequestProperty("Cookie", cookies);
            // Stored properties are applied after the defaults, so a stored Accept or Cookie key
            // replaces the value set just above.
            for (Map.Entry<String, String> p : _requestProperties.entrySet())
                _conn.setRequestProperty(p.getKey(), p.getValue());
            _conn.setDoInput(true);

            _conn.connect();

            _responseString = readString();
            return _responseString;

        } catch (Exception e) {

            Log.e(logTag, "GET error: "+e.getMessage(), e );
            throw e;
        } finally {
            dispose();
        }
    }
    public String POST(String myurl, String param) throws Exception{
        return POST(myurl, param, "");
    }
    public String POST(String myurl, String param, String cookies) throws Exception{
        try {
            _responseCode=-1;

            URL url = new URL(myurl);
            _conn = (HttpURLConnection) url.openConnection();
            _conn.setRequestMethod("POST");
            _conn.setUseCaches(false);
            _conn.setRequestProperty("Content-Type", "application/json");
            _conn.setRequestProperty("Accept", "application/json");
            _conn.setRequestProperty("Cookie", cookies);
            for (Map.Entry<String, String> p : _requestProperties.entrySet())
                _conn.setRequestProperty(p.getKey(), p.getValue());
            _conn.setDoOutput(true);
            // The fixed length is the UTF-8 byte count, matching the UTF-8 writer in writeString;
            // e.g. "é" is one char but two bytes, so param.length() would give the wrong size.
            _conn.setFixedLengthStreamingMode(param.getBytes("UTF-8").length);

            _conn.connect();

            // The body is written before readString, whose getResponseCode call completes the
            // request.
            writeString(param);

            _responseString = readString();



            return _responseString;
        } catch (Exception e) {
            throw e;
        } finally {
            dispose();
        }
    }
    /**
     * With a 500 response this gives "(500) There is a problem with cloud server."; -1 appears
     * when no status was read.
     */
    public String getReturnErrorMessage(){
        String popMsg = "There is a problem with cloud server.";
        return "(" + _responseCode + ") " + popMsg;
    }

    private boolean isStringNE(String str){
        return str == null || str.isEmpty();
    }
    /**
     * An encoding failure yields an empty string instead of an exception.
     */
    private String
    getURLEncode(String s){
        try {
           return URLEncoder.encode(s, "UTF-8");
        }catch(Exception ex){
            return "";
        }
    }
    private String readString() throws Exception {
        if (_conn!=null) {
            try {
                InputStream is;
                _responseCode = _conn.getResponseCode();
                Log.d(logTag, "GET response: "+_responseCode );
                // Only 200 reads the normal stream; any other status, including other 2xx codes,
                // reads the error stream, which may be null and then gives an empty body.
                if (_responseCode == HttpURLConnection.HTTP_OK) {
                    is = _conn.getInputStream();
                } else {
                    is = _conn.getErrorStream();
                }
                return readStream(is);
            } catch (Exception e) {
                // On failure the status and error body are fetched again only for logging; the
                // original exception is rethrown, or an IOException from reading the error stream
                // replaces it.
                _responseCode = _conn.getResponseCode();
                Log.d(logTag, "GET Exception response: "+_responseCode );
                String msg = null;
                try {
                    InputStream error = _conn.getErrorStream();
                    Log.e(logTag, "error Stream "+ error);
                    msg = readStream(error);
                } catch (IOException exx){
                    throw exx;
                }
                Log.e(logTag, "http error : ["+_responseCode+"] "+msg, e);
                throw e;
            }
        }

        return "";
    }
    private String readStream(InputStream in) throws Exception{
        String rtn;
        BufferedReader in2 = null;
        InputStreamReader isr = null;
    
        try{
            if (in==null) return "";
            isr = new InputStreamReader(in, "UTF-8");
            in2 = new BufferedReader(isr);

            StringBuilder response = new StringBuilder();
            String inputLine;
            // readLine drops line terminators and nothing is added between lines, so the two lines
            // a and b become "ab".
            while ((inputLine = in2.readLine()) != null) {
                response.append(inputLine);
            }

            rtn=response.toString();
    
        }catch(Exception e){
            throw e;
        }finally{
            if(in2!=null){
                in2.close();
            }
            if(isr!=null){
                isr.close();
            }
            if(in!=null){
                in.close();
            }
        }
        return rtn;
    }
    
    private void writeString(String msg) throws Exception {
        if (_conn!=null) {
            try{
                OutputStream os = _conn.getOutputStream();
                if (os!=null) {
                    OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                    osw.write(msg);
                    osw.flush();
                    // Closing the writer also closes the connection's output stream, ending the
                    // fixed-length body before the response is read.
                    osw.close();
                }
            }catch(Exception e){
                throw e;
            }
        }
    }

    /**
     * Called from each request's finally block, so the connection is released even when reading
     * throws.
     */
    private void dispose() {
        if( _conn!=null)
            _conn.disconnect();

    }

}
