/*
 * Base for wizard default-value settings: holds the text shown for an empty field, always allows
 * an empty value, and apply writes that text into the field's "nullValueText" property.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;

public abstract class AbstractDefaultInfo<T> implements DefaultsInfo<T> {

    protected AbstractDefaultInfo(String emptyFieldText) {
        this.emptyFieldText = emptyFieldText;
    }

    private String emptyFieldText;

    @Override
    public String getEmptyFieldText() {
        return emptyFieldText;
    }

    @Override
    public void setEmptyFieldText(String newText) {
        this.emptyFieldText = newText;
    }

    @Override
    public boolean canBeEmpty() {
        // Not final, so a subclass can override this to forbid empty values.
        return true;
    }

    @Override
    public void apply(final Entity field) {
        PrimitiveAssociationSemantics.set(field, "nullValueText", emptyFieldText, String.class);
    }

}
