/*
 * Defines the persistent enumeration of issue types for the DNQ entity layer. Nine EnumConst
 * values share the "IssueType" entity type and a single container. A constant's update writes its
 * display name into the entity's "name" property via updateConstructor. The container returns the
 * constants from BUG to AUTO_REPORTED_EXCEPTION, and run registers this instance and the container
 * with DnqUtils under the entity type.
 */
package jetbrains.charisma.persistence.fields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTypeImpl extends BasePersistentClassImpl {
	private static String __ENTITY_TYPE__ = "IssueType";
	/**
	 * Created before the constants so that each EnumConst constructor gets a non-null container.
	 * getAll reads the constant fields when called, not when the container is created.
	 */
	public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
		@Override
		public final EnumConst[] getAll() {
			// Nine constants, returned in declaration order.
			return new EnumConst[] {BUG, EXCEPTION, FEATURE, TASK, USABILITY_PROBLEM, PERFORMANCE_PROBLEM, META_ISSUE, COSMETICS, AUTO_REPORTED_EXCEPTION};
		}

		@Override
		public final EnumConst.Container[] getReferencedEnums() {
			// No referenced enum containers, and initStaticVariables does nothing.
			return new EnumConst.Container[0];
		}

		@Override
		public void initStaticVariables() {
		}

	};
	/**
	 * The identifier "BUG" names the constant; "Bug" is the value stored in the entity's name.
	 */
	public static final EnumConst BUG = new EnumConst("BUG", IssueTypeImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Bug", entity);
		}
	};
	public static final EnumConst EXCEPTION = new EnumConst("EXCEPTION", IssueTypeImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Exception", entity);
		}
	};
	public static final EnumConst FEATURE = new EnumConst("FEATURE", IssueTypeImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Feature", entity);
		}
	};
	public static final EnumConst TASK = new EnumConst("TASK", IssueTypeImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Task", entity);
		}
	};
	public static final EnumConst USABILITY_PROBLEM = new EnumConst("USABILITY_PROBLEM", IssueTypeImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			// Multi-word names capitalize only the first word: USABILITY_PROBLEM becomes
			// "Usability problem".
			updateConstructor("Usability problem", entity);
		}
	};
	public static final EnumConst PERFORMANCE_PROBLEM = new EnumConst("PERFORMANCE_PROBLEM", IssueTypeImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Performance problem", entity);
		}
	};
	public static final EnumConst META_ISSUE = new EnumConst("META_ISSUE", IssueTypeImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			// META_ISSUE is an exception to that pattern and is stored as "Meta Issue", with both
			// words capitalized.
			updateConstructor("Meta Issue", entity);
		}
	};
	public static final EnumConst COSMETICS = new EnumConst("COSMETICS", IssueTypeImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Cosmetics", entity);
		}
	};
	public static final EnumConst AUTO_REPORTED_EXCEPTION = new EnumConst("AUTO_REPORTED_EXCEPTION", IssueTypeImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			// The underscore between AUTO and REPORTED becomes a hyphen: "Auto-reported
			// exception".
			updateConstructor("Auto-reported exception", entity);
		}
	};

	private static final String __CLASS_SIMPLE_NAME__ = "IssueType";

	@Override
	public void run() {
		// Uses the same "IssueType" key as every constant, so a lookup by entity type finds both
		// this instance and the container.
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
		DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
	}

	/**
	 * Writes just the String "name" property of the given entity.
	 */
	private static void updateConstructor(String name, Entity entity) {
		{
			PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
		}

	}
}
