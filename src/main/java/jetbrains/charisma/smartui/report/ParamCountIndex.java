/*
 * Gives names to the three slots of a generic triple: a FilterParam, a count and an index, in that
 * order. The one-argument accessors pass their value to the tuple's _0, _1 or _2 and return the
 * result, the no-argument ones read the slot, and assignFrom copies from another triple and casts
 * the result back to this type.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class ParamCountIndex extends MultiTuple._3<FilterParam, Integer, Integer> {
  
  public ParamCountIndex() {
    super();
  }
  
  public ParamCountIndex(FilterParam param, Integer count, Integer index) {
    super(param, count, index);
  }
  
  public FilterParam param(FilterParam value) {
    return super._0(value);
  }
  
  public Integer count(Integer value) {
    return super._1(value);
  }
  
  public Integer index(Integer value) {
    return super._2(value);
  }
  
  public FilterParam param() {
    return super._0();
  }
  
  public Integer count() {
    return super._1();
  }
  
  public Integer index() {
    return super._2();
  }
  
  public ParamCountIndex assignFrom(Tuples._3<FilterParam, Integer, Integer> from) {
    return (ParamCountIndex) super.assign(from);
  }
}
