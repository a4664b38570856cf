/*
 * Builds text as a tree: each buffer holds an ordered mix of strings and child buffers, and
 * getText writes them out depth-first in order. A child is stored by reference, so text appended
 * to it later still shows up at the point where it was inserted. append rejects a child that would
 * create a cycle. The locked flag is set while a buffer is being appended to or walked, so a
 * buffer reached again on the same walk throws instead of recursing forever. Size is the buffer's
 * own characters plus its children's sizes, computed recursively.
 */
package webr.framework.textBuilder;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class RecursiveBuffer extends WebrBuffer {

  private final List<Object> buffer = new ArrayList<Object>();
  /**
   * Created on first use; it is only used to sum child sizes.
   */
  private List<RecursiveBuffer> nested;
  private int ownSize = 0;
  /**
   * Set to the buffer this one was last appended into; hasAncestor follows these links upward.
   */
  private RecursiveBuffer parent = null;

  private boolean locked = false;

  void flushTo(final OutputStream out) {
    throw new UnsupportedOperationException();
  }

  void flushTo(final Writer writer) {
    throw new UnsupportedOperationException();
  }

  public void append(@Nullable final String text) {
    if (!locked) {
      locked = true;
      try {
        buffer.add(text);
      } finally {
        locked = false;
      }
      // A null entry adds nothing to the size, but StringBuilder.append writes it as the four
      // characters null.
      ownSize += text == null ? 0 : text.length();
    } else {
      throw new IllegalStateException("Can't append locked buffer!");
    }
  }

  void append(RecursiveBuffer rb) {
    // If A already contains B, appending A into B is rejected because A is B's ancestor.
    if (rb == this || hasAncestor(rb)) {
      throw new IllegalArgumentException("Buffer can't has itself as ancestor");
    }
    rb.parent = this;
    if (!locked) {
      locked = true;
      try {
        buffer.add(rb);
      } finally {
        locked = false;
      }
      getNested().add(rb);
    } else {
      throw new IllegalStateException("Can't append locked buffer!");
    }
  }

  private boolean hasAncestor(final RecursiveBuffer rb) {
    return parent != null && (parent == rb || parent.hasAncestor(rb));
  }

  private List<RecursiveBuffer> getNested() {
    if (nested == null) {
      nested = new ArrayList<RecursiveBuffer>();
    }
    return nested;
  }


  StringBuilder getText(@Nullable StringBuilder sb) {
    if (sb == null) {
      // Presized from getSize so the builder normally does not need to grow.
      sb = new StringBuilder(getSize());
    }
    if (!locked) {
      locked = true;
      try {
        for (Object s : buffer) {
          if (s instanceof RecursiveBuffer) {
            ((RecursiveBuffer) s).getText(sb);
          } else {
            // Every nested buffer writes into this same builder.
            sb.append(s);
          }
        }
      } finally {
        locked = false;
      }
    } else {
      throw new IllegalStateException("Can't get text of locked buffer!");
    }
    return sb;
  }

  public int getSize() {
    // Own text of 5 characters plus children of sizes 3 and 4 gives 12.
    int size = ownSize;
    if (nested != null) {
      for (RecursiveBuffer rb : nested) {
        size += rb.getSize();
      }
    }
    return size;
  }

  @Override
  public String getString() {
    return  getText(null).toString();
  }
}
