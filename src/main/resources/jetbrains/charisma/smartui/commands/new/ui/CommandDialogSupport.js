/*
 * The command dialog of the issue pages (the div.commandDialog a page renders): show(text) opens
 * it with the command field holding the text. Needs jQuery.
 */
(function ($) {
  var charisma = window.charisma = window.charisma || {};
  var smartui = charisma.smartui = charisma.smartui || {};

  smartui.CommandDialog = {
    instance: {
      catchLetters: false,
      show: function (text) {
        var dialog = $(".commandDialog").first();
        if (dialog.length === 0) {
          return;
        }
        dialog.show().removeClass("hidden");
        var command = dialog.find("input.command").get(0);
        if (command) {
          command.value = text || "";
          command.focus();
        }
      },
      hide: function () {
        $(".commandDialog").hide();
      },
      /** Applies the command at once, as the dialog's Apply button does. */
      apply: function (text) {
        var dialog = $(".commandDialog").first();
        dialog.find("input.command").val(text || "");
        dialog.find("textarea.comment").val("");
        dialog.find("input.apply").click();
      },
      /** While set, typing a letter outside any field opens the dialog with that letter. */
      setCatchLetters: function (catchLetters) {
        this.catchLetters = !!catchLetters;
      }
    }
  };

  $(document).bind("keypress", function (e) {
    var dialog = smartui.CommandDialog.instance;
    var target = e.target.tagName;
    if (dialog.catchLetters && target !== "INPUT" && target !== "TEXTAREA" && target !== "SELECT" && !e.ctrlKey && !e.altKey && !e.metaKey && e.which > 32) {
      dialog.show(String.fromCharCode(e.which));
      return false;
    }
  });
  // The commands toolbar: an instant item applies its command (p0), the others open the dialog
  // with it.
  $(function () {
    $(document.body).on("click", "a[cn$='.commandItemInstant'], a[cn$='.commandItem']", function () {
      var text = this.getAttribute("p0") || "";
      if (/\.commandItemInstant$/.test(this.getAttribute("cn"))) {
        smartui.CommandDialog.instance.apply(text);
      } else {
        smartui.CommandDialog.instance.show(text);
      }
      return false;
    });
  });
  $(document).on("keydown", ".commandDialog", function (e) {
    if (e.which === 27) {
      smartui.CommandDialog.instance.hide();
    }
  });
})(jQuery);
