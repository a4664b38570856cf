/*
 * Adds OpenID details to the user login display. A user is decorated and gets a popup when at
 * least one OpenIdUserData record links to it. decorate renders the word "show", or an em dash
 * when no record exists. getPopupText shows the HTML-escaped provider URL and OpenID identifier of
 * the first linked record. show follows the global OpenID settings' enabled flag.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class OpenIdLoginDecorator extends UserLoginDecorator {
  public OpenIdLoginDecorator() {
  }

  @Override
  public boolean shouldDecorate(Entity user) {
    // True exactly when a linked OpenIdUserData record exists; showPopup runs the same query.
    return !(QueryOperations.isEmpty(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user))));
  }

  @Override
  public String decorate(Entity user) {
    // If a user has several linked records, only the first one is used.
    final Entity userData = QueryOperations.getFirst(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user)));
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // The dash branch is only reached for a user without OpenID data, which shouldDecorate
        // would return false for.
        if (EntityOperations.equals(userData, null)) {
          builderContext.appendIndent();
          builderContext.append(Character.valueOf('\u2014'));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("show");
          builderContext.appendNewLine();
        }
      }
    }, false);
  }

  @Override
  public String getPopupText(Entity user) {
    final Entity userData = QueryOperations.getFirst(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user)));
    if (EntityOperations.equals(userData, null)) {
      // No linked record means no popup text at all.
      return null;
    }
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<p>");
        // Both values are escaped with HtmlStringUtil.html before insertion, since they come from
        // provider data and stored records.
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(userData, "opUrl"), "url", String.class, null)));
        builderContext.append("</p>");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("<p>");
        builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(userData, "openId", String.class, null)));
        builderContext.append("</p>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  @Override
  public boolean show() {
    // Reads the enabled property of the global OpenID settings and unboxes it to the return type.
    return (Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null);
  }

  @Override
  public boolean showPopup(Entity user) {
    return !(QueryOperations.isEmpty(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user))));
  }
}
