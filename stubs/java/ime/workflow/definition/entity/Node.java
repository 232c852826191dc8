package ime.workflow.definition.entity;

import org.dom4j.Element;

/**
 * Stand-in for the platform's workflow node: one element of a process definition file
 * (rootdm/workflow/&lt;uid&gt;.xml), read by ime.workflow.services.WorkflowDefinitionService.
 */
public class Node {
	protected Element xml;

	public Element getXml() {
		return xml;
	}

	public void setXml(Element xml) {
		this.xml = xml;
	}

	public String getName() {
		return xml.attributeValue("name");
	}
}
