package ime.server.expression;

/**
 * Stand-in for the platform's expression result: state 0 when it worked.
 */
public class ExpressionResult {
	private int state;
	private Object value;

	public ExpressionResult(int state, Object value) {
		this.state = state;
		this.value = value;
	}

	public int getState() {
		return state;
	}

	public Object getValue() {
		return value;
	}
}
