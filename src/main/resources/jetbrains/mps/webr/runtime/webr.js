/*
 * The page runtime the rendered markup calls (needs jQuery, loaded before it).
 *
 * Markup contract: an element that raises events carries its widget path in "cn", the template
 * path of its component in "tp" and its event parameters in "p0", "p1", ...; its id is the widget
 * id. An event is posted to <base>/_events with event_ (<tp>.<last cn segment>:<type>), window_id,
 * p0..pN and the page's form inputs; the answer is JavaScript, which is run.
 */
(function ($) {
  var cr = window.cr = window.cr || {};
  var Webr = window.Webr = window.Webr || {};

  // The application's base URL: the part of this script's URL before "/_classpath/".
  cr.baseUrl = (function () {
    var scripts = document.getElementsByTagName("script");
    for (var i = scripts.length - 1; i >= 0; i--) {
      var src = scripts[i].src || "";
      var at = src.indexOf("/_classpath/");
      if (at >= 0 && src.indexOf("/webr.js") > 0) {
        return src.substring(0, at);
      }
    }
    return "";
  })();

  // ---- events -------------------------------------------------------------------------------

  /** The event name an element raises: its tp + "." + the last cn segment, else its id. */
  cr.eventName = function (element, type) {
    var tp = element.getAttribute("tp");
    var cn = element.getAttribute("cn");
    var widget = tp && cn ? tp + "." + cn.substring(cn.lastIndexOf(".") + 1) : element.id;
    return widget + ":" + type;
  };

  /** The p0..pN attributes of an element. */
  cr.eventParameters = function (element) {
    var params = {};
    for (var i = 0; element.hasAttribute && element.hasAttribute("p" + i); i++) {
      params["p" + i] = element.getAttribute("p" + i);
    }
    return params;
  };

  /** The page's named inputs as [{name, value}]; a combo box input gives its valueId. */
  cr.inputs = function () {
    var list = [];
    $("input[name], select[name], textarea[name]").each(function () {
      var type = (this.type || "").toLowerCase();
      if (this.disabled || type === "file" || type === "button" || type === "submit" || type === "image" || type === "reset") {
        return;
      }
      // a flag check box (no value of its own) always posts its state, as "true" or "false"
      if (type === "checkbox" && (!this.hasAttribute("value") || this.value === "on" || this.value === "true")) {
        list.push({name: this.name, value: String(this.checked)});
        return;
      }
      // a flag radio (no value of its own) also posts its state under its widget id
      if (type === "radio" && !this.hasAttribute("value") && this.getAttribute("cn") && this.getAttribute("tp")) {
        list.push({name: cr.eventName(this, "").replace(/:$/, ""), value: String(this.checked)});
      }
      if ((type === "checkbox" || type === "radio") && !this.checked) {
        return;
      }
      if (this.tagName === "SELECT" && this.multiple) {
        var name = this.name;
        $(this).find("option:selected").each(function () {
          list.push({name: name, value: this.value});
        });
        return;
      }
      var value = this.hasAttribute("valueId") ? this.getAttribute("valueId") : this.value;
      list.push({name: this.name, value: value == null ? "" : value});
    });
    // a multi-select with its list (its input has no name) posts each checked item's _id under its widget id
    $(".combobox.multi").each(function () {
      var input = $(this).find("input[cn]").get(0);
      if (input && !input.name && input.getAttribute("tp")) {
        var name = cr.eventName(input, "").replace(/:$/, "");
        $(this).find("ul.comboboxList li").has("span.checkbox.checked").each(function () {
          list.push({name: name, value: this.getAttribute("_id")});
        });
      }
    });
    return list;
  };

  var pending = {};

  /**
   * Posts an event with the page's inputs and the given parameters and runs the answer.
   * options.preventDoubleSubmit: the same event is not posted again until it is answered.
   */
  cr.postEvent = function (eventName, params, options) {
    if (options && options.preventDoubleSubmit) {
      if (pending[eventName]) {
        return;
      }
      pending[eventName] = true;
    }
    var fields = cr.inputs();
    fields.push({name: "event_", value: eventName});
    fields.push({name: "window_id", value: window.windowId || ""});
    for (var key in params) {
      if (params.hasOwnProperty(key) && params[key] != null) {
        fields.push({name: key, value: String(params[key])});
      }
    }
    var request = {url: cr.baseUrl + "/_events", type: "POST", dataType: "text"};
    var files = $("input[type=file][name]").filter(function () {
      return !this.disabled && this.files && this.files.length > 0;
    });
    if (files.length > 0 && window.FormData) {
      var data = new FormData();
      $.each(fields, function (i, f) {
        data.append(f.name, f.value);
      });
      files.each(function () {
        for (var i = 0; i < this.files.length; i++) {
          data.append(this.name, this.files[i]);
        }
      });
      request.data = data;
      request.processData = false;
      request.contentType = false;
    } else {
      request.data = $.param(fields);
    }
    return $.ajax(request).done(function (text) {
      cr.run(text);
    }).fail(function (xhr) {
      var type = xhr.getResponseHeader("Content-Type") || "";
      if (type.indexOf("javascript") >= 0 && xhr.responseText) {
        cr.run(xhr.responseText);
      } else if (xhr.status !== 0) {
        cr.showMessages([{text: "The server could not handle the request (" + xhr.status + ")", severity: "ERROR"}]);
      }
    }).always(function () {
      delete pending[eventName];
    });
  };

  /**
   * Runs an event's answer in the page's global scope. A shown dialog that the answer renders
   * anew (and does not hide) stays shown.
   */
  cr.run = function (script) {
    if (script && $.trim(script).length > 0) {
      var shown = {};
      $(".jt-dialog:visible").each(function () {
        shown[this.id] = this;
      });
      $.globalEval(script);
      $.each(shown, function (id, old) {
        var now = id && document.getElementById(id);
        if (now && now !== old && !now.style.display && !$(now).hasClass("hidden") && !$(old).hasClass("hidden")) {
          $(now).show();
        }
      });
      if (cr.initTabs) {
        cr.initTabs();
      }
      cr.startTickers();
    }
  };

  /** Tickers (elements with an interval) that are new and not stopped start ticking. */
  cr.startTickers = function () {
    $("[cn][interval]").each(function () {
      if (!this.crTimer && !this.crStopped) {
        cr.widget(this).start();
      }
    });
  };
  $(function () {
    cr.startTickers();
  });

  /** Raises an event of the type from the element. */
  cr.fire = function (element, type, params) {
    return cr.postEvent(cr.eventName(element, type), $.extend(cr.eventParameters(element), params || {}));
  };

  function isTextInput(element) {
    var tag = element.tagName;
    var type = (element.type || "").toLowerCase();
    return tag === "TEXTAREA" || tag === "SELECT" || (tag === "INPUT" && type !== "button" && type !== "submit" && type !== "checkbox" && type !== "radio" && type !== "image");
  }

  // In-place editors: span[pid][eid] (pid: the shown value's element id). A click on the shown
  // value asks the span for its editor ("createeditor"; the answer calls setEditor(html)); Enter
  // or leaving the editor's input posts "submit" (the answer calls setPresentation), Esc cancels.
  function inlineEditorEvent(span, type) {
    var tp = span.getAttribute("tp") || $(span).closest("[tp]").attr("tp");
    var cn = span.getAttribute("cn") || "";
    return cr.postEvent((tp ? tp + "." + cn.substring(cn.lastIndexOf(".") + 1) : span.id) + ":" + type, cr.eventParameters(span));
  }
  $(document).on("click", "[id]", function (e) {
    var id = this.id;
    var span = $("span[pid]").filter(function () {
      return this.getAttribute("pid") === id;
    }).get(0);
    if (!span || span.crEditing) {
      return;
    }
    e.preventDefault();
    e.stopImmediatePropagation();
    span.crEditing = true;
    inlineEditorEvent(span, "createeditor");
  });

  // A click on an element that carries cn and holds no other such element (links, buttons,
  // check boxes ...) raises its click event. A link with a real address (the element, or one clicked
  // inside it) is followed instead.
  $(document).on("click", "[cn]", function (e) {
    if (e.isDefaultPrevented() || $(this).find("[cn]").length > 0 || isTextInput(this) || $(this).hasClass("combobox")) {
      return;
    }
    e.stopPropagation();
    var link = this.tagName === "A" ? this : $(e.target).closest("a", this).get(0);
    var href = link ? $.trim(link.getAttribute("href") || "") : "";
    if (href.length > 0 && href.charAt(0) !== "#" && href.indexOf("javascript:") !== 0) {
      return;
    }
    var type = (this.type || "").toLowerCase();
    if ((type === "submit" || type === "image") && this.form && this.form.getAttribute("action")) {
      return;
    }
    if (type !== "checkbox" && type !== "radio" && this.tagName !== "LABEL") {
      e.preventDefault();
    }
    // a clicked check box also posts its state under its widget id (its name may carry p0)
    var state = {};
    var widget = cr.eventName(this, "").replace(/:$/, "");
    if (type === "checkbox" && widget !== this.name) {
      state[widget] = String(this.checked);
    }
    cr.fire(this, "click", state);
  });

  $(document).on("change", "input[cn], select[cn], textarea[cn]", function () {
    if ($(this).closest(".combobox").length === 0) {
      cr.fire(this, "change");
      if (this.tagName === "TEXTAREA" || (this.type || "").toLowerCase() === "text") {
        cr.fire(this, "valuechange");
      }
    }
  });

  $(document).on("keydown", "input[cn]", function (e) {
    if (e.which === 13 && $(this).closest(".combobox").length === 0) {
      if (this.form && this.form.getAttribute("action")) {
        return;
      }
      e.preventDefault();
      $(this).trigger("change");
      cr.fire(this, "enter");
    }
  });

  // A form with an action is posted by the browser; one without raises its submit event.
  $(document).on("submit", "form[cn]", function (e) {
    if (this.getAttribute("action")) {
      return;
    }
    e.preventDefault();
    cr.fire(this, "submit");
  });

  // ---- widgets ------------------------------------------------------------------------------

  /**
   * The element of a widget id (its id, else the rendered id of the widget with these args: "id_"
   * + the path and args joined by "_", non-word chars as "_", else its cn widget path, else the
   * rendered id without args, as a hidden widget's placeholder carries), with the widget methods,
   * or null.
   */
  cr.findGlobal = function (id, args) {
    var byId = function (path) {
      return document.getElementById("id_" + String(path).replace(/\W/g, "_"));
    };
    var element = document.getElementById(id) || (args && args.length > 0 ? byId(id + "_" + args.join("_")) : null) || $("[cn]").filter(function () {
      return this.getAttribute("cn") === id;
    }).get(0) || byId(id);
    return element ? cr.widget(element) : null;
  };

  function inner(element) {
    return isTextInput(element) ? element : ($(element).find("input:visible, textarea:visible, select:visible").get(0) || $(element).find("input, textarea, select").get(0) || element);
  }

  var widgetMethods = {
    setVisible: function (visible) {
      $(this).toggle(!!visible);
      $(this).toggleClass("hidden", !visible);
      if (visible) {
        var focus = $(this).find(".jt-dialod-focus").get(0);
        if (focus) {
          inner(focus).focus();
        }
      }
    },
    show: function () {
      this.setVisible(true);
    },
    hide: function () {
      this.setVisible(false);
    },
    highlight: function (message, focus, select) {
      var input = inner(this);
      $(this).addClass("cr-error");
      $(this).next(".cr-error-message").remove();
      if (message) {
        $("<div class=\"cr-error-message\"></div>").text(message).insertAfter(this);
      }
      if (focus !== false) {
        try {
          input.focus();
          if (select && input.select) {
            input.select();
          }
        } catch (ignore) {
        }
      }
    },
    unHighlight: function () {
      $(this).removeClass("cr-error");
      $(this).next(".cr-error-message").remove();
    },
    start: function (interval) {
      var element = this;
      element.stop();
      element.crStopped = false;
      element.crTimer = window.setInterval(function () {
        // replaced by a re-render (same id, new element) or gone: this timer ends
        if (document.getElementById(element.id) !== element) {
          element.stop();
          return;
        }
        cr.fire(element, "tick");
      }, interval || parseInt(element.getAttribute("interval"), 10) || 5000);
    },
    stop: function () {
      this.crStopped = true;
      if (this.crTimer) {
        window.clearInterval(this.crTimer);
        this.crTimer = null;
      }
    },
    ontick: function () {
      cr.fire(this, "tick");
    },
    update: function (items, selected) {
      var list = $(this).closest(".combobox.multi").find("ul.comboboxList");
      if (list.length === 0) {
        Webr.component.ComboBoxComponent.show(this, items || []);
        return;
      }
      // a multi-select with its list: the items [{name, id}] with the selected ids checked
      list.empty();
      $.each(items || [], function (i, item) {
        var checked = $.inArray(item.id, selected || []) >= 0;
        $("<li></li>").attr("_id", item.id).append($("<span class=\"checkbox\">&nbsp;</span>").addClass(checked ? "checked" : "unchecked")).append($("<span></span>").text(item.name != null ? item.name : item.text)).appendTo(list);
      });
      Combo.showChecked(list.closest(".combobox").get(0));
    },
    getSuggest: function () {
      this.crSuggest = this.crSuggest || {config: {}};
      return this.crSuggest;
    },
    attachWatcher: function (attach) {
      this.crWatch = !!attach;
    },
    setWatcherDelay: function (delay) {
      this.crWatchDelay = delay;
    },
    setEditor: function (editor) {
      var span = this;
      var shown = document.getElementById(span.getAttribute("pid"));
      $(span).find(".cr-inline-editor").remove();
      var holder = $("<span class=\"cr-inline-editor\"></span>").html(editor).appendTo(span);
      $(shown).hide();
      var input = holder.find("input, textarea").get(0);
      var done = false;
      var finish = function (submit) {
        if (done) {
          return;
        }
        done = true;
        span.crEditing = false;
        if (submit) {
          inlineEditorEvent(span, "submit");
        } else {
          holder.remove();
          $(shown).show();
        }
      };
      $(input).keydown(function (e) {
        e.stopPropagation();
        if (e.which === 13 || e.which === 27) {
          e.preventDefault();
          finish(e.which === 13);
        }
      }).blur(function () {
        finish(true);
      }).focus().select();
    },
    activateTab: function (index) {
      var tab = $(this).find("td.jt-tabpanel-item").get(index) || $(this).find("[cn]").filter("a, li").get(index);
      if (tab) {
        $(tab).click();
      }
    }
  };

  /** Gives a DOM element the widget methods it lacks. */
  cr.widget = function (element) {
    if (!element.crWidget) {
      for (var name in widgetMethods) {
        if (widgetMethods.hasOwnProperty(name) && !(name in element)) {
          element[name] = widgetMethods[name];
        }
      }
      if (!isTextInput(element) && element.tagName !== "A" && element.tagName !== "BUTTON") {
        element.focus = function () {
          var target = inner(this);
          if (target !== this) {
            target.focus();
          }
        };
      }
      if (!("searchInput" in element)) {
        element.searchInput = $(element).find("input[type=text], input:not([type])").get(0) || {focus: function () {}};
      }
      element.crWidget = true;
    }
    return element;
  };

  // The widget calls made on jQuery sets, e.g. $(cr.findGlobal(id, [])).setVisible(true).
  $.fn.setVisible = function (visible) {
    return this.each(function () {
      cr.widget(this).setVisible(visible);
    });
  };

  // ---- messages -----------------------------------------------------------------------------

  function messageBox() {
    var box = $("#cr-messages");
    if (box.length === 0) {
      box = $("<div id=\"cr-messages\" style=\"position:fixed;top:0;left:30%;right:30%;z-index:10000\"></div>").appendTo(document.body);
    }
    return box;
  }

  /**
   * Shows messages [{text (may hold markup), severity ("ERROR", "INFO", "SYSTEM"), input (name of
   * the input it is about, highlighted), property, timeout (ms; 0 keeps it)}].
   */
  cr.showMessages = function (messages) {
    var box = messageBox();
    $.each(messages || [], function (i, message) {
      var severity = (message.severity || "ERROR").toLowerCase();
      var item = $("<div class=\"cr-message cr-message-" + severity + "\" style=\"padding:6px;margin:2px;border:1px solid #999;background:" + (severity === "error" ? "#fdd" : "#ffd") + "\"></div>");
      $("<a href=\"javascript:void(0)\" style=\"float:right\">&times;</a>").click(function () {
        item.remove();
      }).appendTo(item);
      $("<span></span>").html(message.text || "").appendTo(item);
      box.append(item);
      if (message.input) {
        var input = document.getElementById(message.input) || $("[name='" + message.input.replace(/'/g, "\\'") + "']").get(0);
        if (input) {
          cr.widget(input).highlight($("<span>" + (message.text || "") + "</span>").text(), false);
        }
      }
      var timeout = message.timeout != null ? message.timeout : (severity === "error" ? 0 : 5000);
      if (timeout > 0) {
        window.setTimeout(function () {
          item.remove();
        }, timeout);
      }
    });
  };

  cr.showInlineMessage = function (text) {
    cr.showMessages([{text: text, severity: "SYSTEM", timeout: 0}]);
  };

  cr.closeMessages = function () {
    messageBox().empty();
    $(".cr-error").each(function () {
      cr.widget(this).unHighlight();
    });
  };

  // ---- Webr: the framework calls the markup makes ---------------------------------------------

  Webr.Event = {
    /** Posts a component method call: eventPath is "<template path>:<method>". */
    callMethod: function (eventPath, params, options) {
      return cr.postEvent(eventPath, params || {}, options);
    },
    redirect: function (url) {
      window.location.href = url;
    }
  };

  function popup(inline) {
    return {
      show: function (text, timeout) {
        cr.showMessages([{text: text, severity: inline ? "SYSTEM" : "INFO", timeout: timeout || 0}]);
      },
      showWithCloseListener: function (text, onClose) {
        this.show(text);
        messageBox().children().last().find("a").first().click(onClose);
      },
      hide: function () {
        messageBox().children(inline ? ".cr-message-system" : ".cr-message-info").remove();
      }
    };
  }

  Webr.event = {
    PopupMessage: {SYSTEM: popup(false), INLINE_SYSTEM: popup(true)},
    ResponseServerEventListener: {PAGE_CHANGED: false}
  };

  Webr.ErrorMessage = {
    closePopup: function () {
      cr.closeMessages();
    }
  };

  Webr.ErrorHighlighter = {
    highlightErrorInput: function (element, message) {
      if (element) {
        cr.widget(element).highlight(message, true);
      }
    }
  };

  Webr.util = {
    Util: {isIE: /MSIE |Trident\//.test(navigator.userAgent)},

    /** Keystrokes as written by the server, e.g. "Ctrl+Alt+A", "Ctrl+Enter", "F2". */
    Key: {
      isApplicable: function (e, keys) {
        if (!e || !keys) {
          return false;
        }
        var parts = keys.split("+");
        var key = parts.pop();
        var names = {Enter: 13, Esc: 27, Space: 32, Left: 37, Up: 38, Right: 39, Down: 40, Insert: 45, Home: 36, End: 35};
        var code = names[key] || (/^F\d+$/.test(key) ? 111 + parseInt(key.substring(1), 10) : key.toUpperCase().charCodeAt(0));
        return e.which === code && !!e.ctrlKey === $.inArray("Ctrl", parts) >= 0 && !!e.altKey === $.inArray("Alt", parts) >= 0 && !!e.shiftKey === $.inArray("Shift", parts) >= 0;
      }
    },

    CheckBrowser: {
      ERROR_URL: null,
      CHROME_FRAME_INSTALL_URL: null,
      check: function () {
        if (!document.getElementById || !window.XMLHttpRequest) {
          window.location.href = Webr.util.CheckBrowser.ERROR_URL;
        }
      }
    }
  };

  // Page state kept in the address's hash ("#key=value&key2=value2"), so the back button and
  // reloads keep it; listeners hear about changes of their key.
  function readHash() {
    var state = {};
    var hash = window.location.hash.replace(/^#/, "");
    $.each(hash ? hash.split("&") : [], function (i, pair) {
      var at = pair.indexOf("=");
      if (at > 0) {
        state[decodeURIComponent(pair.substring(0, at))] = decodeURIComponent(pair.substring(at + 1));
      }
    });
    return state;
  }

  var pageStateStore = {
    get: function (key) {
      return readHash()[key];
    },
    put: function (key, value) {
      var state = readHash();
      state[key] = value;
      var pairs = [];
      for (var k in state) {
        if (state.hasOwnProperty(k) && state[k] != null) {
          pairs.push(encodeURIComponent(k) + "=" + encodeURIComponent(state[k]));
        }
      }
      window.location.hash = pairs.join("&");
    }
  };
  Webr.util.PageStateStore = {
    getInstance: function () {
      return pageStateStore;
    }
  };

  var historyListeners = [];
  var lastState = readHash();
  $(window).on("hashchange", function () {
    var state = readHash();
    $.each(historyListeners.slice(), function (i, listener) {
      if (state[listener.key] !== lastState[listener.key]) {
        listener.historyChanged({current: state[listener.key], previous: lastState[listener.key]});
      }
    });
    lastState = state;
  });
  var historyDispatcher = {
    addListener: function (listener) {
      historyListeners.push(listener);
    }
  };
  Webr.util.HistoryDispatcher = {
    getInstance: function () {
      return historyDispatcher;
    }
  };

  // ---- components ---------------------------------------------------------------------------

  Webr.component = {};

  /**
   * Combo boxes: <div class="combobox" id=widget _valueId=..><div class="inputWrapper"><input
   * name=widget value=text valueId=id/></div><a class="arrow"/></div>. Typing or the arrow asks
   * the server for the list ("Load" with prefix and skip; the answer calls update(items) with
   * [{text, id, empty, styleClass}]); choosing an item sets the input and raises "change".
   */
  var Combo = Webr.component.ComboBoxComponent = {
    input: function (combo) {
      return $(combo).find("input").get(0);
    },
    load: function (combo) {
      var input = Combo.input(combo);
      var prefix = input && !$(input).hasClass("crTyped") ? "" : (input ? input.value : "");
      var source = !combo.getAttribute("cn") && input && input.getAttribute("cn") ? input : combo;
      cr.fire(source, $(combo).hasClass("multi") || $(combo).hasClass("m-select") ? "load" : "Load", {prefix: prefix, skip: 0});
    },
    /** A multi-select with its list: the input shows the checked items' texts. */
    showChecked: function (combo) {
      var input = Combo.input(combo);
      if (input) {
        input.value = $(combo).find("ul.comboboxList li").has("span.checkbox.checked").map(function () {
          return $(this).children("span").last().text();
        }).get().join(", ");
      }
    },
    show: function (combo, items) {
      $(combo).find(".cr-combo-list").remove();
      if (combo.tagName === "SELECT") {
        $(combo).empty();
        $.each(items, function (i, item) {
          $("<option></option>").attr("value", item.id).text(item.text).appendTo(combo);
        });
        return;
      }
      var list = $("<ul class=\"cr-combo-list\" style=\"position:absolute;z-index:9000;background:#fff;border:1px solid #999;list-style:none;margin:0;padding:0;max-height:300px;overflow:auto\"></ul>");
      combo.crItems = items;
      $.each(items, function (i, item) {
        $("<li style=\"padding:2px 6px;cursor:pointer\"></li>").addClass(item.styleClass || "").text((item.checked ? "\u2713 " : "") + item.text).mousedown(function (e) {
          e.preventDefault();
          Combo.choose(combo, item);
        }).appendTo(list);
      });
      $(combo).css("position", $(combo).css("position") === "static" ? "relative" : $(combo).css("position")).append(list);
    },
    choose: function (combo, item) {
      var input = Combo.input(combo);
      var id = item.empty ? "" : item.id;
      // a list of several values (its items say whether they are checked) adds the chosen value to
      // the values it holds (_valueId, comma-separated) or takes it out of them
      if (!input && item.checked != null) {
        var values = $.grep((combo.getAttribute("_valueId") || "").split(","), function (v) {
          return v.length > 0;
        });
        var at = $.inArray(id, values);
        if (at >= 0) {
          values.splice(at, 1);
        } else {
          values.push(id);
        }
        id = values.join(",");
        // the shown value then names the values held (a dash for none)
        item = {text: $.map(combo.crItems || [], function (i) {
          return $.inArray(i.id, values) >= 0 ? i.text : null;
        }).join(", ") || "\u2014"};
      }
      if (input) {
        if ($(combo).hasClass("multi")) {
          var ids = (input.getAttribute("valueId") || "").split(",");
          var texts = input.value ? input.value.split(", ") : [];
          var at = $.inArray(id, ids);
          if (at >= 0) {
            ids.splice(at, 1);
            texts = $.grep(texts, function (t) {
              return t !== item.text;
            });
          } else {
            ids.push(id);
            texts.push(item.text);
          }
          id = $.grep(ids, function (v) {
            return v.length > 0;
          }).join(",");
          input.value = texts.join(", ");
        } else {
          input.value = item.empty ? "" : item.text;
        }
        input.setAttribute("valueId", id);
        $(input).removeClass("crTyped").toggleClass("empty", !id);
      }
      combo.setAttribute("_valueId", id);
      $(combo).find(".cr-combo-list").remove();
      // a combo box with no input of its own posts the chosen id under its widget id
      // and, opened from a shown value (.regCC before it), shows that value again with the new text
      var chosen = {};
      if (!input) {
        chosen[cr.eventName(combo, "").replace(/:$/, "")] = id;
        var shown = $(combo).prevAll(".regCC").first();
        if (shown.length > 0) {
          shown.find("a").first().text(item.text);
          shown.show();
          $(combo).hide();
        }
      }
      cr.fire(combo, "change", chosen);
    },
    safeFocus: function (combo) {
      if (combo) {
        cr.widget(combo).focus();
      }
    },
    safeReset: function (combo) {
      var input = combo && Combo.input(combo);
      if (input) {
        input.value = "";
        input.setAttribute("valueId", "");
        combo.setAttribute("_valueId", "");
      }
    }
  };

  $(document).on("click", ".combobox ul.comboboxList li", function () {
    $(this).children("span.checkbox").toggleClass("checked").toggleClass("unchecked");
    Combo.showChecked($(this).closest(".combobox").get(0));
    return false;
  });
  $(document).on("click", ".combobox .arrow", function (e) {
    e.preventDefault();
    var combo = $(this).closest(".combobox").get(0);
    if ($(combo).find(".cr-combo-list").length > 0) {
      $(combo).find(".cr-combo-list").remove();
    } else {
      Combo.load(combo);
    }
  });
  $(document).on("focus", ".combobox input", function () {
    // an input of class "empty" shows the empty text, which goes when it is entered: typing searches for the typed text
    if ($(this).hasClass("empty")) {
      $(this).removeClass("empty").val("");
    }
    Combo.load($(this).closest(".combobox").get(0));
  });
  var typingTimer = null;
  $(document).on("input", ".combobox input", function () {
    var combo = $(this).closest(".combobox").get(0);
    $(this).addClass("crTyped");
    window.clearTimeout(typingTimer);
    typingTimer = window.setTimeout(function () {
      Combo.load(combo);
    }, 300);
  });
  $(document).on("keydown", ".combobox input", function (e) {
    var combo = $(this).closest(".combobox");
    if (e.which === 27) {
      combo.find(".cr-combo-list").remove();
    } else if (e.which === 13) {
      e.preventDefault();
      combo.find(".cr-combo-list li").first().trigger("mousedown");
    }
  });
  $(document).on("blur", ".combobox input", function () {
    var combo = $(this).closest(".combobox");
    window.setTimeout(function () {
      combo.find(".cr-combo-list").remove();
    }, 200);
  });

  /**
   * Tab panels (div[cn] > .jt-tabpanel-body: td.jt-tabpanel-item[tabid] tabs, and the bodies in
   * .jt-tabpanel-content in the same order): the chosen tab's body shows, the others hide. A click
   * on a tab raises the panel's tabactivate event with the tab's index and tabid.
   */
  function showTab(item) {
    var body = $(item).closest(".jt-tabpanel-body");
    var items = body.find("td.jt-tabpanel-item").filter(function () {
      return $(this).closest(".jt-tabpanel-body")[0] === body[0];
    });
    var index = items.index(item);
    items.removeClass("selected").eq(index).addClass("selected");
    body.children(".jt-tabpanel-content").children().each(function (i) {
      $(this).toggleClass("jt-panel-active", i === index).toggleClass("jt-panel-inactive", i !== index).toggle(i === index);
    });
    return index;
  }

  $(document).on("click", "td.jt-tabpanel-item", function () {
    var index = showTab(this);
    var panel = $(this).closest(".jt-tabpanel-body").closest("[cn]").get(0);
    var key = $(this).closest("[watchState]").attr("watchState");
    if (key && this.getAttribute("tabid")) {
      pageStateStore.put(key, this.getAttribute("tabid"));
    }
    if (panel) {
      cr.fire(panel, "tabactivate", {index: index, tabId: this.getAttribute("tabid")});
    }
  });
  // A panel that shows no tab yet (new, or re-rendered by an event's answer) shows the tab its
  // activeTab names, else its first. On load, a tab named in the address under the panel's
  // watchState key is opened as by a click (the server then renders it).
  cr.initTabs = function (onLoad) {
    $(".jt-tabpanel-body").each(function () {
      var body = this;
      var items = $(this).find("td.jt-tabpanel-item").filter(function () {
        return $(this).closest(".jt-tabpanel-body")[0] === body;
      });
      if (items.length > 0 && items.filter(".selected").length === 0) {
        var panel = $(this).closest("[watchState], [activeTab]");
        var active = panel.attr("activeTab");
        var wanted = onLoad === true && panel.attr("watchState") ? readHash()[panel.attr("watchState")] : null;
        var item = items.filter(function () {
          return this.getAttribute("tabid") === (wanted || active);
        }).get(0);
        if (item && wanted && wanted !== active) {
          $(item).click();
        } else {
          showTab(item || items.get(0));
        }
      }
    });
  };
  $(function () {
    cr.initTabs(true);
  });

  /**
   * Date inputs (config "{popup: true}"): a click on the input, on the calendar icon after it or
   * on the element its bid names (the opener of a hidden input, under which the days then show)
   * shows a month's days; the picked day (local midnight, ms) becomes the input's valueId and is
   * sent as the value of the input's "DateSelected" event, whose answer writes the shown text.
   */
  Webr.component.Calendar = {
    safeSetValue: function (element, value) {
      if (element) {
        var input = inner(element);
        input.value = value;
      }
    },
    show: function (input, month) {
      $(".cr-calendar").remove();
      var at = new Date(parseInt(input.getAttribute("valueId"), 10) || new Date().getTime());
      month = month || new Date(at.getFullYear(), at.getMonth(), 1);
      var anchor = $(input).is(":visible") ? $(input) : $("#" + input.getAttribute("bid"));
      var box = $("<div class=\"cr-calendar\" style=\"position:absolute;z-index:10001;background:#fff;border:1px solid #999;padding:4px\"></div>").css({left: anchor.offset().left, top: anchor.offset().top + anchor.outerHeight()});
      var head = $("<div style=\"text-align:center\"></div>").text(" " + month.toLocaleString("en", {month: "long", year: "numeric"}) + " ").appendTo(box);
      $.each([-1, 1], function (i, step) {
        $("<a href=\"javascript:void(0)\"></a>").text(step < 0 ? "<" : ">").css("float", step < 0 ? "left" : "right").mousedown(function (e) {
          e.preventDefault();
          Webr.component.Calendar.show(input, new Date(month.getFullYear(), month.getMonth() + step, 1));
        }).prependTo(head);
      });
      var table = $("<table><tr><th>Su</th><th>Mo</th><th>Tu</th><th>We</th><th>Th</th><th>Fr</th><th>Sa</th></tr></table>").appendTo(box);
      var row = $("<tr></tr>").appendTo(table).append(new Array(month.getDay() + 1).join("<td></td>"));
      for (var day = new Date(month.getTime()); day.getMonth() === month.getMonth(); day.setDate(day.getDate() + 1)) {
        row = day.getDay() === 0 && day.getDate() > 1 ? $("<tr></tr>").insertAfter(row) : row;
        $("<td style=\"cursor:pointer;text-align:right;padding:1px 3px\"></td>").text(day.getDate()).attr("ms", day.getTime()).mousedown(function (e) {
          e.preventDefault();
          box.remove();
          input.setAttribute("valueId", this.getAttribute("ms"));
          cr.fire(input, "DateSelected", {value: this.getAttribute("ms")});
        }).appendTo(row);
      }
      box.appendTo(document.body);
    }
  };
  $(document).on("click", "input[config*='popup: true'], input[config*='popup: true'] + .calandar-ico", function () {
    Webr.component.Calendar.show($(this).is("input") ? this : $(this).prev().get(0));
  });
  $(document).on("click", "[id]", function () {
    $("input[config*='popup: true'][bid='" + this.id + "']").each(function () {
      Webr.component.Calendar.show(this);
    });
  });
  $(document).on("mousedown", function (e) {
    if ($(e.target).closest(".cr-calendar, input[config*='popup: true'], .calandar-ico").length === 0) {
      $(".cr-calendar").remove();
    }
  });

  /**
   * Sortable lists (ul[cn] > input[type=hidden] + li.sortable[p0]): a row dragged with the mouse
   * moves among its list's rows; on the drop the rows' p0 ids, in their new order and comma
   * separated, go into the list's hidden input, and the list raises "neworder".
   */
  var dragged = null;
  $(document).on("mousedown", "li.sortable", function (e) {
    if (e.which === 1 && $(e.target).closest("a, input, button, select, textarea").length === 0) {
      e.preventDefault();
      dragged = this;
    }
  });
  $(document).on("mousemove", function (e) {
    var over = dragged && $(e.target).closest("li.sortable").get(0);
    if (over && over !== dragged && over.parentNode === dragged.parentNode) {
      over.parentNode.insertBefore(dragged, $(over).index() > $(dragged).index() ? over.nextSibling : over);
      dragged.crMoved = true;
    }
  });
  $(document).on("mouseup", function () {
    var row = dragged;
    dragged = null;
    if (row && row.crMoved) {
      row.crMoved = false;
      var list = row.parentNode;
      $(list).children("input[type=hidden]").val($(list).children("li.sortable").map(function () {
        return this.getAttribute("p0");
      }).get().join(","));
      cr.fire(list, "neworder");
    }
  });

  /** A click on the toggler element switches the class on the target element, then calls back. */
  Webr.component.ClassToggler = {
    bind: function (togglerId, targetId, className, flag, callback, afterCallback) {
      $(document).on("click", "#" + togglerId.replace(/([^\w-])/g, "\\$1"), function () {
        $(document.getElementById(targetId)).toggleClass(className);
        if (callback) callback();
        if (afterCallback) afterCallback();
      });
    }
  };

  /** Content higher than the limit is cut to it, and a click shows it whole. */
  Webr.component.ElementExpander = {
    addExpandListener: function (element, height) {
      if (element && $(element).height() > height) {
        $(element).css({maxHeight: height + "px", overflow: "hidden", cursor: "pointer"}).one("click", function () {
          $(this).css({maxHeight: "", overflow: "", cursor: ""});
        });
      }
    }
  };

  /** In-place editors: the shown text of the edited value. */
  Webr.component.InlineEditor = {
    getInlineEditor: function (element) {
      return {
        setPresentation: function (html) {
          if (element) {
            $(element).find(".cr-inline-editor").remove();
            $(document.getElementById(element.getAttribute("pid"))).replaceWith(html);
            element.crEditing = false;
          }
        }
      };
    }
  };

  /** Drop-down menus: a button whose menu shows on click, which may be disabled. */
  Webr.component.Menu = {
    getMenu: function (element) {
      return {
        element: element,
        setEnabled: function (enabled) {
          $(element).toggleClass("disabled", !enabled);
        },
        setVisible: function (visible) {
          if (element) {
            cr.widget(element).setVisible(visible);
          }
        }
      };
    }
  };

  Webr.component.panel = {
    Dialog: {
      isModalVisible: function () {
        return $(".jt-dialog:visible").length > 0;
      }
    }
  };
})(jQuery);
