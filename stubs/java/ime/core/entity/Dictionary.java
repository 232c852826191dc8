package ime.core.entity;

/**
 * Stand-in for the platform's dictionary entry; its type is a group whose privateValue is
 * "type=Number" or "type=String".
 */
public class Dictionary {
	private Long id;
	private String name;
	private String label;
	private Double numberValue;
	private String stringValue;
	private Group dictionaryType;

	public String getName() {
		return name;
	}

	public Group getDictionaryType() {
		return dictionaryType;
	}

	public Double getNumberValue() {
		return numberValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public String getLabel() {
		return label;
	}
}
