/*
 * Shared string constants: the response encoding used by MobileUIServlet, the Mobile folder name
 * MobileUI looks for under each application directory, and other keyword strings.
 */
package ime.mobile;

public class Constant {
	public static final String DEFAULT_ENCODING = "utf-8";
	
	public static final String MOBILE = "Mobile";
	public static final String GOTOPAGE = "GoToPage";
	public static final String OPENFORM = "OpenForm";
	public static final String CREATE = "create";
	public static final String VIEW = "view";
	public static final String EDIT = "edit";
	public static final String CREATETASK = "CreateTask";
	public static final String TASKPROCESS = "TaskProcess";
    
    public static final String MODE = "_mode_";
    public static final String OFF_MODE = "off";
}
