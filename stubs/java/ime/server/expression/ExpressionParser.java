package ime.server.expression;

import ime.core.script.ScriptEngine;

import java.util.Map;

/**
 * Stand-in for the platform's expression parser: the text is evaluated as a script expression,
 * with the filter's values as variables.
 */
public class ExpressionParser {
	private ValueProviderFilter filter;

	public ExpressionParser(ValueProviderFilter filter) {
		this.filter = filter;
	}

	public ExpressionResult calculate(String text) {
		if (text == null) {
			return new ExpressionResult(1, null);
		}
		ScriptEngine engine = ScriptEngine.create();
		try {
			if (filter != null && filter.getValues() != null) {
				for (Map.Entry<String, Object> e : filter.getValues().entrySet()) {
					engine.set(e.getKey(), e.getValue());
				}
			}
			return new ExpressionResult(0, engine.toJavaObject(engine.run(text, "expression", false)));
		} catch (Exception e) {
			return new ExpressionResult(1, e.getMessage());
		} finally {
			engine.exit();
		}
	}
}
