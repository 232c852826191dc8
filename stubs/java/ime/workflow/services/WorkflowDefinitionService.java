package ime.workflow.services;

import ime.document.DocumentStorage;
import ime.workflow.definition.entity.Node;
import ime.workflow.definition.entity.ProcessDefinition;
import ime.workflow.definition.entity.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the platform's workflow definitions: one XML file a process,
 * rootdm/workflow/&lt;uid&gt;.xml, &lt;ProcessDefinition uid name&gt; holding its tasks
 * (&lt;HumanStartTask|HumanTask uid id name [principalId|groupId] formUID entityUID&gt;&lt;formUI&gt;
 * &lt;submit_list&gt;&lt;submit name state stateName [to]/&gt;). Each element becomes the node class of
 * its name. The EntityManager is not used.
 */
public class WorkflowDefinitionService {

	public Task getTaskWithName(String task, String definition) throws Exception {
		Node process = find(elements(false), "name", definition);
		return process == null ? null : (Task) find(process.getXml().elements(), "name", task);
	}

	public Node findNodeWithUID(String uid, EntityManager em) throws Exception {
		return find(elements(true), "uid", uid);
	}

	public ProcessDefinition findProcessDefinitionWithUID(String uid, EntityManager em) throws Exception {
		return (ProcessDefinition) find(elements(false), "uid", uid);
	}

	/**
	 * The processes (the files' root elements), or all their tasks.
	 */
	static List<Element> elements(boolean tasks) throws Exception {
		List<Element> list = new ArrayList<Element>();
		File[] files = new File(DocumentStorage.getAbsolutePath("rootdm", "workflow")).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			Element process = new SAXReader().read(files[i]).getRootElement();
			if (tasks) {
				list.addAll(process.elements());
			} else {
				list.add(process);
			}
		}
		return list;
	}

	/**
	 * The first of the elements whose attribute has that value, as the node class of its name; null
	 * when none.
	 */
	static Node find(List<?> elements, String attribute, Object value) throws Exception {
		for (Object o : elements) {
			Element xml = (Element) o;
			if (String.valueOf(value).equals(xml.attributeValue(attribute))) {
				Node node = (Node) Class.forName(Node.class.getPackage().getName() + "." + xml.getName()).newInstance();
				node.setXml(xml);
				return node;
			}
		}
		return null;
	}
}
