/*
 * Kinds of file action: upload, screenshot, and image paste with or without preview.
 */
package jetbrains.charisma.smartui.content;

public enum FileAction {
  UPLOAD_FILE,
  TAKE_SCREENSHOT,
  PASTE_IMAGE,
  PASTE_IMAGE_NO_PREVIEW
}
