package jetbrains.charisma.plugins;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;

/**
 * The "suppliedFieldManager" bean: the supplied fields, in order.
 */
public class SuppliedFieldManager {
  private List<SuppliedField> myFields = new ArrayList<SuppliedField>();

  /**
   * Makes sure every supplied field has its prototype; run at start-up.
   */
  public void installSuppliedFields() {
    for (SuppliedField field : myFields) {
      field.getPrototype(true);
    }
  }

  /**
   * Gives every supplied field's prototype the field's configured ordinal again.
   */
  public void reApplyOrder() {
    for (SuppliedField field : myFields) {
      Entity prototype = field.getPrototype(true);
      PrimitiveAssociationSemantics.set(prototype, "ordinal", field.getOrdinal(), Integer.class);
    }
  }

  public List<SuppliedField> getFields() {
    return myFields;
  }

  public void setFields(List<SuppliedField> value) {
    myFields = value;
  }
}
