/*
 * The application's page scripts: the objects the rendered pages call (charisma.*, WikiUtil,
 * FormChangesTracker, the mobile pages ...), in their plainest working form. Needs jQuery and the
 * page runtime (jetbrains/mps/webr/runtime/webr.js) loaded before it.
 */
(function ($) {
  var charisma = window.charisma = window.charisma || {};
  var smartui = charisma.smartui = charisma.smartui || {};

  window.trace = function (text) {
    if (window.console && console.log) {
      console.log(text);
    }
  };

  // Scrolls the page so the element shows.
  $.fn.scrollTo = function () {
    if (this[0] && this[0].scrollIntoView) {
      this[0].scrollIntoView(false);
    }
    return this;
  };

  // The keys of the shortcuts the page scripts check (the server shows the same in tooltips).
  window.SmartUIShortCuts = {
    AddFile: "Ctrl+Alt+A",
    TakeScreenshot: "Ctrl+Alt+P",
    PasteFromClipboard: "Ctrl+Alt+V",
    PasteFromClipboardNoPreview: "Ctrl+Alt+Shift+V",
    SubmitIssueEdit: "Ctrl+Enter",
    CommandDialog: "Ctrl+Alt+J",
    ExpandCollapseExceptions: "Ctrl+Alt+E"
  };

  // ---- wiki markup ---------------------------------------------------------------------------

  window.WikiUtil = {
    /**
     * The toggle in front of a cut or a stack trace: opens or closes the hidden part. The elements
     * after the toggle up to the body (titles, ellipsis, body) switch their wiki-hidden class; a
     * cut's title stays.
     */
    wikiCollapse: function (toggle) {
      $(toggle).toggleClass("wiki-minus");
      for (var e = toggle.nextSibling; e; e = e.nextSibling) {
        if (e.nodeType !== 1) {
          continue;
        }
        var $e = $(e);
        if ($e.hasClass("wiki-cut-title")) {
          continue;
        }
        $e.toggleClass("wiki-hidden");
        if (!$e.hasClass("wiki-hellip") && !$e.hasClass("wiki-exception-title")) {
          break;
        }
      }
    }
  };

  // ---- login page ----------------------------------------------------------------------------

  /**
   * The login form: submitting it first calls the page's login method with the fields; the
   * answer of a successful login sets loginComplete on the form and submits it again.
   */
  var loginFormUtil = {
    loginInput: null,
    passwordInput: null,
    enableLoginInput: function () {
      $(this.loginInput).prop("disabled", false);
    },
    disableLoginInput: function () {
      $(this.loginInput).prop("disabled", true);
    },
    enablePasswordInput: function () {
      $(this.passwordInput).prop("disabled", false);
    },
    disablePasswordInput: function () {
      $(this.passwordInput).prop("disabled", true);
    },
    fireOnInit: function () {
      var util = this;
      var form = util.loginInput && util.loginInput.form;
      if (!form) {
        return;
      }
      $(form).bind("submit", function (e) {
        if (form.loginComplete) {
          return;
        }
        e.preventDefault();
        // in OpenID mode ("more OpenID") the OpenID form starts the authorisation instead
        var openId = $("[cn$='.openIdLoginForm']").get(0);
        if (openId && Webr.util.PageStateStore.getInstance().get("mode") === "openid") {
          Webr.Event.callMethod(openId.getAttribute("tp") + ":methodCall_startAuthorisation", {}, {preventDoubleSubmit: true});
          return;
        }
        Webr.Event.callMethod(form.getAttribute("tp") + ":methodCall_login", {
          __param__loginOrEmail: util.loginInput.value,
          __param__password: util.passwordInput ? util.passwordInput.value : "",
          __param__asGuest: false
        }, {preventDoubleSubmit: true});
      });
    }
  };
  // "more OpenID" / "less OpenID" switch the log-in form's mode, kept in the address.
  $(function () {
    $(document.body).on("click", "a.moreOpenID, a.lessOpenID", function () {
      Webr.util.PageStateStore.getInstance().put("mode", $(this).hasClass("moreOpenID") ? "openid" : null);
      return false;
    });
  });
  charisma.LoginFormUtil = {
    getInstance: function () {
      return loginFormUtil;
    }
  };

  // ---- unsaved changes -----------------------------------------------------------------------

  /** Warns before leaving a page whose captured forms were changed and not saved. */
  function FormChangesTracker() {
    this.forms = [];
  }

  function formState(form) {
    return $(form).find("input, select, textarea").map(function () {
      var type = (this.type || "").toLowerCase();
      return type === "checkbox" || type === "radio" ? String(this.checked) : this.value;
    }).get().join("\u0000");
  }

  FormChangesTracker.prototype.capture = function (form) {
    if (form) {
      this.forms.push({id: form.id, state: formState(form)});
    }
  };

  /** After a form was saved or refreshed: its current state is the saved one. */
  FormChangesTracker.prototype.rebind = function (form) {
    if (!form) {
      return;
    }
    var found = false;
    $.each(this.forms, function (i, f) {
      if (f.id === form.id) {
        f.state = formState(form);
        found = true;
      }
    });
    if (!found) {
      this.capture(form);
    }
  };

  FormChangesTracker.prototype.isChanged = function () {
    var changed = false;
    $.each(this.forms, function (i, f) {
      var form = document.getElementById(f.id);
      if (form && formState(form) !== f.state) {
        changed = true;
      }
    });
    return changed;
  };

  var tracker = null;
  FormChangesTracker.getInstance = function () {
    if (!tracker) {
      tracker = new FormChangesTracker();
      $(window).bind("beforeunload", function () {
        if (tracker.isChanged()) {
          return "There are unsaved changes on this page.";
        }
      });
      // Saving posts the form's button click; what the page has then is saved.
      $(document).on("click", "button[cn], input[type=submit][cn]", function () {
        $.each(tracker.forms, function (i, f) {
          var form = document.getElementById(f.id);
          if (form) {
            f.state = formState(form);
          }
        });
      });
    }
    return tracker;
  };
  window.FormChangesTracker = FormChangesTracker;

  // ---- editable fields -----------------------------------------------------------------------

  /**
   * A read-only field shown as a link (div.regCC) whose editor (the following div.combobox) is
   * shown on click: the link hides and the editor's list loads.
   */
  window.regCC2 = function (element, event) {
    var combo = $(element).nextAll(".combobox").first();
    if (combo.length === 0) {
      return true;
    }
    $(element).hide();
    combo.show().removeClass("hidden");
    var input = combo.find("input").get(0);
    if (input) {
      input.focus();
    } else {
      Webr.component.ComboBoxComponent.load(combo.get(0));
    }
    return false;
  };
  // The same for fields with several values.
  window.regMBC2 = window.regCC2;

  // ---- search and command suggestions ----------------------------------------------------------

  /** Query suggestions of a project's search from the REST API (project: short name or ""). */
  charisma.Rest = function (project) {
    this.url = cr.baseUrl + "/rest/issue/intellisense";
    this.parameter = "filter";
    this.project = project;
  };

  /** Command suggestions, underline and the commands the text would run, for a project's issues. */
  charisma.CommandRest = function (project) {
    this.url = cr.baseUrl + "/rest/search/command";
    this.parameter = "command";
    this.project = project;
  };

  charisma.Rest.bind = function (input, rest) {
    if (!input) {
      return;
    }
    // bound again (a mail rule's project changed): only the rest changes
    var bound = !!input.crRest;
    input.crRest = rest;
    if (bound) {
      return;
    }
    var timer = null;
    $(input).bind("input", function () {
      window.clearTimeout(timer);
      timer = window.setTimeout(function () {
        charisma.Rest.$(input).suggest();
      }, 200);
    }).bind("blur", function () {
      window.setTimeout(function () {
        $(input).next(".cr-suggest").remove();
      }, 200);
    });
  };

  function ask(input, done) {
    var rest = input && input.crRest;
    if (!rest || !rest.url) {
      return;
    }
    var data = {caret: input.selectionStart != null ? input.selectionStart : input.value.length};
    data[rest.parameter] = input.value;
    if (rest.project) {
      data.project = rest.project;
    }
    $.ajax({url: rest.url, data: data, dataType: "xml"}).done(done);
  }

  function mark(input, xml) {
    var error = $(xml).find("highlight > range, underline > range").filter(function () {
      return /error/i.test($(this).attr("style") || "") && $(this).attr("length") !== "0";
    }).length > 0;
    $(input).toggleClass("cr-query-error", error);
  }

  charisma.Rest.$ = function (input) {
    return {
      /** Marks the field when the server finds errors in its query. */
      underline: function () {
        ask(input, function (xml) {
          mark(input, xml);
        });
      },
      /** Shows the completions for the caret; choosing one puts it into the query. */
      suggest: function () {
        ask(input, function (xml) {
          // a command's answer carries its underline too: unknown words are marked as one types
          if (input.crRest instanceof charisma.CommandRest) {
            mark(input, xml);
          }
          $(input).next(".cr-suggest").remove();
          var items = $(xml).find("suggest > item");
          if (items.length === 0) {
            return;
          }
          var list = $("<ul class=\"cr-suggest\" style=\"position:absolute;z-index:9000;background:#fff;border:1px solid #999;list-style:none;margin:0;padding:0\"></ul>");
          items.each(function () {
            var item = $(this);
            var text = (item.children("prefix").text() || "") + item.children("option").text() + (item.children("suffix").text() || "");
            $("<li style=\"padding:2px 6px;cursor:pointer\"></li>").text(item.children("option").text()).attr("title", item.children("description").text()).mousedown(function (e) {
              e.preventDefault();
              var start = parseInt(item.attr("completionStart"), 10) || 0;
              var end = parseInt(item.attr("completionEnd"), 10) || start;
              input.value = input.value.substring(0, start) + text + input.value.substring(end);
              list.remove();
              input.focus();
            }).appendTo(list);
          });
          list.insertAfter(input);
        });
      }
    };
  };

  // ---- the issues pages ----------------------------------------------------------------------

  /** The issue list of a page: its items are the elements of class issue under the content. */
  function IssuesList(config) {
    this.config = config || {};
    this.allFoundIssuesAreSelected = false;
    this.selected = null;
    if (this.config.focusOnLoad) {
      this.focus();
    }
  }

  IssuesList.prototype.content = function () {
    return $(document.getElementById(this.config.content));
  };
  IssuesList.prototype.addOrUpdateItem = function (element) {
    var list = this;
    var item = {
      element: element,
      comments: null,
      selectItem: function (selected) {
        if (selected) {
          list.clearSelection();
          list.selected = item;
          $(element).addClass(list.config.selectedItemClass || "selected");
        }
        return item;
      },
      setComments: function (comments) {
        item.comments = comments;
      },
      getComments: function () {
        return item.comments || new smartui.CommentsList({});
      }
    };
    return item;
  };
  IssuesList.prototype.clearSelection = function () {
    this.content().find("." + (this.config.selectedItemClass || "selected")).removeClass(this.config.selectedItemClass || "selected");
    this.selected = null;
  };
  IssuesList.prototype.getSelected = function () {
    return this.selected || this.addOrUpdateItem(null);
  };
  IssuesList.prototype.focus = function () {
    var first = this.content().find("a[href]").get(0);
    if (first) {
      first.focus();
    }
  };
  IssuesList.prototype.outline = function () {
    this.content().find("." + (this.config.outlineItemClass || "create")).first().scrollTo();
  };
  IssuesList.prototype.multipleChecked = function () {
    return this.content().find("input[type=checkbox]:checked").length > 1;
  };
  IssuesList.prototype.unhandleKeys = function () {
  };

  smartui.App = function () {
    this.fullIssueScreen = false;
    this.issuesList = null;
  };
  smartui.App.prototype = {
    setNewInlineIssue: function (element) {
      this.newInlineIssue = element;
    },
    /** The function that expands or collapses the stack traces (Ctrl+Alt+E). */
    setExceptionStateToggler: function (toggle) {
      $(document).unbind("keydown.crExceptions").bind("keydown.crExceptions", function (e) {
        if (Webr.util.Key.isApplicable(e, SmartUIShortCuts.ExpandCollapseExceptions)) {
          toggle();
          return false;
        }
      });
    },
    /** A click on the toggler shows or hides the sidebar. */
    createSidebarToggler: function (toggler, sidebar, content) {
      var app = this;
      this.sidebar = sidebar;
      $(toggler).click(function () {
        app.toggleSidebar($(sidebar).is(":hidden"));
      });
    },
    toggleSidebar: function (visible) {
      if (this.sidebar) {
        $(this.sidebar).toggle(!!visible);
      }
    },
    updateSidebar: function (sidebar) {
      this.sidebar = sidebar || this.sidebar;
    },
    updateSidebarTogglerPositionAndHeight: function () {
    },
    setNewIssueActive: function (active) {
      this.newIssueActive = active;
    },
    setDetailLevelLinks: function (links) {
      this.detailLevelLinks = links;
    },
    setToolBar: function (toolbar) {
      this.toolbar = toolbar;
    },
    setSearchUrl: function (url) {
      this.searchUrl = url;
    },
    /**
     * The search panel's submit button and Enter in the field open the search URL with the query
     * as "q"; Ctrl+Space asks for suggestions.
     */
    setSearchField: function (field, onSuggest) {
      var app = this;
      this.searchField = field;
      if (!field) {
        return;
      }
      var search = function () {
        window.location.href = app.searchUrl + (app.searchUrl.indexOf("?") >= 0 ? "&" : "?") + "q=" + encodeURIComponent(field.value);
        return false;
      };
      $(field).closest(".search-panel").find("input[type=submit]").click(search);
      $(field).keydown(function (e) {
        if (e.which === 13) {
          return search();
        }
        if (onSuggest && Webr.util.Key.isApplicable(e, "Ctrl+Space")) {
          onSuggest();
          return false;
        }
      });
    },
    setRecentSearches: function (element) {
      this.recentSearches = element;
    },
    updateIssueList: function (config) {
      this.issuesList = new IssuesList(config);
    }
  };
  smartui.App.setFocusToSearchField = function () {
    var app = smartui.App.APP;
    if (app && app.searchField) {
      app.searchField.focus();
    }
  };
  // The issue a command is for, as the command dialog's Apply asks for it (a page may replace
  // App.getSelectedIssueId).
  window.getSelectedIssueId = function () {
    return smartui.App.getSelectedIssueId();
  };
  smartui.App.getSelectedIssueId = function () {
    var app = smartui.App.APP;
    var item = app && app.issuesList && app.issuesList.selected;
    return item && item.element ? item.element.getAttribute("p0") || item.element.id : null;
  };

  /** Pager links: Ctrl+Left/Right/Home/End follow the previous/next/first/last page links. */
  smartui.Pager = function (links) {
    var keys = {firstPageHref: "Ctrl+Home", prevPageHref: "Ctrl+Left", nextPageHref: "Ctrl+Right", lastPageHref: "Ctrl+End"};
    $(document).bind("keydown", function (e) {
      for (var name in keys) {
        var link = links[name];
        if (link && Webr.util.Key.isApplicable(e, keys[name]) && !$(link).hasClass("jt-player-disabled")) {
          if (link.href && link.getAttribute("href").indexOf("javascript:") !== 0) {
            window.location.href = link.href;
          } else {
            $(link).click();
          }
          return false;
        }
      }
    });
  };

  smartui.Toolbar = function (element) {
    this.element = element;
  };

  /** The comments of an issue: the selected one is the last clicked. */
  smartui.CommentsList = function (config) {
    var list = this;
    this.config = config;
    this.selected = null;
    $(config.contentDiv).on("click", ".comment, [cn]", function () {
      list.selected = this;
    });
  };
  smartui.CommentsList.prototype.focus = function () {
    var first = $(this.config.contentDiv).find("a[href]").get(0);
    if (first) {
      first.focus();
    }
  };
  smartui.CommentsList.prototype.getSelected = function () {
    var list = this;
    return {
      refresh: function () {
        if (list.selected && list.config.selectedItemClass) {
          $(list.selected).addClass(list.config.selectedItemClass);
        }
      }
    };
  };

  smartui.Filter = {
    setFilterPopup: function (element) {
      this.popup = element;
    },
    showFilterPopup: function () {
      if (this.popup) {
        $(this.popup).show();
      }
    },
    hideFilterPopup: function () {
      if (this.popup) {
        $(this.popup).hide();
      }
    }
  };

  /** The full issue page. */
  smartui.FullScreenIssue = {
    instance: null,
    getInstance: function (config) {
      if (!smartui.FullScreenIssue.instance) {
        smartui.FullScreenIssue.instance = {
          commentsList: new smartui.CommentsList({}),
          setCommentsList: function (list) {
            this.commentsList = list;
          },
          setNewIssueId: function (id) {
            this.newIssueId = id;
          }
        };
      }
      if (config && config.issueId) {
        smartui.FullScreenIssue.instance.issueId = config.issueId;
      }
      return smartui.FullScreenIssue.instance;
    },
    getIssueId: function () {
      var instance = smartui.FullScreenIssue.instance;
      return instance && instance.issueId ? instance.issueId : null;
    },
    /** Edit mode shows the elements of class editMode and hides those of class viewMode. */
    toggleEditMode: function (edit) {
      $(document.body).toggleClass("editMode", !!edit);
    },
    updateConfig: function (issue) {
      if (issue && issue.getAttribute("p0")) {
        smartui.FullScreenIssue.getInstance().issueId = issue.getAttribute("p0");
      }
    },
    /** The Linked Issues tab's list is the page's issue list. */
    updateLinkedIssueList: function (list) {
      smartui.App.APP.updateIssueList({content: list.id});
    }
  };

  smartui.NewIssueSwitcher = {instance: null};

  smartui.PropertySelector = {
    getInstance: function () {
      return {
        init: function (name, elementId, onEdit, onCancel) {
        }
      };
    }
  };

  // The header's "Log out" link calls the header's goToLoginScreen method with the page address.
  $(function () {
    $(document.body).on("click", "a[cn$='.logoutLink']", function () {
      Webr.Event.callMethod(this.getAttribute("tp") + ":methodCall_goToLoginScreen", {__param__location: window.location.href});
      return false;
    });
    // The header's "New Issue" link shows or hides the page's new-issue form.
    $(document.body).on("click", "a[cn$='.newIssueLink']", function () {
      Webr.Event.callMethod(this.getAttribute("tp") + ":methodCall_newIssueLinkClick", {});
      return false;
    });
    // Dialog buttons that call their dialog's method (the widget name gives the method).
    var dialogMethods = {editReportOk: "submit", editReportCancel: "cancel", closeEditReportDlg: "cancel", passOk: "updateNewPassword", passCancel: "tryEscapeWithoutChanges", closeChangePasswordDlg: "tryEscapeWithoutChanges", cancelWatchFolder: "cancel", closeEditWatchFolderDlg: "cancel"};
    $(document.body).on("click", "[cn]", function () {
      var cn = this.getAttribute("cn");
      var name = cn.substring(cn.lastIndexOf(".") + 1);
      if (dialogMethods.hasOwnProperty(name)) {
        Webr.Event.callMethod(this.getAttribute("tp") + ":methodCall_" + dialogMethods[name], {}, {preventDoubleSubmit: true});
        return false;
      }
    });
    // Delete links and buttons whose component takes only a method call: [cn pattern, method, how
    // many tp segments up that component is, question asked first, whether the click is raised
    // afterwards for the page's own handlers].
    var deleteMethods = [[/\.tb\.deleteIssueLink$/, "deleteIssue", 3, "Delete this issue?"], [/\.deleteAttachment$/, "deleteAttachment", 0], [/\.ua\.deleteFile$/, "remove", 0, null, true],
      [/\.deleteWatchFolder$/, "delete", 0], [/\.r\.(ready|toobig|exception)\.delete$/, "delete", 1]];
    $(document.body).on("click", "a[cn], button[cn]", function () {
      for (var i = 0; i < deleteMethods.length; i++) {
        var m = deleteMethods[i];
        if (m[0].test(this.getAttribute("cn"))) {
          var link = this, tp = this.getAttribute("tp").split(".");
          var calling = !m[3] || window.confirm(m[3]) ? Webr.Event.callMethod(tp.slice(0, tp.length - m[2]).join(".") + ":methodCall_" + m[1], {}, {preventDoubleSubmit: true}) : null;
          if (calling && m[4]) {
            calling.done(function () {
              cr.fire(link, "click");
            });
          }
          return false;
        }
      }
    });
    // The issues ticked in a list go with every event as "hiddenCheckedIssue" (their ids, comma
    // separated), which commands on the selected issues read.
    $(document.body).on("click", "input[type=checkbox][cn]", function () {
      var hidden = $("input[name=hiddenCheckedIssue]");
      if (hidden.length === 0) {
        hidden = $("<input type=\"hidden\" name=\"hiddenCheckedIssue\"/>").appendTo(document.body);
      }
      hidden.val($("input[cn$='.issueSelectionCheckbox']:checked").map(function () {
        return this.getAttribute("p0");
      }).get().join(","));
    });
    // The links panel: a link shows the linked issue's preview while hovered; "Show as list" opens
    // the Linked Issues tab.
    $(document.body).on("mouseenter", ".links-panel a.link[cn]", function () {
      Webr.Event.callMethod(this.getAttribute("tp") + ":methodCall_showPreview", {});
    }).on("mouseleave", ".links-panel a.link[cn]", function () {
      $(this).nextAll("[cn$='.pu']").hide();
    });
    $(document.body).on("click", "a[cn$='.showLinksTab']", function () {
      $("td.jt-tabpanel-item[tabid='Linked Issues']").click();
      return false;
    });
    // A comment's delete (it can be restored) and permanent delete (asks first) call its methods.
    $(document.body).on("click", "a[cn$='.deleteComment'], a[cn$='.permanentCommentDelete']", function () {
      var permanent = /\.permanentCommentDelete$/.test(this.getAttribute("cn"));
      if (!permanent || window.confirm("Delete this comment permanently?")) {
        Webr.Event.callMethod(this.getAttribute("tp") + (permanent ? ":methodCall_deletePermanently" : ":methodCall_delete"), {}, {preventDoubleSubmit: true});
      }
      return false;
    });
    // The saved searches / tags and the filters sidebars: a title folds its list, a folder's menu
    // link asks the sidebar for the folder's menu.
    $(document.body).on("click", "div[cn$='.watchFolderSideBarTitleDiv'], div[cn$='.filtersSideBarTitleDiv']", function () {
      Webr.Event.callMethod(this.getAttribute("tp") + ":methodCall_toggle", {});
      return false;
    });
    // A filter field's list: a value's check box ticks or unticks its param (p0), "All" drops the
    // field's ticks; "All" is ticked and disabled while none of the field's values is.
    $(document.body).on("click", "input[cn$='.fc.filterCheckbox'], input[cn$='.fc.allCheckbox']", function () {
      var list = $(this).closest("ul"), values = list.find("input[cn$='.fc.filterCheckbox']");
      if (/\.allCheckbox$/.test(this.getAttribute("cn"))) {
        values.prop("checked", false);
        Webr.Event.callMethod(this.getAttribute("tp") + ":methodCall_checkAll", {__param__anchorId: this.id});
      } else {
        Webr.Event.callMethod(this.getAttribute("tp") + ":methodCall_checkFilterParam", {__param__filterParam: this.getAttribute("p0"), __param__checked: this.checked, __param__anchorId: this.id});
      }
      var none = values.filter(":checked").length === 0;
      list.find("input[cn$='.fc.allCheckbox']").prop({checked: none, disabled: none});
    });
    $(document.body).on("click", "a[cn$='.toggleMenuLink']", function () {
      var tp = this.getAttribute("tp");
      Webr.Event.callMethod(tp.replace(/\.(sqsb|tsb)\.wf.*$/, "") + ":methodCall_showMenu", {__param__folder: this.getAttribute("p0"), __param__isTag: tp.indexOf(".tsb.") >= 0});
      return false;
    });
    // CI-server settings: deleting a server or a build-type mapping, after a confirm.
    $(document.body).on("click", "a[cn$='.ts.remove'], a[cn$='.deleteMapping']", function () {
      var server = /\.remove$/.test(this.getAttribute("cn"));
      if (window.confirm("Delete " + (this.getAttribute("p1") || "") + "?")) {
        Webr.Event.callMethod(this.getAttribute("tp") + ":methodCall_delete", server ? {__param__ts: this.getAttribute("p0")} : {__param__m: this.getAttribute("p0")});
      }
      return false;
    });
    // A project's field list: edit or detach the field (p0).
    $(document.body).on("click", "a[cn$='bundlesList.edit'], a[cn$='bundlesList.remove']", function () {
      Webr.Event.callMethod(this.getAttribute("tp") + (/\.edit$/.test(this.getAttribute("cn")) ? ":methodCall_doEdit" : ":methodCall_detach"), {__param__cf: this.getAttribute("p0")});
      return false;
    });
    // A click on the vote box (its count or its poller) toggles the vote, then the poller's own
    // click refreshes the voters.
    $(document.body).on("click", "div[cn$='.vote']", function () {
      var poll = $(this).find("[cn$='.poll']").get(0);
      var voting = cr.fire(this, "click");
      if (poll && voting) {
        voting.done(function () {
          cr.fire(poll, "click");
        });
      }
      return false;
    });
    // "Add Comment" (or Ctrl+Enter in its text area) saves the text through the form's save
    // method, then raises the button's click for the page's own handlers.
    $(document.body).on("click", "button[cn$='.addComment']", function () {
      var button = this;
      var text = $(button).closest(".addComment").find("textarea[cn$='.commentTextarea']").val() || "";
      var saving = Webr.Event.callMethod(button.getAttribute("tp") + ":methodCall_save", {__param__text: text}, {preventDoubleSubmit: true});
      if (saving) {
        saving.done(function () {
          cr.fire(button, "click");
        });
      }
      return false;
    });
    $(document.body).on("keydown", "textarea[cn$='.commentTextarea']", function (e) {
      if (Webr.util.Key.isApplicable(e, "Ctrl+Enter")) {
        $(this).closest(".addComment").find("button[cn$='.addComment']").click();
        return false;
      }
    });
  });

  var header = {
    setHelpLink: function (link) {
      this.helpLink = link;
    },
    setUserWatchFolder: function (element) {
      this.userWatchFolder = element;
    }
  };
  smartui.Header = {
    getInstance: function () {
      return header;
    }
  };

  /** The check box that selects all issues of the page. */
  smartui.SelectionActions = {
    checkAllCheckbox: {checked: false},
    init: function (checkbox) {
      if (checkbox) {
        smartui.SelectionActions.checkAllCheckbox = checkbox;
        $(checkbox).click(function () {
          var app = smartui.App.APP;
          if (app && app.issuesList) {
            app.issuesList.content().find("input[type=checkbox]").prop("checked", checkbox.checked);
          }
        });
      }
    },
    triggCheckAllCheckbox: function () {
      var checkbox = smartui.SelectionActions.checkAllCheckbox;
      checkbox.checked = !checkbox.checked;
    }
  };

  /** Copies the selected issue's id (TEXT) on request; plain pages select the text instead. */
  smartui.TextCopier = {
    TEXT: "",
    getInstance: function (id) {
      return smartui.TextCopier;
    }
  };

  // ---- admin entity browser --------------------------------------------------------------------

  /** Rows of the entity browser: navigating opens a row, showing its children. */
  window.Control = function (bodyId) {
    this.bodyId = bodyId;
  };
  window.Control.prototype.updateRow = function (rowId) {
    $(document.getElementById(rowId)).show();
  };
  window.Control.prototype.navigateTo = function (rowId) {
    var row = document.getElementById(rowId);
    if (row) {
      $(row).scrollTo();
    }
  };

  // ---- command toolbar ---------------------------------------------------------------------------

  // The toolbar's Attach items ask the toolbar to attach to the selected issue (p0: the action).
  $(function () {
    $(document.body).on("click", ".command-item a[cn$='.fileItem']", function () {
      Webr.Event.callMethod(this.getAttribute("tp") + ":methodCall_addFileActionCall", {__param__i: window.getSelectedIssueId(), __param__action: this.getAttribute("p0")});
      return false;
    });
  });

  /** Keyboard shortcuts of the issue commands toolbar; hides or shows its menu. */
  window.CommandToolbarGuard = {
    registerHandlers: function (menu, onKey, listeners) {
      $(document).bind("keydown", function (e) {
        return onKey(e);
      });
      return menu;
    },
    get: function (menu) {
      return menu;
    }
  };

  // ---- bookmarklet -----------------------------------------------------------------------------

  window.CreateIssueBookmarklet = {
    getInstance: function (config) {
      var bookmarklet = {config: config};
      if (config && config.close) {
        $(config.close).click(function () {
          window.close();
        });
      }
      return bookmarklet;
    }
  };

  // ---- mobile pages ----------------------------------------------------------------------------

  /** Mobile pages: divs with data-role="page"; one shows at a time. */
  var mobile = {leftPage: null, rightPage: null};
  window.youtrack = window.youtrack || {};
  youtrack.mobile = {
    Mobile: {
      instance: null,
      LOAD_TEMPLATE_HANDLER: [],
      getInstance: function () {
        return mobile;
      },
      init: function () {
      },
      /** Shows the page whose div has the class pageClass (the server passes m-page-main ...). */
      changePage: function (pageClass) {
        $("[data-role=page]").hide();
        $("div." + pageClass).show().trigger("pageshow");
      },
      /** The listener for address changes: "#<page class>" shows that page. */
      processHashChange: function () {
        return function () {
          var pageId = window.location.hash.replace(/^#/, "");
          if (pageId && $("div." + pageId).length) {
            youtrack.mobile.Mobile.changePage(pageId);
          }
        };
      },
      propertyChange: function () {
      },
      setPropertiesPagePropertyList: function (list, onChange) {
        $(list).on("change", "select", function () {
          onChange();
        });
      }
    }
  };

  // The mobile comments button: opening loads the comments and the add-comment form (the answer
  // enables the button again), closing hides them.
  $(function () {
    $(document.body).on("click", "button[cn$='.collapser']", function () {
      var icon = $(this).find("[cn$='.icon']");
      var open = !icon.hasClass("m-minus");
      icon.toggleClass("m-minus", open);
      if (open) {
        this.disabled = true;
        Webr.Event.callMethod(this.getAttribute("tp") + ":methodCall_load", {});
      } else {
        $(this).nextAll().hide();
      }
      return false;
    });
  });

  window.MobileUtil = {
    refreshListView: function (list) {
      $(list).show();
    }
  };
})(jQuery);
