/*
 * JAXB bean marshalled as an error element whose text content is a single message string.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "error")
public class ErrorBean {

  @XmlValue
  private String message;

  /**
   * JAXB needs this no-argument constructor to create the bean.
   */
  public ErrorBean() {
  }


  public ErrorBean(Throwable ex) {
    this.message = ex.getMessage();
  }

  /**
   * Picked only when the argument's static type is ConstraintsValidationException. Joins each
   * cause's message with newlines, e.g. causes "a" and "b" give "a\nb".
   */
  public ErrorBean(ConstraintsValidationException ex) {
    Iterable<DataIntegrityViolationException> causes = ex.getCauses();
    this.message = IterableUtils.join(Sequence.fromIterable(causes).select(new ISelector<DataIntegrityViolationException, String>() {
      public String select(DataIntegrityViolationException it) {
        return it.getMessage();
      }
    }), "\n");
  }

}
