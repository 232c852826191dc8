package ime.core.services;

import ime.core.workflow.WorkflowContext;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's dynamic entity store. TODO: filled by the later issues.
 */
public class DynamicEntityService {

	public static Map<String, Object> getEntity(Long id, String entityName) throws Exception {
		throw new UnsupportedOperationException("getEntity");
	}

	public static Long createEntity(String entityName, Map<String, String> values, WorkflowContext ctx) throws Exception {
		throw new UnsupportedOperationException("createEntity");
	}

	public static void modifyEntity(String entityName, Map<String, String> values, WorkflowContext ctx) throws Exception {
		throw new UnsupportedOperationException("modifyEntity");
	}

	public static void removeEntity(Long id, String entityName, WorkflowContext ctx) throws Exception {
		throw new UnsupportedOperationException("removeEntity");
	}

	public static Long createEntityFamily(String entityName, Map<String, String> values,
			Map<String, List<Map<String, String>>> children, WorkflowContext ctx) throws Exception {
		throw new UnsupportedOperationException("createEntityFamily");
	}

	public static void modifyEntityFamily(String entityName, Map<String, String> values,
			Map<String, List<Map<String, String>>> children, WorkflowContext ctx) throws Exception {
		throw new UnsupportedOperationException("modifyEntityFamily");
	}
}
