package ime.security.entity;

import ime.core.entity.Group;

/**
 * Stand-in for the platform's principal (a user) in a group of the organisation.
 */
public class Principal {
	private Long id;
	private String name;
	private String loginId;
	private String password;
	private Integer state;
	private Group group;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public Group getGroup() {
		return group;
	}
}
