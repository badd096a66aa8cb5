package com.velmerix.tag;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTask extends AsyncTask< String, Void, String>{

    HttpListener listener;
    URL url;
    String errorCode = null;
    private static final String TAG = "HttpTask";

    /**
     * A malformed URL reports code "403" through the listener, which is kept first for that.
     */
    public HttpTask(String _url, HttpListener _call){
        listener = _call;
        try {
            url = new URL(_url);
        }catch(Exception e) {
            error("403");
        }

    }

    @Override
    protected String doInBackground(String... datas) {
        // The first argument is sent as the raw JSON POST body.
        String jsonString = datas[0];
        Logger.e(TAG, url, "HTTPTASK Before send: " + jsonString);
        HttpURLConnection con = null;
        BufferedWriter wr;
        String line;
        StringBuffer response = new StringBuffer();
        BufferedReader rd = null;

        try {
            con = (HttpURLConnection) url.openConnection();
            // 15 s to connect, and 15 s for each read of the reply.
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");

            wr = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
            wr.write(jsonString);
            wr.flush();
            wr.close();

            con.connect();

            rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
            while ((line = rd.readLine()) != null) {
                response.append(line);
            }
        } catch (Exception e) {
            // On any network or HTTP error onPostExecute gives the listener "410" on the UI
            // thread, and no success.
            errorCode = "410";
            e.printStackTrace();
        }
        finally {
            if (rd != null){
                try {
                    rd.close();
                } catch (Exception e) {
                    errorCode = "410";
                    e.printStackTrace();
                }
            }
            if (con != null) con.disconnect();
        }

        return response.toString();
    }

    @Override
    protected void onPostExecute(String json) {
        Log.e(TAG,"onpostexecute:"+json);
        // A failed request, an empty body or a reply that is not JSON produces no success callback.
        if (errorCode != null) {
            error(errorCode);
        } else if (!"".equals(json)) {
            JsonMap response = response(json);
            if (response != null) listener.successHttp(response);
        }
    }

    public JsonMap response(String json) {
        Logger.e(TAG,"response:",json);
        JsonMap response = JsonMap.create();
        try {
            JSONObject obj = new JSONObject(json);
            // A missing fault_code counts as 0, which makes status true; any other value makes it
            // false.
            int code = obj.optInt("fault_code", 0);
            response.put("data", obj)
                    .put("code", code)
                    .put("status", (code == 0));
        } catch (JSONException e) {
            // Unparseable JSON reports "500" to the listener only; null keeps it from successHttp.
            error();
            return null;
        }

        return response;
    }

    public void error() {
        error("500");
    }

    public void error(String code) {
        // put("data") stores an empty JSONObject under "data".
        listener.errorHttp(JsonMap.create()
                .put("data")
                .put("code", code)
                .put("status", false));
    }
}
