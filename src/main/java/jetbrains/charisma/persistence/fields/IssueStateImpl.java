/*
 * Defines the persistent enumeration of issue states for the DNQ entity layer. Thirteen EnumConst
 * values share the "IssueState" entity type and one container. A constant's update stores its
 * display name in the entity's "name" property through updateConstructor. The container's getAll
 * returns the constants in a fixed order, and run registers this instance and the container with
 * DnqUtils under the entity type. Identifiers and display names differ in case and spacing, so
 * code that compares names must use the display form.
 */
package jetbrains.charisma.persistence.fields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueStateImpl extends BasePersistentClassImpl {
	private static String __ENTITY_TYPE__ = "IssueState";
	/**
	 * Initialized before the constants so that each EnumConst constructor receives it non-null.
	 * getAll builds its array only when called, so it sees every constant only after class
	 * initialization completes.
	 */
	public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
		@Override
		public final EnumConst[] getAll() {
			// Thirteen constants in declaration order, from SUBMITTED to VERIFIED; callers that
			// iterate the container get this order, not an alphabetical one.
			return new EnumConst[] {SUBMITTED, NEW, OPEN, IN_PROGRESS, CANT_REPRODUCE, DUPLICATE, FIXED, WONT_FIX, TO_BE_DISCUSSED, REOPENED, INCOMPLETE, OBSOLETE, VERIFIED};
		}

		@Override
		public final EnumConst.Container[] getReferencedEnums() {
			// An empty array: this enumeration refers to no other enum containers.
			return new EnumConst.Container[0];
		}

		@Override
		public void initStaticVariables() {
		}

	};
	/**
	 * Each constant pairs an upper-case identifier with the display name handed to
	 * updateConstructor. SUBMITTED becomes "Submitted".
	 */
	public static final EnumConst SUBMITTED = new EnumConst("SUBMITTED", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Submitted", entity);
		}
	};
	public static final EnumConst NEW = new EnumConst("NEW", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("New", entity);
		}
	};
	public static final EnumConst OPEN = new EnumConst("OPEN", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Open", entity);
		}
	};
	public static final EnumConst IN_PROGRESS = new EnumConst("IN_PROGRESS", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			// IN_PROGRESS is stored as "In Progress", with a space and a capital P.
			updateConstructor("In Progress", entity);
		}
	};
	public static final EnumConst CANT_REPRODUCE = new EnumConst("CANT_REPRODUCE", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			// The apostrophe is part of the stored name: CANT_REPRODUCE becomes "Can't Reproduce".
			updateConstructor("Can't Reproduce", entity);
		}
	};
	public static final EnumConst DUPLICATE = new EnumConst("DUPLICATE", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Duplicate", entity);
		}
	};
	public static final EnumConst FIXED = new EnumConst("FIXED", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Fixed", entity);
		}
	};
	public static final EnumConst WONT_FIX = new EnumConst("WONT_FIX", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			// WONT_FIX is stored as "Won't fix", with a lowercase f, unlike "Can't Reproduce".
			updateConstructor("Won't fix", entity);
		}
	};
	public static final EnumConst TO_BE_DISCUSSED = new EnumConst("TO_BE_DISCUSSED", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			// Only the first word is capitalized: "To be discussed".
			updateConstructor("To be discussed", entity);
		}
	};
	public static final EnumConst REOPENED = new EnumConst("REOPENED", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Reopened", entity);
		}
	};
	public static final EnumConst INCOMPLETE = new EnumConst("INCOMPLETE", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Incomplete", entity);
		}
	};
	public static final EnumConst OBSOLETE = new EnumConst("OBSOLETE", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			updateConstructor("Obsolete", entity);
		}
	};
	public static final EnumConst VERIFIED = new EnumConst("VERIFIED", IssueStateImpl.__ENTITY_TYPE__, __CONTAINER__) {
		@Override
		public final void update(Entity entity) {
			// VERIFIED is the last entry, matching its place at the end of the array in getAll.
			updateConstructor("Verified", entity);
		}
	};

	private static final String __CLASS_SIMPLE_NAME__ = "IssueState";

	@Override
	public void run() {
		// Registers under "IssueState", the same key every constant carries, so lookups by entity
		// type reach this instance and the container.
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
		DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
	}

	/**
	 * Sets only the String "name" property; the constant's identifier itself is not written by
	 * this method.
	 */
	private static void updateConstructor(String name, Entity entity) {
		{
			PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
		}

	}
}
