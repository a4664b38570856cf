// The life cycle of an issue over its "State" field.
stateMachine("States", "State", {
  initial: "Submitted",
  states: {
    "Submitted": { on: { "open": "Open", "start": "In Progress", "discuss": "To be discussed", "duplicate": "Duplicate", "incomplete": "Incomplete" } },
    "New": { on: { "open": "Open", "start": "In Progress" } },
    "Open": { on: { "start": "In Progress", "fix": "Fixed", "won't fix": "Won't fix", "can't reproduce": "Can't Reproduce", "duplicate": "Duplicate", "obsolete": "Obsolete", "discuss": "To be discussed" } },
    "In Progress": { on: { "stop": "Open", "fix": "Fixed", "won't fix": "Won't fix", "can't reproduce": "Can't Reproduce" } },
    "To be discussed": { on: { "open": "Open", "won't fix": "Won't fix" } },
    "Incomplete": { on: { "open": "Open", "obsolete": "Obsolete" } },
    "Reopened": { on: { "start": "In Progress", "fix": "Fixed", "won't fix": "Won't fix", "duplicate": "Duplicate" } },
    "Fixed": { on: { "verify": "Verified", "reopen": "Reopened" } },
    "Verified": { on: { "reopen": "Reopened" } },
    "Won't fix": { on: { "reopen": "Reopened" } },
    "Can't Reproduce": { on: { "reopen": "Reopened" } },
    "Duplicate": { on: { "reopen": "Reopened" } },
    "Obsolete": { on: { "reopen": "Reopened" } }
  }
})
