/*
 * Callback receiving the finished RestClient, whose entity and status the implementer reads.
 */
package projekte.hellwachmedien.de.hellwachappwrapper.webservice;

public interface WebserviceTaskResponse<T> {



  public void response(final RestClient<T> client);
}
