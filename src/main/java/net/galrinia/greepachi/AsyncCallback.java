/*
 * Receives the UI-thread lifecycle events that AsyncPost forwards from its task.
 */
package net.galrinia.greepachi;

public interface AsyncCallback {
	void onPreExecute();
	void onProgressUpdate(int progress);
	void onCancelled();
	void onPostExecute(final String result);
}
