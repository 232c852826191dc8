package ime.security.entity;

/**
 * Stand-in for the platform's page permission: the permission points a principal holds in one
 * permission group.
 */
public class PagePermission {
	private Long id;
	private Long principalId;
	private long groupId;
	private String permissions;

	public long getGroupId() {
		return groupId;
	}

	public String getPermissions() {
		return permissions;
	}
}
