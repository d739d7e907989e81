/*
 * Runs a RestClient's blocking request off the main thread, then hands the client to a callback.
 * The client given to the constructor is used, and any arguments passed to execute are ignored.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.webservice;

import android.os.AsyncTask;

public class WebserviceTask<T> extends AsyncTask<RestClient<T>, String, RestClient<T>> {

    private WebserviceTaskResponse<T> resp;
    private RestClient<T> client;

    public WebserviceTask(RestClient<T> client,WebserviceTaskResponse<T> response)
        {
            this.resp = response;
            this.client = client;
        }

    @Override
    protected RestClient<T> doInBackground(RestClient<T>... params) {

        // Exceptions are only printed, so the callback receives the client either way; check
        // getResponseCode or getEntity to detect failure.
        try
        {
            client.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return client;
    }

    @Override
    protected void onPostExecute(final RestClient<T> rc) {
        resp.response(rc);
    }
}
