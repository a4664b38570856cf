/*
 * Holds the shared inline CSS strings and a plain-text separator used by the notification
 * templates, plus a helper that picks the title word for an issue.
 */
package jetbrains.charisma.notificationTemplates;

import jetbrains.charisma.service.IssuePriorityService;
import jetbrains.exodus.database.Entity;

public class Const {
  /**
   * Plain-text separator made of twenty dashes.
   */
  public static final String HR = "--------------------";
  /**
   * TITLE_P_STYLE, A_STYLE and A_NORMAL_STYLE are not final, so any assignment changes the output
   * of every later render that reads them. AttachmentsPanel, for instance, reads A_STYLE when
   * rendering each link.
   */
  public static String TITLE_P_STYLE = "font-size: 14px;color:#000000;margin: 0.5em 0 0.4em 0;";
  public static final String CHANGE_TH_STYLE = "vertical-align:top;text-align:left;padding-right:15px;padding-bottom:1em;font-size:14px;font-weight:normal;";
  public static final String CHANGE_TD_STYLE = "font-size: 14px;padding-bottom: 1em;font-weight: bold;";
  public static final String CHANGE_P_LINETHROUGH_STYLE = "margin:0;text-decoration:line-through;";
  public static final String CHANGE_P_STYLE = "margin:0;";
  public static final String TABLE_STYLE = "border:0; border-collapse: collapse; border-spacing: 0; margin: 0  0  1em; padding: 0;";
  public static final String TD_STYLE = "vertical-align:top; padding: 5px;";
  public static final String CENTERED_STYLE = "text-align:center;";
  public static final String TITLE_STYLE = "font-size:15px;";
  public static String A_STYLE = "color:#105CB6;text-decoration:none;";
  public static String A_NORMAL_STYLE = "color:#105CB6;";
  public static final String PROPERTY_STYLE = "padding:1px;font-size:90%;background-color:#F9F9FA;";
  public static final String PROPERTY_LABEL_STYLE = "width: 70px;word-wrap:break-word; overflow:hidden;font-size:90%;color:#666666;";
  public static final String PROPERTY_CONTENT_STYLE = "word-wrap:break-word;overflow:hidden;";
  public static final String GREY = "color:#777777;";
  public static final String TAG = "display:inline-block;font-size:11px;list-style: none; padding:0 2px; border: 1px solid #999999; white-space:nowrap;margin-left:0!important;";
  public static final String RESOLVED_STYLE = "color: #676E75 ; text-decoration: line-through;";
  /**
   * LI and UL_STYLE have the same text as literals that AttachmentsPanel writes directly. Editing
   * these constants therefore does not change that panel.
   */
  public static final String LI = "display: inline-block; font-size: 90%; list-style: none; padding:0!important;margin:0!important;";
  public static final String UL_STYLE = "margin:1em 0 0 0 !important;padding:0!important";
  public static final String HR_STYLE = "height: 1px;max-height:1px;border:0;background-color:#999999;";
  public static final String FONT = "font-family: Arial, Tahoma, sans-serif;";

  /**
   * Returns "Show-stopper" when IssuePriorityService.isShowStopper reports true for the issue, and
   * "Issue" otherwise.
   */
  public static String header(Entity issue) {
    if (IssuePriorityService.isShowStopper(issue)) {
      return "Show-stopper";
    } else {
      return "Issue";
    }
  }

}
