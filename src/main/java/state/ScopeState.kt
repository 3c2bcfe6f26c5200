package state

/** Marks what a trigger-level change callback reports on. */
interface ScopeState
