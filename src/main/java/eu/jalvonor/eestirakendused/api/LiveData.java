/*
 * ApiRequest calls this with the response text, or null on failure, together with the ApiCall that
 * produced it.
 */
package eu.jalvonor.eestirakendused.api;

public interface LiveData {
	void updateUi(String result, ApiCall type);
}
