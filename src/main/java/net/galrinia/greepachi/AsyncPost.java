/*
 * Sends an HTTP POST on the AsyncTask worker thread and hands back only the first response line.
 * params[0] is the URL, an optional params[1] is the Cookie header, and an optional params[2] is
 * the raw body. The callback passed to the constructor receives each UI-thread lifecycle event in
 * turn.
 */
package net.galrinia.greepachi;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTリクエストを送信し、レスポンスの1行目を返すAsyncTask<br>
 */
public class AsyncPost extends AsyncTask<String, Integer, String>
{
 private AsyncCallback _asyncCallback;

  public AsyncPost(AsyncCallback callback) {
    _asyncCallback = callback;
  }

  @Override
  protected String doInBackground(String... params)
  {
    // Stays empty when any step fails or the response has no lines, so callers get "" rather than
    // null.
    String result = "";

    HttpURLConnection http = null;
		BufferedReader reader = null;

		try
		{
			URL url = new URL(params[0]);
			http = (HttpURLConnection)url.openConnection();
			//メソッド指定
			http.setRequestMethod("POST");
			//URL接続にデータを書き込む場合はtrue
			http.setDoOutput(true);
			//キャッシュの指定
			http.setUseCaches(false);

			// Cookie追加
			if(params.length>=2)
			{
				http.setRequestProperty("Cookie",params[1]);
			}

			//ポストするデータを設定
			if(params.length>=3)
			{
				// The headers above must be set first, because opening this stream starts the
				// request; closing the writer completes the body before the response is read.
				PrintWriter postdata = new PrintWriter(http.getOutputStream());
				postdata.print(params[2]);
				postdata.close();
			}

			reader = new BufferedReader(new InputStreamReader(http.getInputStream()));
			String l = reader.readLine();
			if(l!=null)
			{   result = l;
			}
    }
    catch (Exception e)
    {   e.printStackTrace();
    }
    finally
    {
    	try
    	{
    		// The reader is closed before the connection is dropped, and a failure here is only
    		// printed, so the result already read is still returned.
    		if(reader!=null)reader.close();
    		if(http!=null)http.disconnect();
    	}
    	catch (Exception e)
    	{   e.printStackTrace();
    	}
    }

    return result;
  }

  @Override
  protected void  onPreExecute() {
    super.onPreExecute();
    _asyncCallback.onPreExecute();
  }

  @Override
  protected void  onProgressUpdate(Integer... values) {
    super.onProgressUpdate(values);
    _asyncCallback.onProgressUpdate(values[0]);
  }

  @Override
  protected void  onPostExecute(final String result) {
    super.onPostExecute(result);
    // AsyncTask runs this on the UI thread with the value returned by doInBackground, including ""
    // after a failure.
    _asyncCallback.onPostExecute(result);
  }

  @Override
  protected void  onCancelled() {
	  super.onCancelled();
	  _asyncCallback.onCancelled();
  }
}
