package webr.framework.runtime.response;

/**
 * One JavaScript command for the page, queued on a template component and sent with the answer to
 * the next event. Subclasses that need the component re-rendered first return true from
 * isRequiresRebuildTemplateParameters and build their script in prebuildContent (setScript).
 */
public class JsCommandResponse extends CommandResponseAction {
  private String script;

  protected JsCommandResponse() {
  }

  public JsCommandResponse(String script) {
    this.script = script;
  }

  public String getCommand() {
    return script;
  }

  protected void setScript(String script) {
    this.script = script;
  }

  public boolean isRequiresRebuildTemplateParameters() {
    return false;
  }

  /**
   * Called inside the component's transaction just before the command is sent.
   */
  public void prebuildContent() {
  }

  /**
   * Commands of the same class with the same script are one command; one whose script is not
   * built yet equals only itself.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || o.getClass() != getClass() || script == null) {
      return false;
    }
    return script.equals(((JsCommandResponse) o).script);
  }

  @Override
  public int hashCode() {
    return script == null ? System.identityHashCode(this) : getClass().hashCode() * 31 + script.hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + script + "]";
  }
}
