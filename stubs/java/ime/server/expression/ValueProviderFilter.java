package ime.server.expression;

import java.util.Map;

/**
 * Stand-in for the platform's value filter: names whose values an expression may read.
 */
public class ValueProviderFilter {
	private Map<String, Object> values;

	public ValueProviderFilter(Map<String, Object> values) {
		this.values = values;
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
