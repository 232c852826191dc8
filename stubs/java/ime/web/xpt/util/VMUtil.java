package ime.web.xpt.util;

/**
 * Stand-in for the platform's template helper ($util).
 */
public class VMUtil {
}
