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
  // takes the entity in p0, question asked first (p1: the entity's name, p2: the project's)].
  var methods = [
    [/\.bundlesList\.deleteBundle$/, "delete", "b", "Delete bundle"],
    [/\.deleteState$/, "delete", "v", "Delete state"],
    [/\.BuildsBundleContent\.delete$/, "delete", "b", "Delete build"],
    [/\.OwnedFieldsBundleContent\.delete$/, "delete", "b", "Delete value"],
    [/\.(ProjectVersion|EnumContent)\.deleteField$/, "delete", "v", "Delete value"],
    [/\.deleteRole$/, "delete", "r", "Delete role"],
    [/\.wfc\.delete$/, "delete", "w", "Delete workflow"],
    [/\.deleteEntity$/, "delete", "localId", "Delete entity"],
    [/\.ms\.delete$/, "delete", "ms", "Delete mailbox"],
    [/\.projectWorkflow\.detach$|\.ProjectWorkflow\.detach$/, "detach", "w", "Detach workflow"],
    [/\.W\.restore$/, "restoreWorkflows"],
    [/\.T\.apply$/, "apply"],
    [/\.resetNumberInProject$/, "resetNumberInProject"],
    // dialogs: OK and Cancel (and the close cross)
    [/\.backupOk$/, "save"],
    [/\.(backupCancel|backupSettingsDlgClose)$/, "cancel"],
    [/\.(SelectProjectsDialog|ImportWorkflowDialog)\.ok$|\.wfOk$|\.rOk$/, "save"],
    [/\.(SelectProjectsDialog|ImportWorkflowDialog)\.(cancel|closeSelectProjectsDlg)$|\.(wfCancel|closeSelectWorkflowDlg|rCancel|closeRuleDlg)$/, "cancel"],
    [/\.createUserOk$/, "submit"],
    [/\.(createUserCancel|closeCreateUserDlg)$/, "cancel"],
    [/\.mr\.ed\.save$/, "save"],
    [/\.mr\.ed\.(cancel|closeEditTeamcityMappingDialog)$/, "cancel"],
    [/^Error\.E\.backToListButton$/, "backToList"]
  ];
  on("a[cn], button[cn], input[cn]", function () {
    var cn = this.getAttribute("cn");
    for (var i = 0; i < methods.length; i++) {
      var m = methods[i];
      if (m[0].test(cn)) {
        var name = this.getAttribute("p1");
        if (m[3] && !window.confirm(m[3] + (name ? " '" + name + "'" : "") + (this.getAttribute("p2") && m[1] === "detach" ? " from project '" + this.getAttribute("p2") + "'" : "") + "?")) {
          return false;
        }
        var params = {};
        if (m[2]) {
          params["__param__" + m[2]] = this.getAttribute("p0");
        }
        call(this, m[1], params);
        return false;
      }
    }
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
