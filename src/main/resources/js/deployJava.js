/*
 * Stand-in for the Java deployment toolkit's loader script (deployJava.js), which the screenshot
 * dialog loads to find the Java plug-in that hosts its applet. These machines have no such
 * plug-in, so this stand-in reports none: a browser whose plug-ins it can tell, and no Java
 * installed. The dialog then shows its own hints for a browser without Java.
 */
var deployJava = {
  getBrowser: function () {
    return "Netscape Family";
  },
  isJavaInstalled: function (version) {
    return false;
  },
  getAppletTag: function (attributes, parameters) {
    return "";
  }
};
