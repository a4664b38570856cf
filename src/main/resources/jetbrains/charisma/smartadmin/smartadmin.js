/* Admin page bindings: clicks that call their component methods. */
$(function () {
  // Bound on the body so that they answer before webr.js's generic "<widget>:click" (on the
  // document); a click that an earlier handler already took (default prevented) is left alone.
  function on(selector, handler) {
    $(document.body).on("click", selector, function (e) {
      if (!e.isDefaultPrevented()) {
        return handler.call(this, e);
      }
    });
  }

  function call(element, method, params) {
    return Webr.Event.callMethod(element.getAttribute("tp") + ":methodCall_" + method, params || {}, {preventDoubleSubmit: true});
  }

  // Links and buttons that call a method of their component: [cn pattern, method, parameter that
  // takes the entity in p0, question asked first ({n}: the link's pn; p1 is the entity's name)].
  var methods = [
    [/\.bundlesList\.deleteBundle$/, "delete", "b", "Delete bundle '{1}'?"],
    [/\.deleteState$/, "delete", "v", "Delete state '{1}'?"],
    [/\.bundlePanel\.delete$/, "delete", "b", "Delete value '{1}'?"],
    [/\.bundlePanel\.(\w+\.)?deleteField$/, "delete", "v", "Delete value '{1}'?"],
    [/\.deleteRole$/, "delete", "r", "Delete role '{1}'?"],
    [/\.wfc\.delete$/, "delete", "w", "Delete workflow '{1}'?"],
    [/\.deleteEntity$/, "delete", "localId", "Delete entity {0}?"],
    [/\.ms\.delete$/, "delete", "ms", "Delete mailbox '{1}'?"],
    [/\.mr\.m\.delete$/, "delete", "m", "Delete the mail rule of project '{1}'?"],
    [/\.detach$/, "detach", "w", "Detach workflow '{1}' from project '{2}'?"],
    [/\.W\.restore$/, "restoreWorkflows"],
    [/\.T\.apply$/, "apply"],
    [/\.resetNumberInProject$/, "resetNumberInProject"],
    [/\.bundlesList\.resetToDefaultOrder$/, "resetToDefaultOrder"],
    // dialogs: OK and Cancel (and the close cross)
    [/\.backupOk$/, "save"],
    [/\.(backupCancel|backupSettingsDlgClose)$/, "cancel"],
    [/\.(wfOk|rOk)$/, "save"],
    [/\.(wfCancel|closeSelectWorkflowDlg|rCancel|closeRuleDlg)$/, "cancel"],
    [/\.createUserOk$/, "submit"],
    [/\.(createUserCancel|closeCreateUserDlg)$/, "cancel"],
    // (the Select Groups dialog's OK, also "selectGroupOk", is its own click event)
    [/\.(selectUserOk|SelectGroupDialog\.selectGroupOk)$/, "submit"],
    [/\.(selectUserCancel|closeSelectUserDlg|selectGroupCancel|closeSelectGroupDlg)$/, "cancel"],
    [/^Error\.E\.backToListButton$/, "backToList"]
  ];
  // Dialogs whose buttons carry common names (ok, save, cancel): told apart by the dialog's cn.
  var dialogs = /\.(selectProjectsDlg|importWorkflowDialog|editMailMappingDialog)$/;
  var buttons = {ok: "save", save: "save", cancel: "cancel", closeSelectProjectsDlg: "cancel", closeEditTeamcityMappingDialog: "cancel"};
  on("a[cn], button[cn]", function () {
    var cn = this.getAttribute("cn");
    for (var i = 0; i < methods.length; i++) {
      var m = methods[i];
      if (m[0].test(cn)) {
        var link = this;
        if (m[3] && !window.confirm(m[3].replace(/\{(\d)\}/g, function (all, n) {
          return link.getAttribute("p" + n) || "";
        }))) {
          return false;
        }
        var params = {};
        if (m[2]) {
          params["__param__" + m[2]] = link.getAttribute("p0");
        }
        call(link, m[1], params);
        return false;
      }
    }
    var button = cn.substring(cn.lastIndexOf(".") + 1);
    if (buttons.hasOwnProperty(button) && dialogs.test($(this).closest(".jt-dialog").attr("cn") || "")) {
      call(this, buttons[button]);
      return false;
    }
  });

  // A backup file's "remove" (p0: the file's name) is handled by the backup settings around the list.
  on("a[cn$='.bfl.remove']", function () {
    var tp = this.getAttribute("tp");
    if (window.confirm("Delete backup file '" + this.getAttribute("p0") + "'?")) {
      Webr.Event.callMethod(tp.substring(0, tp.lastIndexOf(".")) + ":methodCall_deleteBackup", {__param__name: this.getAttribute("p0")}, {preventDoubleSubmit: true});
    }
    return false;
  });

  // The exception page: "Report" sends the details typed above it; "Show error details" shows or
  // hides the exception dump; "Back" (on every error page) goes back in the browser.
  on("button[cn='Error.E.reportButton']", function () {
    call(this, "report", {__param__details: $("textarea[cn$='.details']").val() || ""});
    return false;
  });
  on("button[cn$='.showExceptionButton']", function () {
    $("pre.exception-dump").toggle();
    return false;
  });
  on("button[cn^='Error.'][cn$='.back'], button[cn^='Error.'][cn$='.backButton']", function () {
    window.history.back();
    return false;
  });

  // Custom fields: a bundle's link opens it through the page state key that its tab listens to
  // (bundle lists: p0 the bundle, p1 the key; a project's field list: p1 the bundle, key
  // "bundle"); the breadcrumb's first link clears that key (p0).
  on("a[cn$='.editBundle']", function () {
    var store = Webr.util.PageStateStore.getInstance();
    var p1 = this.getAttribute("p1");
    if (/^\d+-\d+$/.test(p1)) {
      store.put("bundle", p1);
    } else {
      store.put(p1, this.getAttribute("p0"));
    }
    return false;
  });
  on("a[cn$='.backToBundles']", function () {
    Webr.util.PageStateStore.getInstance().put(this.getAttribute("p0"), null);
    return false;
  });

  // Entity browser: a link to another entity (p3: its type, p4: its id) scrolls to that entity's
  // row, loading the type's entities first when they are not shown.
  on("a[cn$='.go'][p4]", function () {
    var id = this.getAttribute("p4");
    var show = function () {
      var anchor = $("a[name='" + id + "']").closest("tr");
      anchor.parents("tr").show();
      if (anchor.length > 0) {
        anchor.get(0).scrollIntoView();
      }
      return anchor.length > 0;
    };
    var load = $(document.getElementById("controlHeader_" + this.getAttribute("p3"))).find("a[cn$='.load']").get(0);
    if (!show() && load) {
      var loading = cr.fire(load, "click");
      if (loading) {
        loading.done(show);
      }
    }
    return false;
  });
});
