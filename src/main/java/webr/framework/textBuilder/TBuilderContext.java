/*
 * Text-building context that sends output into named content blocks, each backed by a
 * RecursiveBuffer. A stack tracks the open blocks; the buffer field always points at the buffer of
 * the top entry, with ROOT at the bottom. A placeholder inserts a block's buffer by reference, so
 * text written into that block later still appears at the placeholder. saveBuffer and
 * restoreBuffer capture output in a temporary block, escape it and append the result as plain
 * text. getText renders the tree from ROOT. The listener, position and TContent operations throw
 * UnsupportedOperationException.
 */
package webr.framework.textBuilder;

import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import jetbrains.mps.gtext.runtime.TBaseBuilderContextListener;
import jetbrains.mps.gtext.runtime.TBuffer;
import jetbrains.mps.gtext.runtime.TContent;

import webr.framework.function.HtmlStringUtil;

public class TBuilderContext extends WebrBuilderContext {

  protected Map<String, WebrContent> contents;
  protected Stack<WebrContent> contentsStack;
  protected WebrBuffer buffer;
  /**
   * With the tmp counter this gives unique names: __TMP_PLACEHOLDER__0, then __TMP_PLACEHOLDER__1,
   * and so on.
   */
  protected static String TMP_PLACEHOLDER = "__TMP_PLACEHOLDER__";
  protected int tmp = 0;
  /**
   * A System.nanoTime value, meaningful only when compared with other nanoTime readings.
   */
  private long initTime = System.nanoTime();

  public TBuilderContext() {
    if (buffer == null) {
      initBuffer();
    }
  }

  public void render(TextBuilder textBuilder, Map<String, Object> rootMap) {
    textBuilder.generateText(rootMap, this);
  }

  @Override
  public void initBuffer() {
    // ROOT stays at the bottom of the stack; endContentBlock needs an entry beneath each block it
    // pops.
    buffer = new RecursiveBuffer();
    WebrContent rootContent = new WebrContent(ROOT, buffer);
    getWebrContents().put(ROOT, rootContent);
    getWebrContentsStack().push(getWebrContents().get(ROOT));

  }

  @Override
  public void initBuffer(TBuffer buffer) {
    throw new UnsupportedOperationException();
  }

  public void flush() {
  }

  public void suspendRenderingUnless(boolean b) {
    throw new UnsupportedOperationException();
  }

  public void resumeRendering() {
    throw new UnsupportedOperationException();
  }

  @Override
  protected int getCurrentPosition() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addListener(TBaseBuilderContextListener tBaseBuilderContextListener) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeListener(TBaseBuilderContextListener tBaseBuilderContextListener) {
    throw new UnsupportedOperationException();
  }

  protected Map<String, TContent> getContents() {
    throw new UnsupportedOperationException();
  }

  protected Stack<TContent> getContentsStack() {
    throw new UnsupportedOperationException();
  }

  @Override
  public TContent getCurrentContent() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void increaseIndent() {
    buffer.increaseIndent();
  }

  @Override
  public void decreaseIndent() {
    buffer.decreaseIndent();
  }

  public TBuilderContext append(final Object o) {
    // A null object adds nothing.
    if (o != null)
      append(o.toString());
    return this;
  }

  @Override
  public TBuilderContext append(final String text) {
    buffer.append(text);
    return this;
  }

  @Override
  public TBuilderContext appendIndent() {
    buffer.appendIndent();
    return this;
  }

  @Override
  public TBuilderContext appendNewLine() {
    buffer.appendNewLine();
    return this;
  }

  private WebrContent getWebrContent(final String name) {
    // A block is created the first time its name is used, so a placeholder may appear before the
    // block's content is written.
    WebrContent c = getWebrContents().get(name);
    if (c == null) {
      c = new WebrContent(name, new RecursiveBuffer());
      getWebrContents().put(name, c);
    }
    return c;
  }

  @Override
  public void startContentBlock(String name) {
    WebrContent c = getWebrContent(name);
    getWebrContentsStack().push(c);
    buffer = c.getBuffer();
  }

  @Override
  public void endContentBlock() {
    getWebrContentsStack().pop();
    // The current buffer goes back to the enclosing block's buffer. Popping ROOT leaves an empty
    // stack, and peek then throws EmptyStackException.
    buffer = getWebrContentsStack().peek().getBuffer();
  }

  @Override
  public void addContentPlaceholder(String name) {
    WebrContent c = getWebrContent(name);
    // Each buffer made here is a RecursiveBuffer, which makes the casts hold. If a cycle is found,
    // it is logged and the placeholder is left out.
    try {
      ((RecursiveBuffer) buffer).append((RecursiveBuffer) c.getBuffer());
    } catch (IllegalArgumentException e) {
      log.error("Found cycle for content placeholder [" + name + "]");
    }

  }

  @Override
  public String getText() {
    // Always renders from ROOT, whatever block is currently open.
    return getWebrContent(ROOT).getBuffer().getString();
  }

  @Override
  public void saveBuffer() {
    // Each call opens a new uniquely named block, so saves can be nested.
    startContentBlock(TMP_PLACEHOLDER + (tmp++));
  }

  @Override
  public void restoreBuffer(HtmlStringUtil.EscapeKind escapeKind) {
    // The top of the stack must be the block opened by the matching saveBuffer.
    final WebrContent content = getWebrContentsStack().peek();
    String text = content.getBuffer().getString();
    //encode text
    final String escapedText;
    switch (escapeKind) {
      case ESCAPE_HTML:
        escapedText = HtmlStringUtil.html(text);
        break;
      case ESCAPE_STRING_LITERAL:
        escapedText = HtmlStringUtil.stringLiteral(text);
        break;
      case SINGLE_LINE:
        escapedText = HtmlStringUtil.singleLine(text);
        break;
      case DOUBLE_TO_SINGLE_QUOTES:
        escapedText = HtmlStringUtil.doubleToSingleQuotes(text);
        break;
      case SINGLE_LINE_AND_DOUBLE_TO_SINGLE_QUOTES:
        escapedText = HtmlStringUtil.singleLineAnddoubleToSingleQuotes(text);
        break;
      default:
        // Any other kind is appended unchanged.
        escapedText = text;
    }
    //revert buffer
    endContentBlock();
    // The temporary block is dropped from the map, and its escaped text is appended to the
    // enclosing buffer as a string, not as a nested buffer.
    getWebrContents().remove(content.getName());
    append(escapedText);
  }

  protected Map<String, WebrContent> getWebrContents() {
    if (contents == null) {
      contents = new TreeMap<String, WebrContent>();
    }
    return contents;
  }

  protected Stack<WebrContent> getWebrContentsStack() {
    if (contentsStack == null) {
      contentsStack = new Stack<WebrContent>();
    }
    return contentsStack;
  }

  public WebrContent getCurrentWebrContent() {
    return getWebrContentsStack().peek();
  }

  public long getInitTime() {
    return initTime;
  }
}
