/*
 * Renders a text-index status panel that refreshes itself, and handles its buttons. renderTemplate
 * writes a div that holds a hidden ticker span, a note with the pending-document count when that
 * count is above zero and, for standalone installs, a single Suspend or Resume button chosen from
 * the manager's current state. initEventHandlers re-renders the component on each ticker tick. It
 * also ties the two button clicks to suspending or resuming indexing, each followed by a
 * re-render. onEnter sets isStandalone from the hosting check, and both rendering and the click
 * handlers read that flag.
 */
package jetbrains.charisma.maintenance;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.InheritTransactionExecutor;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.TemplateEventHandler;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TextIndexRefreshable_HtmlTemplateComponent extends TemplateComponent {
  /**
   * True when the installation is not hosted. It is set in onEnter and read both when rendering
   * and when handling clicks, so hosted installs neither see the buttons nor act on them.
   */
  private boolean isStandalone;

  public TextIndexRefreshable_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String labelName, Map<String, Object> parentParameters) {
    super(null, parentTemplateComponent, labelName, parentParameters);
  }

  public TextIndexRefreshable_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String refName) {
    super(null, parentTemplateComponent, refName);
  }

  public TextIndexRefreshable_HtmlTemplateComponent(TemplateActionController rootActionController, String refName, Map<String, Object> parentParameters) {
    super(rootActionController, null, refName, parentParameters);
  }

  public TextIndexRefreshable_HtmlTemplateComponent(TemplateActionController rootActionController, TemplateComponent parentTemplateComponent, String refName, Map<String, Object> parentParameters) {
    super(rootActionController, parentTemplateComponent, refName, parentParameters);
  }

  public TextIndexRefreshable_HtmlTemplateComponent(Map<String, Object> parentParameters) {
    super(null, null, "TextIndexRefreshable", parentParameters);
  }

  public TextIndexRefreshable_HtmlTemplateComponent() {
    super(null, null, "TextIndexRefreshable");
  }

  @Override
  protected void initEventHandlers() {
    // Each tick re-renders the whole component, which reads the pending count and the suspended
    // state again. This is how the panel stays current without reloading the page.
    addEventHandler(new TemplateEventHandler(getWidget("ticker").getEventName("tick"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Widget.addCommandResponseSafe(TextIndexRefreshable_HtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndexRefreshable_HtmlTemplateComponent.this));
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("resume").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The flag is checked again at click time, not only at render time, so a resume event that
        // reaches a hosted install does nothing.
        if (isStandalone) {
          ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).resumeIndexing();
          Widget.addCommandResponseSafe(TextIndexRefreshable_HtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndexRefreshable_HtmlTemplateComponent.this));
        }
      }
    }));
    addEventHandler(new TemplateEventHandler(getWidget("suspend").getEventName("click"), new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // This mirrors the resume handler: it suspends indexing, then re-renders so the button
        // switches to Resume.
        if (isStandalone) {
          ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).suspendIndexing();
          Widget.addCommandResponseSafe(TextIndexRefreshable_HtmlTemplateComponent.this, HtmlTemplate.refresh(TextIndexRefreshable_HtmlTemplateComponent.this));
        }
      }
    }));
  }

  protected void createExecutor() {
    executor = new InheritTransactionExecutor();
  }

  @Override
  protected void onEnter() {
    isStandalone = !ConfigurationUtil.isYoutrackHosted();
  }

  protected void renderTemplate(Map<String, Object> parameters, TBuilderContext builderContext) {

    // The id is taken from the "id" parameter, with the component's full labeled name for
    // textIndexRefreshable passed as the fallback. It is also registered as the refresh element,
    // so HtmlTemplate.refresh targets this div.
    String id = ParameterUtil.getParameterString("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textIndexRefreshable"));
    setRefreshElementId(id);
    // The refresh id is set before this check, so it applies even when tryRenderHidden handles the
    // output and nothing below is written.
    if (tryRenderHidden(parameters, builderContext, id)) {
      return;
    }

    builderContext.appendIndent();
    builderContext.append("<div");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("textIndexRefreshable"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("textIndexRefreshable"))));
    builderContext.append("\"");
    builderContext.append(">");
    builderContext.appendNewLine();

    builderContext.increaseIndent();

    builderContext.appendIndent();
    builderContext.append("<span");
    builderContext.append(" cn=\"");
    builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("ticker"));
    builderContext.append("\"");
    HtmlComponentUtil.addTemplateParamAttributes(builderContext);
    builderContext.append(" id=\"");
    builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("ticker"))));
    builderContext.append("\"");
    builderContext.append(" interval=\"");
    // The interval is the number 1000, turned into text by the type converter. The span carries
    // the hidden class, so its only role is to drive tick events.
    builderContext.append(HtmlStringUtil.html(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(1000)));
    builderContext.append("\"");
    builderContext.append(" class=\"hidden\"");
    builderContext.append("></span>");
    builderContext.appendNewLine();

    // When no documents are pending, the note paragraph is left out entirely. Otherwise the count
    // is fetched again to print it.
    if (((TextIndexManager) ServiceLocator.getBean("textIndexManager")).pendingDocs() > 0) {

      builderContext.appendIndent();
      builderContext.append("<p class=\"note\">");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      builderContext.appendIndent();
      builderContext.append("Number of documents to index: ");
      builderContext.appendNewLine();
      builderContext.appendIndent();
      builderContext.append(HtmlStringUtil.html(((TextIndexManager) ServiceLocator.getBean("textIndexManager")).pendingDocs()));
      builderContext.appendNewLine();
      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }

    // Hosted installs get no controls paragraph at all, only the ticker and the optional note.
    if (isStandalone) {
      builderContext.appendIndent();
      builderContext.append("<p>");
      builderContext.appendNewLine();

      builderContext.increaseIndent();

      // Only one of the two buttons is rendered, so a given render can reach only the resume
      // handler or only the suspend handler.
      if (((TextIndexManager) ServiceLocator.getBean("textIndexManager")).isSuspended()) {
        builderContext.appendIndent();
        builderContext.append("Text indexing is suspended.");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("resume"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("resume"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">Resume</button>");
        builderContext.appendNewLine();
      } else {
        builderContext.appendIndent();
        builderContext.append("<button");
        builderContext.append(" cn=\"");
        builderContext.append(builderContext.getCurrentTemplateComponent().getRefPath("suspend"));
        builderContext.append("\"");
        HtmlComponentUtil.addTemplateParamAttributes(builderContext);
        builderContext.append(" id=\"");
        builderContext.append(HtmlStringUtil.html(builderContext.checkId("id", builderContext.getCurrentTemplateComponent().getFullLabeledInputName("suspend"))));
        builderContext.append("\"");
        builderContext.append(" class=\"jt-button\"");
        builderContext.append(">Suspend text indexing</button>");
        builderContext.appendNewLine();
      }

      builderContext.decreaseIndent();

      builderContext.appendIndent();
      builderContext.append("</p>");
      builderContext.appendNewLine();
    }

    // This closes the indentation opened after the outer div's start tag.
    builderContext.decreaseIndent();

    builderContext.appendIndent();
    builderContext.append("</div>");
    builderContext.appendNewLine();
  }
}
