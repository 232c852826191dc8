package ime.soa;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's SOA service interface.
 */
public interface ISOAService {

	JSONObject doService(String method, JSONArray args) throws Exception;

	JSONObject doService(String method, JSONObject param) throws Exception;

	String getServiceName();

	boolean isMustLogined();

	boolean isMustValidateClient();
}
