package ime.core.entity;

import java.util.Set;

/**
 * Stand-in for the platform's group: one tree holds the organisation, the applications (children
 * of group 16), the dictionary types and the workshop items (by type, such as FormGroup).
 */
public class Group {
	private Long id;
	private String name;
	private String type;
	private String privateValue;
	private Group parent;
	private Set<Group> children;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPrivateValue() {
		return privateValue;
	}

	public Set<Group> getChildren() {
		return children;
	}
}
