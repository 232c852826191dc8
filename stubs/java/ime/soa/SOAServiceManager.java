package ime.soa;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's registry of SOA services, by service name.
 */
public class SOAServiceManager {
	private static SOAServiceManager _instance = new SOAServiceManager();
	private Map<String, ISOAService> services = new HashMap<String, ISOAService>();

	public static SOAServiceManager getInstance() {
		return _instance;
	}

	public void addService(ISOAService service) {
		services.put(service.getServiceName(), service);
	}

	public ISOAService getService(String name) {
		return services.get(name);
	}
}
