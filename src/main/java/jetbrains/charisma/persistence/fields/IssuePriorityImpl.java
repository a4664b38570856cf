/*
 * Defines the persistent enumeration of issue priorities for the DNQ entity layer. Each constant
 * is an EnumConst bound to the "IssuePriority" entity type and the shared container. A constant's
 * update writes its display name into the entity's "name" property through updateConstructor. The
 * container lists all five constants, from MINOR to SHOW_STOPPER. run registers this instance and
 * the container with DnqUtils under the entity type.
 */
package jetbrains.charisma.persistence.fields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssuePriorityImpl extends BasePersistentClassImpl {
	private static String __ENTITY_TYPE__ = "IssuePriority";
	/**
	 * Declared before the constants so that every EnumConst constructor receives a non-null
	 * container. getAll reads the constant fields only when it is called, so a call made while the
	 * class is still initializing would see the later constants as null.
	 */
	public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
		@Override
		public final EnumConst[] getAll() {
			return new EnumConst[] {MINOR, NORMAL, MAJOR, CRITICAL, SHOW_STOPPER};
		}

		@Override
		public final EnumConst.Container[] getReferencedEnums() {
			// No other enum containers are referenced, and initStaticVariables has nothing to set
			// up.
			return new EnumConst.Container[0];
		}

		@Override
		public void initStaticVariables() {
		}

	};
	/**
	 * The first argument is the constant's identifier. The string passed to updateConstructor is
	 * what ends up in the entity's name, here "Minor".
	 */
	public static final EnumConst MINOR = new EnumConst("MINOR", IssuePriorityImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Minor", entity);
		}
	};
	public static final EnumConst NORMAL = new EnumConst("NORMAL", IssuePriorityImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Normal", entity);
		}
	};
	public static final EnumConst MAJOR = new EnumConst("MAJOR", IssuePriorityImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Major", entity);
		}
	};
	public static final EnumConst CRITICAL = new EnumConst("CRITICAL", IssuePriorityImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Critical", entity);
		}
	};
	public static final EnumConst SHOW_STOPPER = new EnumConst("SHOW_STOPPER", IssuePriorityImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			// The identifier SHOW_STOPPER is stored as "Show-stopper", with a hyphen and a
			// lowercase s.
			updateConstructor("Show-stopper", entity);
		}
	};

	private static final String __CLASS_SIMPLE_NAME__ = "IssuePriority";

	@Override
	public void run() {
		// Both registrations use the same "IssuePriority" key that every constant carries, so a
		// lookup by entity type finds this instance and the container together.
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
		DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
	}

	/**
	 * Writes only the "name" property, typed as String; no other property of the entity is
	 * touched.
	 */
	private static void updateConstructor(String name, Entity entity) {
		{
			PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
		}

	}
}
