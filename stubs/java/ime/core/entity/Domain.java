package ime.core.entity;

/**
 * Stand-in for the platform's domain (a tenant).
 */
public class Domain {
	private Long id;
	private String name;

	public Long getId() {
		return id;
	}
}
