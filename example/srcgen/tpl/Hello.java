package ${pkg};

/**
 * ${pgName}: ${pgDesc} (${createdBy}, ${__date})
 */
public class ${pgName} {
	public static void main(String[] args) {
		System.out.println("Hello, ${team}");
	}
}
