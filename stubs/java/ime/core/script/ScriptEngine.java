/*
 * In this stub, create enters a Rhino Context on the calling thread and remembers the engine it
 * replaces, so exit must run on that same thread to restore it and leave the Context. run does not
 * use shared. toJavaObject turns 3.0 into 3L but keeps 2.5 as a Double, and toScriptArray converts
 * nested maps and lists recursively.
 */
package ime.core.script;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Stand-in for the platform's script engine: Rhino, the current engine per thread between create()
 * and exit() (an engine created inside another gives it back at exit).
 */
public class ScriptEngine {
	private static ThreadLocal<ScriptEngine> current = new ThreadLocal<ScriptEngine>();

	private Context cx;
	private Scriptable scope;
	private ScriptEngine previous;

	public static ScriptEngine create() {
		ScriptEngine engine = new ScriptEngine();
		engine.cx = Context.enter();
		engine.scope = engine.cx.initStandardObjects();
		engine.previous = current.get();
		current.set(engine);
		return engine;
	}

	public static ScriptEngine getCurrentEngine() {
		return current.get();
	}

	public void set(String name, Object obj) {
		ScriptableObject.putProperty(scope, name, Context.javaToJS(obj, scope));
	}

	/**
	 * The value of the script's last statement; null for undefined, Java objects unwrapped.
	 */
	public Object run(String script, String uid, boolean shared) {
		Object ret = cx.evaluateString(scope, script, uid, 1, null);
		if (ret == null || ret instanceof Undefined) {
			return null;
		}
		return ret instanceof Wrapper ? ((Wrapper) ret).unwrap() : ret;
	}

	/**
	 * Script objects become maps, arrays Object[], strings and numbers Java values (whole numbers
	 * as Long).
	 */
	public Object toJavaObject(Object obj) {
		if (obj == null || obj instanceof Undefined) {
			return null;
		} else if (obj instanceof Wrapper) {
			return ((Wrapper) obj).unwrap();
		} else if (obj instanceof NativeArray) {
			NativeArray array = (NativeArray) obj;
			Object[] ret = new Object[(int) array.getLength()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = toJavaObject(array.get(i, array));
			}
			return ret;
		} else if (obj instanceof Scriptable && !(obj instanceof org.mozilla.javascript.Function)) {
			Scriptable s = (Scriptable) obj;
			if ("Date".equals(s.getClassName())) {
				return Context.jsToJava(s, java.util.Date.class);
			}
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Object id : s.getIds()) {
				Object v = id instanceof Integer ? s.get((Integer) id, s) : s.get(id.toString(), s);
				map.put(id.toString(), toJavaObject(v));
			}
			return map;
		} else if (obj instanceof Number) {
			double d = ((Number) obj).doubleValue();
			return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
		} else if (obj instanceof CharSequence) {
			return obj.toString();
		}
		return obj;
	}

	/**
	 * A list becomes a script array; its maps become script objects.
	 */
	public Object toScriptArray(List<?> list) {
		List<Object> values = new ArrayList<Object>();
		for (Object o : list) {
			values.add(toScript(o));
		}
		return cx.newArray(scope, values.toArray());
	}

	private Object toScript(Object o) {
		if (o instanceof Map) {
			NativeObject obj = (NativeObject) cx.newObject(scope);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				ScriptableObject.putProperty(obj, String.valueOf(e.getKey()), toScript(e.getValue()));
			}
			return obj;
		} else if (o instanceof List) {
			return toScriptArray((List<?>) o);
		}
		return Context.javaToJS(o, scope);
	}

	public void exit() {
		current.set(previous);
		Context.exit();
	}
}
